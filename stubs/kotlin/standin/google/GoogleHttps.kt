/* Stand-in for Google's HTTPS servers: the device catalogue, OAuth (authorize, token), user info with
 * a generated picture, and the opt-in preference service. */
package standin.google

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

internal class GoogleHttps(
  private val inventory: List<InventoryModel>,
  private val accounts: List<Account>,
  private val refusedAccounts: Set<String>,
) : HttpHandler {
  private class Grant(val account: Account, val scope: String)

  private val codes = ConcurrentHashMap<String, Grant>()
  private val refreshTokens = ConcurrentHashMap<String, Grant>()
  private val accessTokens = ConcurrentHashMap<String, Grant>()
  /** Stored opt-in preferences by account e-mail and preference key. */
  private val preferences = ConcurrentHashMap<Pair<String, String>, String>()
  private val gson = Gson()
  private val random = SecureRandom()

  override fun handle(exchange: HttpExchange) = exchange.use {
    val path = exchange.requestURI.path
    when {
      path == "/v1/testEnvironmentCatalog/ANDROID" -> exchange.reply(200, catalog())
      path == "/o/oauth2/auth" -> authorize(exchange, form(exchange.requestURI.rawQuery))
      path == "/token" && exchange.requestMethod == "POST" ->
        token(exchange, form(exchange.requestBody.readAllBytes().decodeToString()))
      path == "/oauth2/v2/userinfo" -> withUser(exchange) { account ->
        exchange.reply(200, gson.toJson(mapOf(
          "id" to account.id, "email" to account.email, "name" to account.name,
          "picture" to "https://www.googleapis.com/standin/picture/${account.id}.png",
        )))
      }
      path.startsWith("/standin/picture/") -> {
        val account = accounts.find { path == "/standin/picture/${it.id}.png" }
        if (account == null) exchange.reply(404, "{}") else exchange.reply(200, picture(account.email), "image/png")
      }
      path == "/v1/fetchuserpreferences" -> withUser(exchange) { account ->
        val key = preferenceKey(gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java))
        val stored = preferences[account.email to key]
        exchange.reply(200, if (stored == null) "{}" else gson.toJson(mapOf("preferenceResult" to listOf(
          mapOf("preferenceKey" to mapOf("preferenceKey" to key), "preference" to stored)))))
      }
      path == "/v1/setuserpreference" -> withUser(exchange) { account ->
        val body = gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java)
        body.getAsJsonArray("preference_entry").map { it.asJsonObject }.forEach {
          preferences[account.email to preferenceKey(it)] = it.get("preference").asString
        }
        exchange.reply(200, "{}")
      }
      else -> exchange.reply(404, """{"error":"not_found"}""")
    }
  }

  /** The inventory in the shape of google-api-services-testing's TestEnvironmentCatalog. */
  private fun catalog(): String = gson.toJson(mapOf("androidDeviceCatalog" to mapOf("models" to inventory.map { model ->
    mapOf(
      "id" to model.id, "name" to model.name, "accessDeniedReasons" to model.accessDeniedReasons,
      "labInfo" to (if (model.lab) mapOf("name" to "OEM lab") else null),
      "perVersionInfo" to model.versions.map {
        mapOf("versionId" to it, "directAccessVersionInfo" to mapOf(
          "directAccessSupported" to true, "minimumAndroidStudioVersion" to model.minimumStudioBuild))
      },
    )
  })))

  /** Signs in the `login_hint` account (else the default) at once: back to `redirect_uri` with a code or a denial. */
  private fun authorize(exchange: HttpExchange, query: Map<String, String>) {
    val hint = query["login_hint"]
    val account = accounts.find { it.email == hint } ?: accounts.first()
    val answer = if (hint in refusedAccounts || account.email in refusedAccounts) {
      mapOf("error" to "access_denied")
    } else {
      val code = newToken()
      codes[code] = Grant(account, query["scope"].orEmpty())
      mapOf("code" to code)
    } + listOfNotNull(query["state"]?.let { "state" to it })
    val redirect = query["redirect_uri"].orEmpty()
    val separator = if ('?' in redirect) "&" else "?"
    exchange.responseHeaders.add("Location", redirect + separator + answer.entries.joinToString("&") {
      "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8)}"
    })
    exchange.sendResponseHeaders(302, -1)
  }

  private fun token(exchange: HttpExchange, form: Map<String, String>) {
    // No client id, secret, redirect URI or code verifier is checked, unlike Google's token
    // endpoint. A code works once because it is removed, while a refresh token stays and can be
    // used any number of times.
    val grant = when (form["grant_type"]) {
      "authorization_code" -> form["code"]?.let(codes::remove)
      "refresh_token" -> form["refresh_token"]?.let(refreshTokens::get)
      else -> null
    } ?: return exchange.reply(400, """{"error":"invalid_grant"}""")
    // Access tokens are kept until this handler is gone, so they keep working past the advertised
    // 3600 seconds, unlike Google's, which lapse after an hour.
    val access = newToken().also { accessTokens[it] = grant }
    val reply = mutableMapOf<String, Any>(
      "access_token" to access, "token_type" to "Bearer", "expires_in" to 3600, "scope" to grant.scope)
    if (form["grant_type"] == "authorization_code") reply["refresh_token"] = newToken().also { refreshTokens[it] = grant }
    exchange.reply(200, gson.toJson(reply))
  }

  private fun withUser(exchange: HttpExchange, action: (Account) -> Unit) {
    val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    token?.let(accessTokens::get)?.let { action(it.account) } ?: exchange.reply(401, """{"error":"invalid_token"}""")
  }

  private fun preferenceKey(entry: JsonObject) = entry.getAsJsonObject("preference_key").get("preference_key").asString

  private fun newToken() = ByteArray(24).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)

  private val Account.id get() = Integer.toUnsignedString(email.hashCode())

  /** A 96-pixel PNG: one solid circle in a colour derived from the e-mail. */
  private fun picture(email: String): ByteArray {
    val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB)
    image.createGraphics().apply {
      setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      color = Color.getHSBColor((email.hashCode() and 0xFFFF) / 65536f, 0.6f, 0.85f)
      fillOval(0, 0, 96, 96)
      dispose()
    }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
  }

  private fun form(text: String?): Map<String, String> = text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
  }

  private fun HttpExchange.reply(status: Int, body: String) = reply(status, body.encodeToByteArray(), "application/json")

  private fun HttpExchange.reply(status: Int, body: ByteArray, type: String) {
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(status, body.size.toLong())
    responseBody.write(body)
  }
}
