/*
 * Robolectric tests that launch MainActivity, take its LanServerManager from the WebView's
 * LanServer interface and drive it over real loopback sockets: raw HTTP requests, a hand-written
 * WebSocket client that masks what it sends and parses what it gets, and UDP sockets on port 8788
 * for beacons. Events that reach the page are seen by idling the main looper and polling the
 * WebView's last evaluated JavaScript. Each launched activity is kept in running and destroyed
 * after the test, so its servers and ports do not carry into the next test.
 */
package com.prinovan.steelfury

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LanServerManagerTest {
    /**
     * Activities still to destroy in destroyActivities; a test that destroys one itself must
     * remove it first.
     */
    private val running = ArrayList<ActivityController<MainActivity>>()

    @After
    fun destroyActivities() = running.forEach { it.destroy() }

    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { running.add(it) }

    private val ActivityController<MainActivity>.webView get() = shadowOf(get()).contentView as WebView

    // The object the page reaches as window.LanServer
    private val ActivityController<MainActivity>.lan
        get() = shadowOf(webView).getJavascriptInterface("LanServer") as LanServerManager

    /**
     * Blank biome and fort mode and port 0 let the manager apply its defaults and pick a free
     * port.
     */
    private fun ActivityController<MainActivity>.host(name: String = "Host") =
        JSONObject(lan.startLanServer(name, "", "", 0))

    // Waits for what MainActivity last evaluated in its WebView to be the given event
    private fun ActivityController<MainActivity>.awaitEvent(
        name: String,
        matches: (JSONObject) -> Boolean = { true },
    ): JSONObject {
        // The page sees one event at a time, so only the latest evaluated script is checked, and
        // earlier events that were overwritten are missed.
        val deadline = System.currentTimeMillis() + 5000
        var js: String? = null
        while (System.currentTimeMillis() < deadline) {
            // Idling runs the posted evaluateJavascript calls so the shadow records them.
            shadowOf(Looper.getMainLooper()).idle()
            js = shadowOf(webView).lastEvaluatedJavascript
            if (js != null) {
                // The script is "window.onLanEvent && window.onLanEvent({...})", so cutting after
                // the call's opening and dropping the last ")" leaves the event JSON.
                val event = JSONObject(js.substringAfter("window.onLanEvent(").removeSuffix(")"))
                if (event.getString("event") == name && matches(event)) return event
            }
            Thread.sleep(20)
        }
        throw AssertionError("no $name event; last: $js")
    }

    /**
     * readBytes returns only at end of stream, so this needs the server to close the connection
     * after its response.
     */
    private fun httpGet(port: Int, path: String): String = Socket("127.0.0.1", port).use { s ->
        s.getOutputStream().write("GET $path HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
        String(s.getInputStream().readBytes())
    }

    private fun connectPeer(port: Int): Pair<Socket, String> {
        // A 5000 ms read timeout makes a missing reply fail the test rather than hang it.
        val socket = Socket("127.0.0.1", port).apply { soTimeout = 5000 }
        socket.getOutputStream().write(
            ("GET / HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").toByteArray()
        )
        val head = StringBuilder()
        // Reading one byte at a time from the unbuffered stream stops exactly at the blank line,
        // so no frame bytes after the handshake are consumed.
        while (!head.endsWith("\r\n\r\n")) head.append(socket.getInputStream().read().toChar())
        return socket to head.toString()
    }

    // A peer that the page has been told of
    private fun ActivityController<MainActivity>.connectedPeer(): Socket =
        connectPeer(host().getInt("port")).first.also { awaitEvent("client_connected") }

    private fun ActivityController<MainActivity>.sendAndAwait(peer: Socket, text: String) {
        peer.sendFrame(0x1, text.toByteArray())
        awaitEvent("client_message") { it.getString("data") == text }
    }

    // A masked client frame, as a browser sends it
    private fun Socket.sendFrame(opcode: Int, payload: ByteArray, fin: Boolean = true) {
        // Each payload byte is XORed with mask[i and 3], so byte 5 uses mask[1].
        val mask = byteArrayOf(0x12, 0x34, 0x56, 0x78)
        val frame = ByteArrayOutputStream()
        // 0x80 is the FIN bit; without it the frame starts a fragmented message.
        frame.write((if (fin) 0x80 else 0) or opcode)
        when {
            // 0x80 is the mask bit that client frames must carry, ORed with the length: a 5-byte
            // payload gives 0x85.
            payload.size < 126 -> frame.write(0x80 or payload.size)
            // 0xFE is mask bit plus 126, then a 16-bit length: 300 gives FE 01 2C.
            payload.size < 65536 -> frame.write(byteArrayOf(0xFE.toByte(), (payload.size ushr 8).toByte(), payload.size.toByte()))
            else -> {
                frame.write(0xFF)
                // 0xFF is mask bit plus 127, then eight length bytes, high first: 70000 gives 00
                // 00 00 00 00 01 11 70.
                for (i in 7 downTo 0) frame.write((payload.size.toLong() ushr (8 * i)).toInt() and 0xFF)
            }
        }
        frame.write(mask)
        frame.write(ByteArray(payload.size) { (payload[it].toInt() xor mask[it and 3].toInt()).toByte() })
        getOutputStream().write(frame.toByteArray())
    }

    // First byte and payload of a server frame; a mask bit would spoil the length and so the payload
    private fun Socket.readFrame(): Pair<Int, String> {
        // DataInputStream adds no buffer, so bytes after this frame stay on the socket for the
        // next read.
        val input = DataInputStream(getInputStream())
        val byte0 = input.readUnsignedByte()
        // Server frames are unmasked, so the second byte is the length itself unless it is 126
        // (16-bit length follows) or 127 (64-bit length follows).
        val len = when (val short = input.readUnsignedByte()) {
            126 -> input.readUnsignedShort().toLong()
            127 -> input.readLong()
            else -> short.toLong()
        }
        return byte0 to String(ByteArray(len.toInt()).also { input.readFully(it) })
    }

    /**
     * reuseAddress only works if set before bind, hence the unbound socket; it lets the listener
     * share 8788 with another socket that also sets it.
     */
    private fun beaconListener() = DatagramSocket(null).apply {
        reuseAddress = true
        soTimeout = 4000
        bind(InetSocketAddress(8788))
    }

    /**
     * Beacons for other ports are skipped; with no match within the 4000 ms timeout, receive
     * throws SocketTimeoutException.
     */
    private fun DatagramSocket.awaitBeacon(port: Int): JSONObject {
        val buffer = ByteArray(2048)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            receive(packet)
            val beacon = JSONObject(String(packet.data, 0, packet.length))
            if (beacon.getInt("port") == port) return beacon
        }
    }

    /**
     * Sends from an ephemeral port straight to the discovery port on loopback, as a forged host
     * would.
     */
    private fun sendBeacon(text: String) = DatagramSocket().use {
        val bytes = text.toByteArray()
        it.send(DatagramPacket(bytes, bytes.size, InetSocketAddress("127.0.0.1", 8788)))
    }

    // A socket closed under its blocked reader frees its port once that thread has woken
    private fun eventually(check: () -> Unit) {
        // Retries check every 20 ms and rethrows its last failure once 2000 ms have passed.
        val deadline = System.currentTimeMillis() + 2000
        while (true) {
            try {
                return check()
            } catch (e: Throwable) {
                if (System.currentTimeMillis() > deadline) throw e
            }
            Thread.sleep(20)
        }
    }

    /**
     * Collects the port of each entry in a servers array, keeping its order.
     */
    private fun ports(servers: JSONArray) = (0 until servers.length()).map { servers.getJSONObject(it).getInt("port") }

    @Test
    fun servesGameFilesOverAssetAndLanServers() {
        val app = launch()
        // The asset server's port is only known from the URL the activity loaded.
        val assetPort = URL(shadowOf(app.webView).lastLoadedUrl).port
        for (port in listOf(assetPort, app.host().getInt("port"))) {
            val page = httpGet(port, "/")
            assertTrue(page, page.startsWith("HTTP/1.1 200 OK\r\n"))
            assertTrue(page.contains("Content-Type: text/html; charset=utf-8\r\n"))
            assertTrue(page.contains("Placeholder page"))
            // Query string and fragment must be ignored and "/" must give index.html, so both
            // responses are byte for byte equal.
            assertEquals(page, httpGet(port, "/index.html?v=2#top"))
            // A path climbing above the root must be refused, not merely missing.
            assertTrue(httpGet(port, "/../secret.txt").startsWith("HTTP/1.1 403 Forbidden"))
            assertTrue(httpGet(port, "/missing.js").startsWith("HTTP/1.1 404 Not Found"))
        }
        // A client that resets its connection before the request is read must not end the app
        val uncaught = ArrayList<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            // SO_LINGER with timeout 0 makes close send a reset instead of a normal close.
            Socket("127.0.0.1", assetPort).apply { setSoLinger(true, 0) }.close()
            // Accepted after the reset one, so that one's worker has started
            assertTrue(httpGet(assetPort, "/").startsWith("HTTP/1.1 200 OK"))
            // The reset connection's worker thread must also finish, not just fail to crash the
            // process.
            eventually { assertTrue(Thread.getAllStackTraces().keys.none { it.name == "AssetHttpWorker" }) }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        assertEquals(emptyList<Throwable>(), uncaught)
    }

    @Test
    fun hostsLanGameWithTrimmedNameDefaultsAndFreePortFallback() {
        val app = launch()
        ServerSocket(0).use { taken ->
            beaconListener().use { listener ->
                val result = JSONObject(app.lan.startLanServer("  Commander of the North Gate  ", " ", "", taken.localPort))
                assertTrue(result.getBoolean("ok"))
                assertEquals("WIFI", result.getString("code"))
                assertTrue(result.has("ip"))
                val port = result.getInt("port")
                assertNotEquals(taken.localPort, port)
                // Connecting proves the fallback port is really listening.
                Socket("127.0.0.1", port).close()
                val beacon = listener.awaitBeacon(port)
                assertEquals("Commander of the N", beacon.getString("hostName"))
                assertEquals("metro", beacon.getString("biome"))
                assertEquals("siege", beacon.getString("fortMode"))
                // A name that is blank after trimming falls back to "Commander".
                assertEquals("Commander", listener.awaitBeacon(app.host("   ").getInt("port")).getString("hostName"))
            }
        }
    }

    @Test
    fun peerTalksToThePageOverWebSocket() {
        val app = launch()
        val (peer, head) = connectPeer(app.host().getInt("port"))
        assertTrue(head, head.startsWith("HTTP/1.1 101 Switching Protocols\r\n"))
        // The accept value RFC 6455 gives for its sample key
        assertTrue(head, head.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"))
        app.awaitEvent("client_connected")
        app.sendAndAwait(peer, "hello")
        // Opcode 0x8 is a close frame; an empty payload carries no status code.
        peer.sendFrame(0x8, ByteArray(0))
        app.awaitEvent("client_disconnected")
    }

    @Test
    fun webSocketReadsLongAndFragmentedMessagesAndAnswersPing() {
        val app = launch()
        val peer = app.connectedPeer()
        // 300 bytes uses the 16-bit length form and 70000 the 64-bit form.
        for (text in listOf("m".repeat(300), "L".repeat(70_000))) app.sendAndAwait(peer, text)
        // The first part has no FIN and the second is a continuation frame (opcode 0) with FIN, so
        // the page must get them joined as "fragment".
        peer.sendFrame(0x1, "frag".toByteArray(), fin = false)
        peer.sendFrame(0x0, "ment".toByteArray())
        app.awaitEvent("client_message") { it.getString("data") == "fragment" }
        peer.sendFrame(0x9, "beat".toByteArray())
        // 0x8A is FIN plus opcode 0xA, a pong echoing the ping payload.
        assertEquals(0x8A to "beat", peer.readFrame())
    }

    @Test
    fun newPeerReplacesTheOldAndDroppedPeerDisconnects() {
        val app = launch()
        val port = app.host().getInt("port")
        val (first, _) = connectPeer(port)
        app.sendAndAwait(first, "first")
        val (second, _) = connectPeer(port)
        // -1 is end of stream: the first peer's socket is closed when the second connects.
        assertEquals(-1, first.getInputStream().read())
        app.sendAndAwait(second, "second")
        app.lan.sendToLanClient("to second")
        // 0x81 is FIN plus text opcode, unmasked as server frames must be.
        assertEquals(0x81 to "to second", second.readFrame())
        second.close()
        app.awaitEvent("client_disconnected")
    }

    @Test
    fun sendToLanClientReachesPeerInEveryLengthClass() {
        val app = launch()
        val peer = app.connectedPeer()
        for (text in listOf("{\"hp\":5}", "s".repeat(300), "x".repeat(70_000))) {
            app.lan.sendToLanClient(text)
            assertEquals(0x81 to text, peer.readFrame())
        }
    }

    @Test
    fun beaconAnnouncesTheGameAndFollowsUpdateLanMeta() {
        val app = launch()
        beaconListener().use { listener ->
            val port = JSONObject(app.lan.startLanServer("Alpha", "tundra", "raid", 0)).getInt("port")
            val beacon = listener.awaitBeacon(port)
            assertEquals("STEEL_FURY_V2", beacon.getString("magic"))
            assertTrue(beacon.getString("hostId").isNotEmpty())
            assertEquals(listOf("Alpha", "tundra", "raid"), listOf("hostName", "biome", "fortMode").map(beacon::getString))
            assertTrue(beacon.has("ip"))
            app.lan.updateLanMeta(" ", "desert", "")
            val updated = generateSequence { listener.awaitBeacon(port) }.first { it.getString("biome") == "desert" }
            assertEquals(listOf("Alpha", "raid"), listOf("hostName", "fortMode").map(updated::getString))
        }
    }

    @Test
    fun discoveryFindsAnotherDeviceAndStops() {
        val finder = launch()
        finder.lan.startLanDiscovery(8788)
        val wifi = shadowOf(finder.get().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        // Discovery is expected to hold two locks, and stopLanDiscovery to release both.
        assertEquals(2, wifi.activeLockCount) // multicast and Wi-Fi locks
        val otherDevice = launch()
        val port = otherDevice.host("Bravo").getInt("port")
        // Waits for the event that lists the port just hosted, since an earlier lan_servers event
        // may not include it yet.
        val event = finder.awaitEvent("lan_servers") { port in ports(it.getJSONArray("servers")) }
        val server = event.getJSONArray("servers").getJSONObject(0)
        // Both activities run on one machine, so the beacon arrives from loopback.
        assertEquals(listOf("127.0.0.1", "Bravo"), listOf("ip", "hostName").map(server::getString))
        assertEquals(listOf(port), ports(JSONArray(finder.lan.pollDiscoveredServersJson())))
        finder.lan.stopLanDiscovery()
        assertEquals(0, wifi.activeLockCount)
        // Binding 8788 succeeds only once the discovery socket is closed.
        eventually { DatagramSocket(8788).close() }
    }

    @Test
    fun discoveryIgnoresForeignAndOwnBeaconsAndDropsSilentHosts() {
        val app = launch()
        app.lan.startLanDiscovery(8788)
        app.host()
        // Gives this activity's own beacon time to arrive, so the later check shows it was
        // ignored.
        Thread.sleep(1500)
        // Of these three beacons only the last has the expected magic and parses as JSON.
        sendBeacon("{\"magic\":\"OTHER_GAME\",\"hostId\":\"x\",\"port\":1111}")
        sendBeacon("not json")
        sendBeacon("{\"magic\":\"STEEL_FURY_V2\",\"hostId\":\"peer\",\"hostName\":\"Peer\",\"port\":2222}")
        val event = app.awaitEvent("lan_servers")
        assertEquals(listOf(2222), ports(event.getJSONArray("servers")))
        // The forged host never sends again, so after this wait it must have aged out of the list.
        Thread.sleep(5600)
        assertEquals("[]", app.lan.pollDiscoveredServersJson())
    }

    @Test
    fun stopAndDestroyCloseWhatTheyOwn() {
        val app = launch()
        val port = app.host().getInt("port")
        val (peer, _) = connectPeer(port)
        app.awaitEvent("client_connected")
        beaconListener().use { listener ->
            listener.awaitBeacon(port)
            // Stopping must close the connected peer, the listening port and the beacon.
            app.lan.stopLanServer()
            assertEquals(-1, peer.getInputStream().read())
            eventually { assertThrows(ConnectException::class.java) { Socket("127.0.0.1", port) } }
            // No beacon for the stopped port may arrive within the listener's 4000 ms timeout.
            assertThrows(SocketTimeoutException::class.java) { listener.awaitBeacon(port) }
        }
        val assetPort = URL(shadowOf(app.webView).lastLoadedUrl).port
        val lanPort = app.host().getInt("port")
        app.lan.startLanDiscovery(8788)
        // Removed from running so destroyActivities does not destroy it a second time.
        running.remove(app)
        app.destroy()
        for (closed in listOf(assetPort, lanPort)) {
            eventually { assertThrows(ConnectException::class.java) { Socket("127.0.0.1", closed) } }
        }
        // Destroy must also release the discovery socket on 8788.
        eventually { DatagramSocket(8788).close() }
    }
}
