/*
 * Runs the local networking behind a WebView game and exposes it to JavaScript through the
 * @JavascriptInterface methods. There are three parts: a loopback-only HTTP server for files in
 * the app's "www" assets, a LAN server on all interfaces that either serves those same assets or
 * upgrades one peer at a time to a WebSocket, and a UDP broadcast beacon paired with a listener
 * that collects other hosts. Each server has an accept thread that starts a daemon worker per
 * connection, and every result reaches the page only as a JSON string with an "event" field passed
 * to emitJsEvent. Outgoing WebSocket frames go through a single-thread executor, while incoming
 * frames are read on the peer's own worker thread. Start and stop methods are synchronized, each
 * start first calls its matching stop, and shutdownAll tears everything down and ends the
 * executor.
 */
package com.prinovan.steelfury

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Base64
import android.webkit.JavascriptInterface
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every call to emitJsEvent shown here happens on a background thread: connection workers, the
 * discovery thread or a reader loop.
 */
class LanServerManager(
    private val context: Context,
    private val emitJsEvent: (String) -> Unit
) {
    /**
     * One host heard through a beacon. lastSeen is the wall-clock time in milliseconds of its
     * latest packet and is the only field used to expire it.
     */
    data class DiscoveredServer(
        val ip: String,
        val port: Int,
        val hostName: String,
        val biome: String,
        val fortMode: String,
        val lastSeen: Long,
    )

    /**
     * The first 8 characters of a random UUID, fixed for this manager's lifetime and sent in every
     * beacon as "hostId".
     */
    private val instanceHostId = UUID.randomUUID().toString().take(8)
    /**
     * A single thread makes queued sends leave in call order, and one frame never starts before
     * the previous one is fully written.
     */
    private val sendExecutor = Executors.newSingleThreadExecutor()

    @Volatile private var assetServerSocket: ServerSocket? = null
    /**
     * A value of 0 means the asset server was never bound. Together with an open socket, a nonzero
     * value lets ensureLocalAssetServer reuse the running server.
     */
    @Volatile private var assetServerPort = 0

    @Volatile private var lanServerSocket: ServerSocket? = null
    /**
     * The only WebSocket peer. It is written by connection workers and stopLanServer and read at
     * send time by sendExecutor. clearClientIfCurrent compares it by identity.
     */
    @Volatile private var activeClientSocket: Socket? = null
    /**
     * Loop flag for the beacon thread. stopLanServer clears it and closes beaconSocket so the
     * thread leaves its loop.
     */
    @Volatile private var beaconRunning = false
    @Volatile private var beaconSocket: DatagramSocket? = null
    /**
     * The beacon thread reads these metadata fields fresh on every cycle, so changes made through
     * updateLanMeta appear in the next broadcast.
     */
    @Volatile private var metaHostName = "Commander"
    @Volatile private var metaBiome = "metro"
    @Volatile private var metaFortMode = "siege"
    @Volatile private var activeLanPort = 8787

    @Volatile private var discoverySocket: DatagramSocket? = null
    @Volatile private var discoveryRunning = false
    /**
     * Keyed by "ip:port", so a host that announces again replaces its own entry. The map is
     * concurrent because the discovery thread writes to it while JavaScript calls iterate over it
     * and remove entries.
     */
    private val discoveredMap = ConcurrentHashMap<String, DiscoveredServer>()
    /**
     * These locks are not volatile and are touched only inside the synchronized startLanDiscovery
     * and stopLanDiscovery.
     */
    private var multicastLock: WifiManager.MulticastLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    @Synchronized
    fun ensureLocalAssetServer(): Int {
        val existing = assetServerSocket
        if (existing != null && !existing.isClosed && assetServerPort > 0) return assetServerPort
        val ss = ServerSocket()
        ss.reuseAddress = true
        try {
            ss.bind(InetSocketAddress("127.0.0.1", 18780), 32)
        } catch (_: Exception) {
            // Preferred port taken: fall back to any free loopback port
            ss.bind(InetSocketAddress("127.0.0.1", 0), 32)
        }
        assetServerSocket = ss
        assetServerPort = ss.localPort
        // Exceptions from accept are swallowed and the loop keeps going, unless the socket is
        // closed (for example by shutdownAll), in which case it breaks out.
        Thread({
            while (!ss.isClosed) {
                try {
                    val client = ss.accept()
                    Thread({ handleAssetOnlyClient(client) }, "AssetHttpWorker").apply {
                        isDaemon = true
                        start()
                    }
                } catch (_: Exception) {
                    if (ss.isClosed) break
                }
            }
        }, "SteelFuryAssetServer").apply {
            isDaemon = true
            start()
        }
        return assetServerPort
    }

    /**
     * Serves exactly one asset request per connection and never upgrades to a WebSocket. The
     * 8-second read timeout stops a silent client from holding its thread forever. Bad headers or
     * any I/O error simply end with the socket closed by use.
     */
    private fun handleAssetOnlyClient(socket: Socket) {
        try {
            socket.use { s ->
                s.soTimeout = 8000
                val input = BufferedInputStream(s.getInputStream())
                val output = s.getOutputStream()
                val request = readHttpHeaders(input) ?: return
                serveWwwAsset(request.path, output)
            }
        } catch (_: Exception) {}
    }

    /**
     * Stops any earlier server and beacon first, so calling it again rebinds cleanly. The host
     * name is trimmed, falls back to "Commander" when blank and is cut to 18 characters; for
     * example "  Alpha  " becomes "Alpha". It returns {ok,ip,port,code:"WIFI"} on success or
     * {ok:false,error} on failure, and ip can be "" when no suitable address is found.
     */
    @Synchronized
    @JavascriptInterface
    fun startLanServer(hostName: String, biome: String, fortMode: String, preferredPort: Int = 8787): String {
        stopLanServer()
        metaHostName = hostName.trim().ifBlank { "Commander" }.take(18)
        metaBiome = biome.trim().ifBlank { "metro" }
        metaFortMode = fortMode.trim().ifBlank { "siege" }

        return try {
            val ss = ServerSocket()
            ss.reuseAddress = true
            try {
                ss.bind(InetSocketAddress("0.0.0.0", preferredPort), 16)
            } catch (_: Exception) {
                ss.bind(InetSocketAddress("0.0.0.0", 0), 16)
            }
            lanServerSocket = ss
            activeLanPort = ss.localPort
            // The address is detected once here for the reply. The beacon detects it again on
            // every cycle.
            val ip = detectLocalIpv4()

            Thread({
                while (!ss.isClosed) {
                    try {
                        val socket = ss.accept()
                        Thread({ handlePublicLanConnection(socket) }, "LanPeerWorker").apply {
                            isDaemon = true
                            start()
                        }
                    } catch (_: Exception) {
                        if (ss.isClosed) break
                    }
                }
            }, "SteelFuryLanServer").apply {
                isDaemon = true
                start()
            }

            // The beacon starts only after a successful bind and advertises the port actually
            // bound, including a fallback port.
            startUdpBeacon(activeLanPort)
            JSONObject()
                .put("ok", true)
                .put("ip", ip)
                .put("port", activeLanPort)
                .put("code", "WIFI")
                .toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("error", e.message ?: "Failed to bind LAN port")
                .toString()
        }
    }

    /**
     * Unlike startLanServer, a blank argument here keeps the current value instead of restoring a
     * default. It is not synchronized and relies on the volatile fields.
     */
    @JavascriptInterface
    fun updateLanMeta(hostName: String, biome: String, fortMode: String) {
        if (hostName.isNotBlank()) metaHostName = hostName.trim().take(18)
        if (biome.isNotBlank()) metaBiome = biome.trim()
        if (fortMode.isNotBlank()) metaFortMode = fortMode.trim()
    }

    /**
     * Calling this when nothing is running does no harm. Each field is read into a local and
     * nulled before closing, so other threads see null from then on. Closing the peer makes its
     * blocking read throw, which ends readWsLoop. Closing the listener ends its accept loop. The
     * asset server and discovery are left running.
     */
    @Synchronized
    @JavascriptInterface
    fun stopLanServer() {
        beaconRunning = false
        try { beaconSocket?.close() } catch (_: Exception) {}
        beaconSocket = null
        val client = activeClientSocket
        activeClientSocket = null
        try { client?.close() } catch (_: Exception) {}
        val ss = lanServerSocket
        lanServerSocket = null
        try { ss?.close() } catch (_: Exception) {}
    }

    /**
     * The 10-second timeout limits how long a client may take to send its headers. A request with
     * an "Upgrade: websocket" header and a non-blank key becomes the WebSocket peer; every other
     * request is answered as a one-shot asset download.
     */
    private fun handlePublicLanConnection(socket: Socket) {
        try {
            socket.tcpNoDelay = true
            socket.soTimeout = 10_000
            val input = BufferedInputStream(socket.getInputStream())
            val output = socket.getOutputStream()
            val request = readHttpHeaders(input) ?: run {
                socket.close()
                return
            }

            val isUpgrade = (request.headers["upgrade"] ?: "")
                .equals("websocket", ignoreCase = true)
            val key = request.headers["sec-websocket-key"]

            if (isUpgrade && !key.isNullOrBlank()) {
                // Only one WebSocket peer at a time: drop the previous one
                activeClientSocket?.takeIf { !it.isClosed && it.isConnected }?.let {
                    try { it.close() } catch (_: Exception) {}
                }
                val wsKey = key.trim()
                // RFC 6455 handshake: SHA-1 of key + fixed GUID, Base64 encoded
                val accept = Base64.encodeToString(
                    MessageDigest.getInstance("SHA-1")
                        .digest("${wsKey}258EAFA5-E914-47DA-95CA-C5AB0DC85B11".toByteArray()),
                    Base64.NO_WRAP
                )
                val response = buildString {
                    append("HTTP/1.1 101 Switching Protocols\r\n")
                    append("Upgrade: websocket\r\n")
                    append("Connection: Upgrade\r\n")
                    append("Sec-WebSocket-Accept: $accept\r\n\r\n")
                }
                // The 101 response carries no subprotocol or extension headers, so frames are
                // exchanged in plain form.
                output.write(response.toByteArray(Charsets.UTF_8))
                output.flush()
                // A timeout of 0 waits indefinitely, so an idle but connected peer is not dropped
                // between messages.
                socket.soTimeout = 0
                // The socket is published only after the handshake has been flushed, so
                // sendToLanClient cannot put a frame ahead of the 101 response.
                activeClientSocket = socket
                emitJsEvent(JSONObject().put("event", "client_connected").toString())
                // readWsLoop blocks until a close frame, an oversized frame or an I/O error. The
                // finally block then sends "client_disconnected" only if this socket is still the
                // current peer, so an old peer that was replaced by a newer one stays silent.
                try {
                    readWsLoop(input, output)
                } finally {
                    clearClientIfCurrent(socket)
                    try { socket.close() } catch (_: Exception) {}
                }
                return
            }

            // This path also handles upgrade requests that lack a Sec-WebSocket-Key. Such requests
            // are served as plain asset requests.
            socket.use {
                serveWwwAsset(request.path, output)
            }
        } catch (_: Exception) {
            try { socket.close() } catch (_: Exception) {}
        }
    }

    private fun clearClientIfCurrent(socket: Socket) {
        if (activeClientSocket === socket) {
            activeClientSocket = null
            emitJsEvent(JSONObject().put("event", "client_disconnected").toString())
        }
    }

    /**
     * The peer is looked up when the task runs, not when it is queued, so a queued message goes to
     * whoever is connected at that moment. If no peer is open, the message is dropped without any
     * event.
     */
    @JavascriptInterface
    fun sendToLanClient(jsonText: String) {
        sendExecutor.execute {
            val socket = activeClientSocket ?: return@execute
            if (socket.isClosed) return@execute
            try {
                val payload = jsonText.toByteArray(Charsets.UTF_8)
                val frame = encodeWsFrame(payload, opcode = 0x1)
                // The write and flush of one frame happen while holding the output stream's
                // monitor, just as pong replies in readWsLoop do.
                synchronized(socket.getOutputStream()) {
                    val output = socket.getOutputStream()
                    output.write(frame)
                    output.flush()
                }
            } catch (_: Exception) {
                // Closing on a write failure makes the reader's blocking read fail. Its finally
                // block then clears the peer and emits the disconnect event.
                try { socket.close() } catch (_: Exception) {}
            }
        }
    }

    /**
     * Rebuilds the payload on every cycle so that changes to the metadata or the local IP are
     * picked up. It sends to UDP port 8788 on each broadcast address every 1200 ms, and a failed
     * send to one address does not skip the others. The thread ends when beaconRunning is false or
     * its socket is closed.
     */
    private fun startUdpBeacon(wsPort: Int) {
        beaconRunning = true
        Thread({
            var socket: DatagramSocket? = null
            try {
                // An unbound DatagramSocket gets an ephemeral local port and is used only for
                // sending.
                socket = DatagramSocket().apply {
                    broadcast = true
                    beaconSocket = this
                }
                while (beaconRunning && !socket.isClosed) {
                    val ip = detectLocalIpv4()
                    val payload = JSONObject()
                        .put("magic", "STEEL_FURY_V2")
                        .put("hostId", instanceHostId)
                        .put("hostName", metaHostName)
                        .put("port", wsPort)
                        .put("biome", metaBiome)
                        .put("fortMode", metaFortMode)
                        .put("ip", ip)
                        .toString()
                        .toByteArray(Charsets.UTF_8)

                    for (broadcast in collectBroadcastAddresses()) {
                        try {
                            socket.send(DatagramPacket(payload, payload.size, broadcast, 8788))
                        } catch (_: Exception) {}
                    }
                    Thread.sleep(1200)
                }
            } catch (_: Exception) {
            } finally {
                try { socket?.close() } catch (_: Exception) {}
            }
        }, "SteelFuryUdpBeacon").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Restarts discovery and empties the list. The Wi-Fi locks are not reference-counted, so the
     * single release in stopLanDiscovery frees them. If the locks cannot be created, listening
     * still goes ahead. The default port 8788 is the one the beacon sends to.
     */
    @Synchronized
    @JavascriptInterface
    fun startLanDiscovery(udpPort: Int = 8788) {
        stopLanDiscovery()
        discoveredMap.clear()
        discoveryRunning = true
        try {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (wm != null) {
                wifiLock = wm.createWifiLock(
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "steelfury:wifilock"
                ).apply {
                    setReferenceCounted(false)
                    acquire()
                }
                // Needed so the Wi-Fi driver delivers broadcast beacons to us
                multicastLock = wm.createMulticastLock("steelfury:multicast").apply {
                    setReferenceCounted(false)
                    acquire()
                }
            }
        } catch (_: Exception) {}

        Thread({
            var socket: DatagramSocket? = null
            try {
                // Creating the socket with null leaves it unbound, so reuseAddress can be set
                // before the bind to the wildcard address on udpPort.
                socket = DatagramSocket(null).apply {
                    reuseAddress = true
                    broadcast = true
                    bind(InetSocketAddress(udpPort))
                }
                discoverySocket = socket
                // The buffer is shared across iterations, and a datagram longer than 2048 bytes is
                // truncated to that size.
                val buffer = ByteArray(2048)
                while (discoveryRunning && !socket.isClosed) {
                    // A fresh packet each time resets the receivable length to the whole buffer,
                    // because receive shrinks a packet's length to the size of the last datagram.
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    val json = runCatching {
                        JSONObject(String(packet.data, packet.offset, packet.length))
                    }.getOrNull() ?: continue
                    if (json.optString("magic") != "STEEL_FURY_V2") continue
                    // Skip our own beacon while hosting
                    if (json.optString("hostId") == instanceHostId && lanServerSocket != null) continue
                    val ipFromPacket = packet.address?.hostAddress
                        ?.takeIf { !it.contains(":") } ?: json.optString("ip", "")
                    if (ipFromPacket.isBlank()) continue
                    val server = DiscoveredServer(
                        ip = ipFromPacket,
                        port = json.optInt("port", 8787),
                        hostName = json.optString("hostName", "Android Host"),
                        biome = json.optString("biome", "metro"),
                        fortMode = json.optString("fortMode", "siege"),
                        lastSeen = System.currentTimeMillis(),
                    )
                    // Every accepted packet sends the full current list, and building that list
                    // also prunes stale entries. The loop ends when stopLanDiscovery closes the
                    // socket and receive throws.
                    discoveredMap[server.ip + ":" + server.port] = server
                    emitJsEvent(
                        JSONObject()
                            .put("event", "lan_servers")
                            .put("servers", buildDiscoveredJsonArray())
                            .toString()
                    )
                }
            } catch (_: Exception) {
            } finally {
                try { socket?.close() } catch (_: Exception) {}
            }
        }, "SteelFuryUdpDiscovery").apply {
            isDaemon = true
            start()
        }
    }

    @Synchronized
    @JavascriptInterface
    fun stopLanDiscovery() {
        discoveryRunning = false
        try { discoverySocket?.close() } catch (_: Exception) {}
        discoverySocket = null
        try {
            multicastLock?.takeIf { it.isHeld }?.release()
        } catch (_: Exception) {}
        multicastLock = null
        try {
            wifiLock?.takeIf { it.isHeld }?.release()
        } catch (_: Exception) {}
        wifiLock = null
    }

    /**
     * Also removes expired entries as a side effect, because it shares buildDiscoveredJsonArray
     * with the discovery thread.
     */
    @JavascriptInterface
    fun pollDiscoveredServersJson(): String = buildDiscoveredJsonArray().toString()

    /**
     * Removing entries through the iterator is allowed on a ConcurrentHashMap while the discovery
     * thread writes. For example, at now=10000 the cutoff is 4500, so an entry with lastSeen 4000
     * is removed and one with 5000 is kept. The output order follows map iteration, not arrival
     * order.
     */
    private fun buildDiscoveredJsonArray(): JSONArray {
        // Servers not heard from in the last 5.5 s are dropped
        val cutoff = System.currentTimeMillis() - 5500
        val arr = JSONArray()
        val iter = discoveredMap.entries.iterator()
        while (iter.hasNext()) {
            val server = iter.next().value
            if (server.lastSeen < cutoff) {
                iter.remove()
                continue
            }
            arr.put(
                JSONObject()
                    .put("ip", server.ip)
                    .put("port", server.port)
                    .put("hostName", server.hostName)
                    .put("biome", server.biome)
                    .put("fortMode", server.fortMode)
            )
        }
        return arr
    }

    /**
     * Not synchronized itself, but it calls the synchronized stop methods. Closing
     * assetServerSocket ends the asset accept loop. After shutdown, queued sends still run, but a
     * later sendToLanClient call has its task rejected by the executor.
     */
    fun shutdownAll() {
        stopLanDiscovery()
        stopLanServer()
        try { assetServerSocket?.close() } catch (_: Exception) {}
        assetServerSocket = null
        sendExecutor.shutdown()
    }

    /**
     * Header names are lowercased, and when a header repeats, the last value wins.
     */
    private data class HttpRequestHead(
        val method: String,
        val path: String,
        val headers: Map<String, String>,
    )

    /**
     * Reads one byte at a time, which is why callers pass a BufferedInputStream, and stops right
     * after the blank line, leaving any body unread. It returns null on EOF, when the header
     * exceeds 8192 bytes, or when the request line has fewer than two tokens.
     */
    private fun readHttpHeaders(input: InputStream): HttpRequestHead? {
        val raw = ByteArrayOutputStream(512)
        // state counts progress through the "\r\n\r\n" header terminator
        var state = 0
        while (raw.size() < 8192) {
            val b = input.read()
            if (b == -1) return null
            raw.write(b)
            when {
                state == 0 && b == '\r'.code -> state = 1
                state == 1 && b == '\n'.code -> state = 2
                state == 2 && b == '\r'.code -> state = 3
                state == 3 && b == '\n'.code -> state = 4
                // A '\r' that does not continue the sequence restarts the match at 1. For example,
                // "\r\r\n\r\n" goes 1, 1, 2, 3, 4 and still ends the header.
                b == '\r'.code -> state = 1
                else -> state = 0
            }
            if (state == 4) break
        }
        if (state != 4) return null
        val text = raw.toString("UTF-8")
        /**
         * The terminating "\r\n\r\n" leaves empty trailing elements; these have no ':' and are
         * skipped.
         */
        val lines = text.split("\r\n")
        if (lines.isEmpty()) return null
        /**
         * The request line is split on single spaces. "GET /a.js?v=1 HTTP/1.1" gives path
         * "/a.js?v=1", and the query is handled later by serveWwwAsset.
         */
        val first = lines[0].split(" ")
        if (first.size < 2) return null
        val headers = HashMap<String, String>()
        for (i in 1 until lines.size) {
            val line = lines[i]
            val idx = line.indexOf(':')
            if (idx > 0) {
                headers[line.substring(0, idx).trim().lowercase()] = line.substring(idx + 1).trim()
            }
        }
        return HttpRequestHead(
            method = first[0],
            path = first[1],
            headers = headers,
        )
    }

    /**
     * Strips the query and fragment, maps "" or "/" to index.html, removes leading slashes and
     * refuses any path containing "..". For example, "/img/t.png?x=1" is read from
     * "www/img/t.png". The whole asset is loaded into memory, and any failure in the try block
     * produces a 404.
     */
    private fun serveWwwAsset(rawUrl: String, out: OutputStream) {
        var relative = rawUrl.substringBefore('?').substringBefore('#')
        if (relative.isEmpty() || relative == "/") relative = "index.html"
        relative = relative.trimStart('/')
        if (relative.contains("..")) {
            writeSimpleHttp(out, 403, "text/plain", "Forbidden".toByteArray())
            return
        }
        try {
            val assetPath = "www/$relative"
            val bytes = context.assets.open(assetPath).use { it.readBytes() }
            val mime = guessMimeType(relative)
            val header = buildString {
                append("HTTP/1.1 200 OK\r\n")
                append("Content-Type: $mime\r\n")
                append("Content-Length: ${bytes.size}\r\n")
                append("Cache-Control: no-store\r\n")
                append("Access-Control-Allow-Origin: *\r\n")
                append("Connection: close\r\n\r\n")
            }
            out.write(header.toByteArray(Charsets.UTF_8))
            out.write(bytes)
            out.flush()
        } catch (_: Exception) {
            writeSimpleHttp(out, 404, "text/plain", "Not Found".toByteArray())
        }
    }

    /**
     * Only 403 gets its own status text; every other code is labelled "Not Found".
     */
    private fun writeSimpleHttp(out: OutputStream, code: Int, mime: String, body: ByteArray) {
        val statusText = if (code == 403) "Forbidden" else "Not Found"
        val header = buildString {
            append("HTTP/1.1 $code $statusText\r\n")
            append("Content-Type: $mime\r\n")
            append("Content-Length: ${body.size}\r\n")
            append("Connection: close\r\n\r\n")
        }
        out.write(header.toByteArray(Charsets.UTF_8))
        out.write(body)
        out.flush()
    }

    /**
     * Matching is by case-insensitive suffix. Any extension not listed is sent as
     * application/octet-stream.
     */
    private fun guessMimeType(path: String): String {
        val lower = path.lowercase()
        return when {
            lower.endsWith(".html") -> "text/html; charset=utf-8"
            lower.endsWith(".js") || lower.endsWith(".mjs") -> "application/javascript; charset=utf-8"
            lower.endsWith(".css") -> "text/css; charset=utf-8"
            lower.endsWith(".json") -> "application/json; charset=utf-8"
            lower.endsWith(".svg") -> "image/svg+xml"
            lower.endsWith(".png") -> "image/png"
            lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
            else -> "application/octet-stream"
        }
    }

    // Builds an unmasked, final (FIN set) server-to-client WebSocket frame
    private fun encodeWsFrame(payload: ByteArray, opcode: Int = 0x1): ByteArray {
        // Length encoding: under 126 fits in the 7-bit field; under 65536 uses marker 126 plus 2
        // big-endian bytes (300 becomes 0x01 0x2C); anything larger uses marker 127 plus 8 bytes.
        val len = payload.size
        val header = when {
            len < 126 -> byteArrayOf((0x80 or opcode).toByte(), len.toByte())
            len < 65536 -> byteArrayOf(
                (0x80 or opcode).toByte(),
                126.toByte(),
                ((len ushr 8) and 0xFF).toByte(),
                (len and 0xFF).toByte(),
            )
            else -> {
                val h = ByteArray(10)
                h[0] = (0x80 or opcode).toByte()
                h[1] = 127.toByte()
                for (i in 0..7) {
                    // Byte i of the length goes to index 9 - i, so indexes 2 through 9 hold the
                    // length big-endian.
                    h[9 - i] = ((len.toLong() ushr (i * 8)) and 0xFF).toByte()
                }
                h
            }
        }
        // Concatenation copies the header and payload into one new array, so the frame is written
        // in a single call.
        return header + payload
    }

    /**
     * One read call may return fewer bytes than asked for, so this loops until the buffer is full.
     * End of stream raises EOFException, which leaves readWsLoop and reaches the worker's finally
     * and catch.
     */
    private fun readExact(input: InputStream, buf: ByteArray) {
        var offset = 0
        while (offset < buf.size) {
            val n = input.read(buf, offset, buf.size - offset)
            if (n < 0) throw EOFException()
            offset += n
        }
    }

    /**
     * Reads frames until it returns or throws. The 7-bit length 126 means a 16-bit length follows
     * and 127 means a 64-bit length follows. Masked payloads are unmasked in place. Text (0x1) and
     * continuation (0x0) frames are collected until FIN and then emitted as "client_message". A
     * ping is answered with a pong carrying the same payload, pongs and other opcodes are ignored,
     * and a close frame just returns without a close reply.
     */
    private fun readWsLoop(input: InputStream, out: OutputStream) {
        val msgBuffer = ByteArrayOutputStream()
        while (true) {
            val head = ByteArray(2)
            readExact(input, head)
            val byte0 = head[0].toInt() and 0xFF
            val byte1 = head[1].toInt() and 0xFF
            val fin = (byte0 and 0x80) != 0
            val opcode = byte0 and 0x0F
            val masked = (byte1 and 0x80) != 0
            var payloadLen = (byte1 and 0x7F).toLong()

            if (payloadLen == 126L) {
                val ext = ByteArray(2)
                readExact(input, ext)
                payloadLen = ((ext[0].toInt() and 0xFF) shl 8 or (ext[1].toInt() and 0xFF)).toLong()
            } else if (payloadLen == 127L) {
                val ext = ByteArray(8)
                readExact(input, ext)
                payloadLen = 0L
                for (i in 0..7) {
                    payloadLen = (payloadLen shl 8) or (ext[i].toLong() and 0xFF)
                }
            }

            // A 64-bit length with its top bit set becomes negative as a Long. That case and
            // anything over 1 MiB end the connection.
            if (payloadLen < 0 || payloadLen > 1_048_576) return
            val mask = if (masked) ByteArray(4).also { readExact(input, it) } else null
            val payload = ByteArray(payloadLen.toInt())
            if (payload.isNotEmpty()) readExact(input, payload)
            if (mask != null) {
                for (i in payload.indices) {
                    // i and 3 equals i mod 4, so the 4-byte mask repeats across the payload.
                    payload[i] = (payload[i].toInt() xor mask[i and 3].toInt()).toByte()
                }
            }

            when (opcode) {
                0x8 -> return
                0x9 -> {
                    val pong = encodeWsFrame(payload, 0xA)
                    synchronized(out) {
                        out.write(pong)
                        out.flush()
                    }
                    continue
                }
                0xA -> continue
                0x0, 0x1 -> {
                    // The 1 MiB cap also covers a whole message assembled from fragments. Going
                    // over it ends the connection.
                    if (msgBuffer.size().toLong() + payload.size > 1_048_576) return
                    msgBuffer.write(payload)
                    if (fin) {
                        // Decoding only after FIN means a multi-byte UTF-8 character split across
                        // fragments is still read correctly.
                        val text = msgBuffer.toString("UTF-8")
                        msgBuffer.reset()
                        emitJsEvent(
                            JSONObject()
                                .put("event", "client_message")
                                .put("data", text)
                                .toString()
                        )
                    }
                }
                else -> continue
            }
        }
    }

    // Picks the most likely Wi-Fi/hotspot IPv4, skipping cellular, VPN and dummy interfaces
    private fun detectLocalIpv4(): String {
        var best = ""
        var bestScore = -1
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return ""
            while (interfaces.hasMoreElements()) {
                val nif = interfaces.nextElement()
                if (!nif.isUp || nif.isLoopback) continue
                val name = nif.name.lowercase()
                if (name.startsWith("rmnet") || name.startsWith("ccmni") ||
                    name.startsWith("tun") || name.startsWith("dummy")
                ) continue
                val addrs = nif.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (addr !is Inet4Address || addr.isLoopbackAddress) continue
                    val ip = addr.hostAddress ?: continue
                    var score = 10
                    if (name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan")) {
                        score += 50
                    }
                    when {
                        ip.startsWith("192.168.") -> score += 30
                        ip.startsWith("10.") || ip.startsWith("172.") -> score += 20
                    }
                    if (score > bestScore) {
                        bestScore = score
                        best = ip
                    }
                }
            }
        } catch (_: Exception) {
        }
        return best
    }

    private fun collectBroadcastAddresses(): List<InetAddress> {
        System.getProperty("steelfury.beaconAddress")?.let { return listOf(InetAddress.getByName(it)) }
        val addresses = LinkedHashSet<InetAddress>()
        try {
            addresses.add(InetAddress.getByName("255.255.255.255"))
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return addresses.toList()
            while (interfaces.hasMoreElements()) {
                val nif = interfaces.nextElement()
                if (!nif.isUp || nif.isLoopback) continue
                for (ifa in nif.interfaceAddresses) {
                    ifa.broadcast?.let { if (it is Inet4Address) addresses.add(it) }
                }
            }
        } catch (_: Exception) {
        }
        return addresses.toList()
    }
}
