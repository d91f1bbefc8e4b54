/*
 * Tests the Wi-Fi book transfer module: reading Wi-Fi details, running a local HTTP server on port
 * 50520 and saving files uploaded to it. connectWifi fakes a connected Wi-Fi network through
 * shadow connectivity and Wi-Fi services, and the tests then reach the server over real HTTP on
 * the loopback address. Upload events reach the page callback only between onFileTransmitByJs and
 * offFileTransmitByJs, and the server mode picks which folder an upload lands in. The After hook
 * stops the server and the listener so the port is free for the next test.
 */
package uts.sdk.modules.xweWifiSendBook

import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkInfo
import android.net.RouteInfo
import android.net.wifi.WifiManager
import com.alibaba.fastjson.JSONObject
import io.dcloud.uts.UTSCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class WifiSendBookTest {
	private val module = XWEWifiSendBookByJs()
	/**
	 * Synchronised, since payloads can come from the server's request handling while the test
	 * thread reads the list.
	 */
	private val got: MutableList<MegOption> = Collections.synchronizedList(ArrayList())
	private val callback = object : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? = got.add(args[0] as MegOption)
	}
	// The module keeps the context it first saw; its system services are the ones it reads.
	private val cm = context.getSystemService(ConnectivityManager::class.java)!!
	private val wm = context.getSystemService(WifiManager::class.java)!!

	private fun connectWifi() {
		// Wi-Fi active and connected; the link properties add an address and a default route, and
		// the DHCP and connection info supply the remaining fields.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
		val lp = LinkProperties()
		lp.interfaceName = "wlan0"
		lp.addLinkAddress(LinkAddress("127.0.0.1/8"))
		lp.addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName("127.0.0.254"), "wlan0", RouteInfo.RTN_UNICAST))
		shadowOf(cm).setLinkProperties(cm.activeNetwork, lp)
		val dhcp = DhcpInfo()
		dhcp.ipAddress = 0x0100007f
		dhcp.netmask = 0x000000ff
		shadowOf(wm).setDhcpInfo(dhcp)
		val info = ShadowWifiInfo.newInstance()
		shadowOf(info).setSSID("Home")
		shadowOf(info).setFrequency(2412)
		shadowOf(wm).setConnectionInfo(info)
	}

	private fun startServer(): MegOption {
		connectWifi()
		module.createLocalServerByJs(callback)
		// Takes the create answer out, so later code lists start with the test's own calls.
		return got.removeAt(0)
	}

	private fun http(method: String, path: String, type: String? = null, body: ByteArray? = null): Pair<Int, String> {
		val conn = URL("http://127.0.0.1:50520$path").openConnection() as HttpURLConnection
		conn.requestMethod = method
		conn.setRequestProperty("Connection", "close")
		if (type != null) conn.setRequestProperty("Content-Type", type)
		if (body != null) {
			conn.doOutput = true
			conn.outputStream.use { it.write(body) }
		}
		// getInputStream throws on an error status, so only successful replies come back as a
		// pair.
		return Pair(conn.responseCode, conn.inputStream.bufferedReader().readText())
	}

	private fun post(path: String, type: String, body: String) = JSONObject.parseObject(http("POST", path, type, body.toByteArray()).second)

	/**
	 * One part named file per entry, each carrying its file name and text, closed by the boundary
	 * with two trailing dashes.
	 */
	private fun upload(vararg files: Pair<String, String>): JSONObject {
		val b = "----h89boundary"
		val body = StringBuilder()
		for ((name, text) in files) {
			body.append("--$b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\nContent-Type: text/plain\r\n\r\n$text\r\n")
		}
		body.append("--$b--\r\n")
		return post("/uploadFile", "multipart/form-data; boundary=$b", body.toString())
	}

	private fun codes() = got.map { it.code }

	@After
	fun stop() {
		// Null callbacks: cleanup reports nothing, and stopping frees port 50520 for the next
		// test's server.
		module.stopLocalServerByJs(null)
		module.offFileTransmitByJs(null)
	}

	@Test
	fun getWifiInformByJs_offNotConnectedConnected() {
		// Three states in turn: Wi-Fi off answers 21, enabled but disconnected 22, connected 40
		// with the address data checked below.
		wm.isWifiEnabled = false
		module.getWifiInformByJs(callback)
		wm.isWifiEnabled = true
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
		module.getWifiInformByJs(callback)
		connectWifi()
		module.getWifiInformByJs(callback)
		assertEquals(listOf<Number>(21, 22, 40), codes())
		val data = got[2].data!!
		assertEquals("127.0.0.1", data["ip"])
		assertEquals("255.0.0.0", data["subnet"])
		assertEquals("127.0.0.254", data["gateway"])
		assertEquals("127.255.255.255", data["broadcast"])
		assertEquals(2412, data["frequency"])
		assertEquals("Home", data["ssid"])
	}

	@Test
	fun createAndStopLocalServerByJs_servesUploadPage() {
		val started = startServer()
		assertEquals(30, started.code)
		// The URL joins the Wi-Fi IP with the fixed port.
		assertEquals("http://127.0.0.1:50520", started.data!!["url"])
		assertTrue((started.data!!["wifiFileDirect"] as String).endsWith("/wifiFile"))
		assertTrue((started.data!!["relocateFileDirect"] as String).endsWith("/relocateFile"))
		val page = http("GET", "/")
		assertEquals(200, page.first)
		assertTrue(page.second.contains("action=\"/uploadFile\"") && page.second.contains("multipart/form-data"))
		module.stopLocalServerByJs(callback)
		assertEquals(listOf<Number>(31), codes())
		// After stop, a connection to that port is refused.
		try {
			http("GET", "/")
			throw AssertionError("port still open")
		} catch (e: ConnectException) {
		}
	}

	@Test
	fun onFileTransmitByJs_savesUploadsPerModeUntilOff() {
		val data = startServer().data!!
		module.onFileTransmitByJs(callback)
		// Two files in one upload: 32 answers on, each file reports 50 and then 51, and the server
		// replies 100.
		assertEquals(100, upload("a.txt" to "alpha", "b.txt" to "beta").getIntValue("code"))
		assertEquals(listOf<Number>(32, 50, 51, 50, 51), codes())
		val wifiDir = File(data["wifiFileDirect"] as String)
		assertEquals("alpha", File(wifiDir, "a.txt").readText())
		assertEquals("beta", File(wifiDir, "b.txt").readText())
		// got[2] is the first file's 51, but either file may come first, so its size is checked
		// against the name it carries: alpha is 5 bytes, beta 4.
		val ended = got[2].data!!
		assertEquals(File(wifiDir, ended["name"] as String).absolutePath, ended["path"])
		assertEquals(ended["name"].toString().let { if (it == "a.txt") 5L else 4L }, ended["size"])

		// Mode 1 saves uploads into relocateFileDirect instead of wifiFileDirect.
		module.setServerModeByJs(1)
		assertEquals(100, upload("c.txt" to "gamma").getIntValue("code"))
		assertEquals("gamma", File(data["relocateFileDirect"] as String, "c.txt").readText())

		got.clear()
		module.offFileTransmitByJs(callback)
		// After off the upload is still saved and answered 100, but the page hears only 33, from
		// off itself.
		assertEquals(100, upload("d.txt" to "delta").getIntValue("code"))
		assertEquals(listOf<Number>(33), codes())
		// Not multipart; multipart with no file part.
		assertEquals(101, post("/uploadFile", "application/x-www-form-urlencoded", "a=1").getIntValue("code"))
		assertEquals(102, post("/uploadFile", "multipart/form-data; boundary=x", "--x\r\nContent-Disposition: form-data; name=\"k\"\r\n\r\nv\r\n--x--\r\n").getIntValue("code"))
	}

	@Test
	fun dataControl_modeTotalAndErrors() {
		startServer()
		module.onFileTransmitByJs(callback)
		// type 0 asks for the current mode, still 0 at this point.
		assertEquals(0, post("/dataControl", "application/json", "{\"type\":0}").getJSONObject("data").getIntValue("mode"))
		module.setServerModeByJs(1)
		assertEquals(1, module.getServerModeByJs())
		// type 1 with a total reports 60 to the page, carrying the current mode and that total.
		val reply = post("/dataControl", "application/json", "{\"type\":1,\"total\":3}")
		assertEquals(100, reply.getIntValue("code"))
		assertEquals(listOf<Number>(32, 60), codes())
		assertEquals(1, got[1].data!!["mode"])
		assertEquals(3, got[1].data!!["total"])
		// A missing type or a missing total answers 104; a body that is not JSON answers 101.
		assertEquals(104, post("/dataControl", "application/json", "{\"total\":3}").getIntValue("code"))
		assertEquals(104, post("/dataControl", "application/json", "{\"type\":1}").getIntValue("code"))
		assertEquals(101, post("/dataControl", "text/plain", "hello").getIntValue("code"))
	}
}
