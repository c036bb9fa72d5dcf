package com.google.gct.login2

import com.google.api.client.auth.oauth2.Credential
import com.google.api.client.http.GenericUrl
import com.google.gct.login2.common.httpTransport
import com.google.gson.Gson
import java.awt.Image
import java.io.IOException
import javax.imageio.ImageIO

private const val USER_INFO_URL = "https://www.googleapis.com/oauth2/v2/userinfo"

/** Reads a signed-in user's Google profile. */
class GoogleAccountClient {
  class UserInfo(val email: String, val name: String?, val picture: String?)

  /** The profile of [credential]'s user, or null when it cannot be read. */
  fun getUserInfo(credential: Credential): UserInfo? =
    try {
      val response = httpTransport.createRequestFactory(credential).buildGetRequest(GenericUrl(USER_INFO_URL)).execute()
      Gson().fromJson(response.parseAsString(), UserInfo::class.java)
    } catch (e: IOException) {
      log.warn("Cannot read the user info: $e")
      null
    }

  /** The profile picture, or null when there is none or it cannot be read. */
  fun getUserPicture(userInfo: UserInfo): Image? =
    userInfo.picture?.let { url ->
      try {
        httpTransport.createRequestFactory().buildGetRequest(GenericUrl(url)).execute().content.use(ImageIO::read)
      } catch (e: IOException) {
        log.warn("Cannot read the picture of ${userInfo.email}: $e")
        null
      }
    }
}
