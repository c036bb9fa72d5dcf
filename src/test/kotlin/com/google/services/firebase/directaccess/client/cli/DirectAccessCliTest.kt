/*
 * Runs the Direct Access command line end to end against the gRPC side of the StandInFixture
 * servers and a real adb server. Every command goes through runCli with its own input reader and
 * output buffer, and Run pairs the exit code with the printed text. cmd puts in front a per-test
 * project, a fixed access token and the servers' endpoint. Helpers create a reservation, describe
 * it, and parse its expiry seconds out of the printed session. The tests cover create, list,
 * describe, extend and cancel, the connect loop that makes a reservation an adb device,
 * credentials from the application default credentials file, and usage errors at each level.
 */
package com.google.services.firebase.directaccess.client.cli

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CompletableFuture
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import standin.google.StandInFixture

class DirectAccessCliTest {
  companion object {
    const val MODEL = "oriole"
    const val API = "33"

    @BeforeClass
    @JvmStatic
    fun startAdb() {
      // The connect test needs a running adb server for its device to appear in.
      run("adb", "start-server")
    }

    /**
     * Output and errors are merged into one stream, the process is given up to 30 seconds, and
     * then whatever it printed is read.
     */
    fun run(vararg command: String): String {
      val process = ProcessBuilder(*command).redirectErrorStream(true).start()
      process.waitFor(30, TimeUnit.SECONDS)
      return process.inputStream.readAllBytes().decodeToString()
    }
  }

  private class Run(val code: Int, val text: String)

  /** Each test's own project, so that reservations of other tests are not reused. */
  private val project = "cli-${UUID.randomUUID().toString().take(8)}"

  /** An input that never has a line. */
  private fun idle() = PipedInputStream(PipedOutputStream()).reader().buffered()

  /**
   * The PrintStream flushes on each println, so the buffer can be watched while a command is still
   * running; the text is taken after runCli returns.
   */
  private fun cli(vararg args: String, input: BufferedReader = idle(), out: ByteArrayOutputStream = ByteArrayOutputStream()) =
    Run(runCli(arrayOf(*args), input, PrintStream(out, true)), out.toString())

  /**
   * Top-level options come first, and args holds the command with its own options.
   */
  private fun cmd(vararg args: String, input: BufferedReader = idle(), out: ByteArrayOutputStream = ByteArrayOutputStream()) =
    cli("--project=$project", "--access-token=token", "--endpoint=${StandInFixture.grpcEndpoint}", *args, input = input, out = out)

  private fun create(api: String = API) = cmd("reservation", "create", "--model=$MODEL", "--api=$api").text.trim()

  private fun describe(name: String) = cmd("reservation", "describe", "--reservation-name=$name").text

  /**
   * Reads the seconds field of the first expire_time block in the printed session.
   */
  private fun expirySeconds(name: String) = Regex("""expire_time \{\s+seconds: (\d+)""").find(describe(name))!!.groupValues[1].toLong()

  /**
   * Polls the shared buffer every 100 ms for up to 30 seconds, and a failure shows what had been
   * printed by then.
   */
  private fun waitFor(out: ByteArrayOutputStream, text: String) {
    val end = System.currentTimeMillis() + 30_000
    while (text !in out.toString()) {
      assertTrue("no \"$text\" in: $out", System.currentTimeMillis() < end)
      Thread.sleep(100)
    }
  }

  @Test
  fun createPrintsTheNameOfAReservationAndNeedsAModel() {
    assertTrue(create().matches(Regex("projects/$project/deviceSessions/\\S+")))
    val missing = cmd("reservation", "create", "--api=$API")
    assertEquals(1, missing.code)
    // A missing model exits with 1, naming both options and the command.
    assertTrue(missing.text.startsWith("--model=<model> and --api=<api> required") && "reservation create" in missing.text)
  }

  @Test
  fun listShowsOpenReservationsAndWithAllClosedOnes() {
    val open = create()
    // Using a different API keeps create from handing back the open reservation again.
    val closed = create("32")
    cmd("reservation", "cancel", "--reservation-name=$closed")
    val names = cmd("reservation", "list").text.lines()
    assertTrue(open in names && closed !in names)
    assertTrue(cmd("reservation", "list", "--all").text.lines().containsAll(listOf(open, closed)))
    // With --describe, whole sessions are printed, so the cancelled one's API 32 field appears.
    assertTrue("android_version_id: \"32\"" in cmd("reservation", "list", "--all", "--describe").text)
  }

  @Test
  fun describePrintsTheSessionOrThatItIsUnknown() {
    val name = create()
    assertTrue("name: \"$name\"" in describe(name))
    val unknown = cmd("reservation", "describe", "--reservation-name=projects/cli-test/deviceSessions/none")
    // An unknown name prints a single line instead of a session.
    assertEquals("Could not find reservation with name projects/cli-test/deviceSessions/none\n", unknown.text)
  }

  @Test
  fun extendMovesTheExpiryByTheDuration() {
    val name = create()
    val before = expirySeconds(name)
    val printed = cmd("reservation", "extend", "--reservation-name=$name", "--duration=10").text
      .substringAfter("Reservation extended. New expire time: ").trim()
    // The printed time has seconds precision and a zone, so it parses to epoch seconds comparable
    // with expire_time.
    val after = ZonedDateTime.parse(printed, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z")).toEpochSecond()
    // The duration counts in minutes: 10 adds 600 seconds.
    assertEquals(before + 600, after)
    val bad = cmd("reservation", "extend", "--reservation-name=$name", "--duration=x")
    // A non-integer duration exits with 1 and a single line.
    assertEquals(1 to "--duration has to be an integer value\n", bad.code to bad.text)
  }

  @Test
  fun cancelEndsAtOnceOrAfterTheGracePeriod() {
    val now = create()
    // Cancelling without the grace period finishes the session at once.
    assertEquals(0, cmd("reservation", "cancel", "--reservation-name=$now").code)
    assertTrue("state: FINISHED" in describe(now))
    val later = create()
    cmd("reservation", "cancel", "--reservation-name=$later", "--with-grace-period")
    assertFalse("state: FINISHED" in describe(later))
    // With the grace period the session stays open, and its expiry is 300 seconds from now, within
    // 2 seconds.
    assertEquals(Instant.now().epochSecond + 300.0, expirySeconds(later).toDouble(), 2.0)
  }

  @Test
  fun connectMakesTheDeviceAnAdbDeviceUntilDisconnectOrTheReservationEnds() {
    val name = create()
    // Bytes written here become lines on the connect command's input.
    val keys = PipedOutputStream()
    val out = ByteArrayOutputStream()
    val input = PipedInputStream(keys).reader().buffered()
    // connect blocks until the session ends, so it runs on another thread while the test watches
    // its output.
    var session = CompletableFuture.supplyAsync { cmd("connection", "connect", "--reservation-name=$name", input = input, out = out) }
    waitFor(out, "Connected to $name as ")
    // StandInFixture activates reservations after a one-second delay, so the output shows the wait
    // first.
    assertTrue("Waiting for reservation to activate...\nReservation is ACTIVE" in out.toString())
    // The adb serial is the rest of the Connected line.
    val serial = out.toString().substringAfter("Connected to $name as ").substringBefore('\n')
    // adb devices lists each serial followed by a tab and its state.
    assertTrue(run("adb", "devices").lines().any { it.startsWith("$serial\t") })
    assertEquals("hi", run("adb", "-s", serial, "shell", "echo hi").trim())
    // Typing disconnect ends the session with exit code 0.
    keys.write("disconnect\n".toByteArray())
    keys.flush()
    assertEquals(0, session.get(30, TimeUnit.SECONDS).code)
    assertTrue("Device disconnected" in out.toString())

    val out2 = ByteArrayOutputStream()
    // This time the input stays idle, so only the reservation ending can stop the session.
    session = CompletableFuture.supplyAsync { cmd("connection", "connect", "--reservation-name=$name", out = out2) }
    waitFor(out2, "Connected to $name as ")
    // Cancelling from a second command makes the running connect disconnect the device by itself.
    cmd("reservation", "cancel", "--reservation-name=$name")
    assertEquals(0, session.get(30, TimeUnit.SECONDS).code)
    assertTrue("Reservation ended... Disconnecting device\nDevice disconnected" in out2.toString())
  }

  /** A refresh token of the OAuth stand-in's default account. */
  private fun refreshToken(): String {
    // The Google host names resolve to the StandInFixture servers, and the authorization request
    // is answered with a redirect carrying the code.
    val auth = URL("https://accounts.google.com/o/oauth2/auth?client_id=cli&redirect_uri=http://localhost/&response_type=code")
      .openConnection() as HttpURLConnection
    auth.instanceFollowRedirects = false
    val code = auth.getHeaderField("Location").substringAfter("code=").substringBefore('&')
    val token = URL("https://oauth2.googleapis.com/token").openConnection() as HttpURLConnection
    token.doOutput = true
    // The exchange uses client_id cli, the same client the credentials file below names.
    token.outputStream.write("grant_type=authorization_code&code=$code&client_id=cli".toByteArray())
    return Regex("\"refresh_token\":\"([^\"]+)").find(token.inputStream.readAllBytes().decodeToString())!!.groupValues[1]
  }

  @Test
  fun credentialsComeFromTheApplicationDefaultCredentialsFile() {
    // A fresh home, under which the command line looks for
    // .config/gcloud/application_default_credentials.json.
    val home = Files.createTempDirectory("home")
    val file = Files.createDirectories(home.resolve(".config/gcloud")).resolve("application_default_credentials.json")
    val userHome = System.getProperty("user.home")
    // user.home is switched for this test and restored in finally.
    System.setProperty("user.home", home.toString())
    try {
      // There is no --project or --access-token; the created name shows the project comes from
      // quota_project_id.
      val list = arrayOf("--endpoint=${StandInFixture.grpcEndpoint}", "reservation", "list")
      // With no file present, the message names the path it looked at.
      assertEquals("Application default credentials not found at $file\n", cli(*list).text)
      Files.writeString(file, """{"client_id": "cli", "client_secret": "secret", "quota_project_id": "$project"}""")
      // A file without refresh_token is rejected with a single line.
      assertEquals("refresh_token missing in default credentials\n", cli(*list).text)
      Files.writeString(file, """{"client_id": "cli", "client_secret": "secret", "refresh_token": "${refreshToken()}", "quota_project_id": "$project"}""")
      val name = cli("--endpoint=${StandInFixture.grpcEndpoint}", "reservation", "create", "--model=$MODEL", "--api=$API").text.trim()
      assertTrue(name.startsWith("projects/$project/deviceSessions/"))
      // The fresh project holds just the reservation created here.
      assertEquals("$name\n", cli(*list).text)
    } finally {
      System.setProperty("user.home", userHome)
    }
  }

  @Test
  fun eachLevelConsumesItsOwnOptionsAndTheRestShowTheUsage() {
    // Each usage error prints its cause, then the full usage text.
    fun usage(cause: String) = "$cause\n${ShowUsageException.USAGE}\n"
    // No arguments at all print only the usage and exit with 1.
    assertEquals(1 to "${ShowUsageException.USAGE}\n", cli().let { it.code to it.text })
    // Top-level options placed after the subcommand are still taken, so this run succeeds.
    assertEquals(0, cli("reservation", "list", "--all", "--project=$project", "--access-token=t", "--endpoint=${StandInFixture.grpcEndpoint}").code)
    // --model is not an option of list, so it is reported alongside --bogus, by name only.
    assertEquals(usage("Unknown arguments: --model --bogus"), cmd("reservation", "list", "--model=$MODEL", "--bogus").text)
    assertEquals(usage("Unknown command: frobnicate"), cmd("reservation", "frobnicate").text)
    assertEquals(usage("Missing command"), cmd("connection").text)
    assertEquals(usage("--reservation-name=<reservation name> required to connect to device"), cmd("connection", "connect").text)
  }
}
