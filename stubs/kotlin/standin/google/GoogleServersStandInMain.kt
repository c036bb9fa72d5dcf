/* Start of the stand-in for Google's servers: runs them until killed. */
package standin.google

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import java.time.Duration

/**
 * Flags: `--grpc-port=N` (8443), `--https-port=N` (443), `--devices=FILE` (JSON list of InventoryModel),
 * `--accounts=email:Name,…` (the first is the default), `--refuse=email,…`,
 * `--trust-store=PATH` (target/standin/truststore.p12), `--activation-seconds=N` (2).
 */
fun main(args: Array<String>) {
  val flags = args.associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=', "") }
  val inventory: List<InventoryModel> = flags["devices"]?.let {
    Gson().fromJson<List<InventoryModel>>(File(it).readText(), object : TypeToken<List<InventoryModel>>() {}.type)
  }.orEmpty()
  val accounts = flags["accounts"].orEmpty().ifEmpty { "user@example.com:User" }.split(',').map {
    Account(it.substringBefore(':'), it.substringAfter(':'))
  }
  // Clients must trust this store, because these servers present a self-signed certificate instead
  // of Google's.
  val trustStore = Path.of(flags["trust-store"] ?: "target/standin/truststore.p12").toAbsolutePath()
  val servers = GoogleServersStandIn(
    inventory, accounts,
    refusedAccounts = flags["refuse"]?.split(',')?.toSet().orEmpty(),
    grpcPort = flags["grpc-port"]?.toInt() ?: 8443,
    httpsAddress = InetSocketAddress(InetAddress.getByName("oauth2.googleapis.com"), flags["https-port"]?.toInt() ?: 443),
    trustStore = trustStore,
    activationDelay = Duration.ofSeconds(flags["activation-seconds"]?.toLong() ?: 2),
  ).start()
  Runtime.getRuntime().addShutdownHook(Thread(servers::close))
  println("gRPC (TLS) on localhost:${servers.boundGrpcPort}")
  println("HTTPS on ${InetAddress.getByName("oauth2.googleapis.com").hostAddress}:${servers.boundHttpsPort}")
  println("Trust store: $trustStore (password changeit)")
  Thread.sleep(Long.MAX_VALUE)
}
