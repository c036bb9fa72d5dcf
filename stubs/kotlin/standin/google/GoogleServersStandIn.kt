/* Stand-in for Google's servers: the Direct Access device-session services (gRPC), the device
 * catalogue, OAuth, user info and the opt-in preference service (HTTPS), with a self-signed certificate. */
package standin.google

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.grpc.Server
import io.grpc.ServerInterceptors
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

data class Account(val email: String, val name: String)

data class InventoryModel(
  val id: String,
  val name: String,
  val versions: List<String>,
  val lab: Boolean = false,
  val accessDeniedReasons: List<String> = emptyList(),
  val minimumStudioBuild: String? = null,
)

/** The Google host names that the certificate is made for. */
private val GOOGLE_HOSTS = listOf(
  "accounts.google.com", "oauth2.googleapis.com", "www.googleapis.com", "testing.googleapis.com",
  "notifications-pa.googleapis.com",
)

class GoogleServersStandIn(
  private val inventory: List<InventoryModel>,
  private val accounts: List<Account>,
  private val refusedAccounts: Set<String> = emptySet(),
  private val grpcPort: Int = 0,
  private val httpsAddress: InetSocketAddress =
    InetSocketAddress(InetAddress.getByName("oauth2.googleapis.com"), 443),
  private val trustStore: Path,
  private val activationDelay: Duration = Duration.ofSeconds(2),
) : AutoCloseable {
  private val sessions = DeviceSessions(inventory, activationDelay)
  private val httpsThreads = Executors.newCachedThreadPool()
  private lateinit var grpc: Server
  private lateinit var https: HttpsServer

  val boundGrpcPort: Int get() = grpc.port
  val boundHttpsPort: Int get() = https.address.port

  fun start(): GoogleServersStandIn {
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(makeKeyStore(), PASSWORD) }
    // gRPC listens on the loopback address only, and on a free port chosen at bind time when
    // grpcPort is 0, so clients must read boundGrpcPort after start.
    grpc = NettyServerBuilder.forAddress(InetSocketAddress(InetAddress.getLoopbackAddress(), grpcPort))
      .sslContext(GrpcSslContexts.configure(SslContextBuilder.forServer(keys)).build())
      .addService(ServerInterceptors.intercept(DirectAccessService(sessions), BearerInterceptor))
      .addService(ServerInterceptors.intercept(OldDirectAccessService(sessions), BearerInterceptor))
      .build()
      .start()
    https = HttpsServer.create(httpsAddress, 0).apply {
      val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, arrayOf<TrustManager>(), null) }
      httpsConfigurator = HttpsConfigurator(tls)
      createContext("/", GoogleHttps(inventory, accounts, refusedAccounts))
      executor = httpsThreads
      start()
    }
    return this
  }

  /** Makes a key pair with a self-signed certificate (keytool) and writes its certificate to [trustStore]. */
  private fun makeKeyStore(): KeyStore {
    val dir = Files.createTempDirectory("standin-tls")
    val file = dir.resolve("key.p12")
    val san = (listOf("localhost") + GOOGLE_HOSTS).joinToString(",") { "dns:$it" } + ",ip:127.0.0.1"
    val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
    val process = ProcessBuilder(
      keytool, "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-validity", "30",
      "-dname", "CN=localhost", "-ext", "SAN=$san", "-storetype", "PKCS12", "-keystore", file.toString(),
      "-storepass", "changeit", "-keypass", "changeit",
    ).redirectErrorStream(true).start()
    val output = process.inputStream.readAllBytes().decodeToString()
    check(process.waitFor() == 0) { "keytool failed: $output" }
    val keyStore = KeyStore.getInstance("PKCS12").apply { Files.newInputStream(file).use { load(it, PASSWORD) } }
    dir.toFile().deleteRecursively()
    val trusted = KeyStore.getInstance("PKCS12").apply { load(null, null) }
    trusted.setCertificateEntry("standin", keyStore.getCertificate("standin"))
    Files.createDirectories(trustStore.toAbsolutePath().parent)
    Files.newOutputStream(trustStore).use { trusted.store(it, PASSWORD) }
    return keyStore
  }

  override fun close() {
    if (::grpc.isInitialized) grpc.shutdownNow()
    if (::https.isInitialized) https.stop(0)
    httpsThreads.shutdownNow()
    sessions.close()
  }

  private companion object {
    val PASSWORD = "changeit".toCharArray()
  }
}
