package standin.google

import java.nio.file.Path
import java.time.Duration

/**
 * The Google-servers stand-in, started once per test JVM. Its HTTPS side binds port 443 of the address
 * that `oauth2.googleapis.com` resolves to, so the JVM needs `-Djdk.net.hosts.file`. Touching this
 * object first sets the JVM's trust store to the stand-in's certificate.
 */
object StandInFixture {
  private val trustStore =
    Path.of("target", "standin", "test-truststore-${ProcessHandle.current().pid()}.p12").toAbsolutePath()

  init {
    System.setProperty("javax.net.ssl.trustStore", trustStore.toString())
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
  }

  val servers: GoogleServersStandIn = GoogleServersStandIn(
    inventory = listOf(
      InventoryModel("oriole", "Pixel 6", listOf("32", "33")),
      InventoryModel("lab-phone", "OEM Lab Phone", listOf("34"), lab = true),
      InventoryModel("locked", "Locked Phone", listOf("33"), accessDeniedReasons = listOf("NOT_AUTHORIZED")),
      InventoryModel("eula", "Terms Phone", listOf("34"), accessDeniedReasons = listOf("EULA_NOT_ACCEPTED")),
      InventoryModel("future", "Future Phone", listOf("36"), minimumStudioBuild = "AI-999.1"),
    ),
    accounts = listOf(Account("alice@example.com", "Alice"), Account("bob@example.com", "Bob")),
    refusedAccounts = setOf("mallory@example.com"),
    trustStore = trustStore,
    activationDelay = Duration.ofSeconds(1),
  ).start()

  val grpcEndpoint: String = "localhost:${servers.boundGrpcPort}"

  init {
    Runtime.getRuntime().addShutdownHook(Thread {
      servers.close()
      trustStore.toFile().delete()
    })
  }
}
