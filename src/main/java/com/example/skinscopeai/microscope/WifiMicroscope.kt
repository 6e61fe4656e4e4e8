/*
 * Connects to a Wi-Fi microscope and turns its UDP video into Bitmaps. connect() either requests a
 * Wi-Fi network matching an SSID prefix (API 29+) or picks an already attached Wi-Fi network, and
 * then startSession runs a coroutine on the IO dispatcher. That coroutine probes each candidate
 * host for the i4season protocol first and the JHCMD protocol second, and the matching run loop
 * reassembles JPEG fragments and hands each finished image to publish, which feeds state, frame
 * and capture(). Button notifications arrive on a side socket and reach the shutter flow through
 * pressShutter's debounce. pause() stops only the session, while disconnect() also releases the
 * network request; get() hands out one shared instance.
 */
package com.example.skinscopeai.microscope

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.PatternMatcher
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Wi-Fi 현미경(XiView) 어댑터.
 * 칩셋마다 포트/명령이 달라서 프로토콜을 나눠 둔다.
 * 1) i4season 계열 — 10005/10006 UDP
 * 2) MJPEG-over-UDP(JHCMD 계열) — 8바이트 헤더 + 조각난 JPEG
 * 어느 쪽도 응답하지 않으면 지원하지 않는 기종일 수 있다고 안내한다.
 */
class WifiMicroscope private constructor(context: Context) : Microscope {

    /**
     * The !! throws at construction if the service lookup returns null.
     */
    private val connectivity = context.applicationContext
        .getSystemService(ConnectivityManager::class.java)!!

    /**
     * SupervisorJob keeps one failed child, such as a notification listener, from cancelling the
     * scope, so later sessions can still be launched.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Moves through Idle, Connecting, then Streaming or Failed; publish replaces Streaming only
     * when the frame size changes.
     */
    private val _state = MutableStateFlow<MicroscopeState>(MicroscopeState.Idle)
    override val state: StateFlow<MicroscopeState> = _state.asStateFlow()
    /**
     * Set only by onAvailable, so the pre-Q path never raises it; pause leaves it as is and
     * disconnect clears it.
     */
    private val _linked = MutableStateFlow(false)
    override val linked: StateFlow<Boolean> = _linked.asStateFlow()
    private val _frame = MutableStateFlow<Bitmap?>(null)
    override val frame: StateFlow<Bitmap?> = _frame.asStateFlow()
    /**
     * The spare buffer slot lets tryEmit succeed without suspending; a press that finds the slot
     * full is dropped.
     */
    private val _shutter = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    override val shutter: SharedFlow<Unit> = _shutter.asSharedFlow()

    /**
     * Written by the session coroutine and read by capture() on the caller's thread.
     */
    @Volatile
    private var lastJpeg: ByteArray? = null
    @Volatile
    private var network: Network? = null
    /**
     * Non-null while a network request is registered; connect checks it to avoid registering
     * twice.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var session: Job? = null
    @Volatile
    private var wanted = false
    private var lastShutter = 0L

    /**
     * Checks run in order: a live session, then a parked network, then a pending request, and only
     * then a fresh request.
     */
    override fun connect() {
        // 세션이 이미 돌고 있으면 건드리지 않는다.
        wanted = true
        if (session?.isActive == true) return
        // 이미 잡아 둔 네트워크가 있으면 바로 세션을 연다.
        val parked = network
        if (parked != null) {
            startSession(parked)
            return
        }
        // 네트워크 요청이 걸려 있으면 새로 걸지 않고 기다린다.
        if (callback != null) {
            _state.value = MicroscopeState.Connecting("")
            return
        }
        // disconnect() goes through pause(), which clears wanted, so the next line sets it again.
        disconnect()
        wanted = true
        _state.value = MicroscopeState.Connecting("")
        // Below API 29 no specifier request is made, and the first network with Wi-Fi transport is
        // used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // 구버전은 시스템에 이미 붙어 있는 Wi-Fi 를 그대로 쓴다.
            val wifi = connectivity.allNetworks.firstOrNull { net ->
                connectivity.getNetworkCapabilities(net)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }
            if (wifi == null) _state.value = MicroscopeState.Failed("")
            else startSession(wifi)
            return
        }
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsidPattern(PatternMatcher(SSID_PREFIX, PatternMatcher.PATTERN_PREFIX))
            .build()
        // Dropping the INTERNET capability lets a local device network with no internet access
        // satisfy the request.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()
        callback = object : ConnectivityManager.NetworkCallback() {
            // The network is stored even when wanted is false, so a later connect() can start a
            // session at once.
            override fun onAvailable(net: Network) {
                network = net
                _linked.value = true
                if (wanted) startSession(net)
            }
            // Called when no match appears within REQUEST_TIMEOUT_MS; clearing callback lets the
            // next connect() register again.
            override fun onUnavailable() {
                callback = null
                _state.value = MicroscopeState.Failed("")
            }
            override fun onLost(net: Network) {
                disconnect()
                _state.value = MicroscopeState.Failed("현미경 연결이 끊겼습니다.")
            }
        }
        // If requestNetwork throws, the callback is dropped so a retry is not mistaken for a
        // pending request.
        runCatching {
            connectivity.requestNetwork(request, callback!!, REQUEST_TIMEOUT_MS)
        }.onFailure { e ->
            callback = null
            _state.value = MicroscopeState.Failed("" + (e.localizedMessage ?: e.javaClass.simpleName))
        }
    }

    /**
     * Cancels the session; its finally blocks close the sockets, and for JHCMD a STOP is sent.
     */
    override fun pause() {
        wanted = false
        session?.cancel()
        session = null
        lastJpeg = null
        _frame.value = null
        // 기기에 닿았던 길(네트워크)은 들고 있는다. 되돌아올 때 다시 붙을 필요가 없다.
        _state.value = MicroscopeState.Idle
    }

    override fun disconnect() {
        pause()
        // unregisterNetworkCallback throws for a callback that is not registered, so that failure
        // is swallowed.
        callback?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
        callback = null
        network = null
        _linked.value = false
    }

    /**
     * Decodes a fresh Bitmap from the last JPEG; returns null after pause() or if decoding fails.
     */
    override fun capture(): Bitmap? = lastJpeg?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /**
     * Each host is tried for i4season before any host is tried for JHCMD; the first match blocks
     * in its run loop until the job is cancelled or fails.
     */
    private fun startSession(net: Network) {
        session?.cancel()
        session = scope.launch {
            _state.value = MicroscopeState.Connecting("")
            val hosts = candidateHosts(net)
            // 1) i4season — DEVINFO 에 응답하는 쪽
            for (host in hosts) {
                if (!isActive) return@launch
                if (probeI4season(net, host)) {
                    runI4season(this, net, host)
                    return@launch
                }
            }
            // 2) JHCMD / MJPEG-over-UDP
            for (host in hosts) {
                if (!isActive) return@launch
                if (probeJhcmd(net, host)) {
                    runJhcmd(this, net, host)
                    return@launch
                }
            }
            _state.value = MicroscopeState.Failed(
                "현미경이 응답하지 않습니다 (" +
                    hosts.joinToString { it.hostAddress.orEmpty() } +
                    "). 지원하지 않는 기종일 수 있습니다."
            )
        }
    }

    /** 기본 게이트웨이(있으면 우선) → 고정 후보 주소들 */
    private fun candidateHosts(net: Network): List<InetAddress> {
        // IPv4 gateways from the network's routes come first, excluding the wildcard address;
        // distinct() keeps the first occurrence, so a gateway that also appears in the defaults
        // keeps its place.
        val links = connectivity.getLinkProperties(net)
        val gateways = links?.routes
            ?.mapNotNull { it.gateway }
            ?.filter { it is Inet4Address && !it.isAnyLocalAddress }
            .orEmpty()
        // The system property, when set, replaces each fallback entry.
        val defaults = listOf("", "").map { InetAddress.getByName(System.getProperty("skinscope.microscope.host", it)) }
        return (gateways + defaults).distinct()
    }

    /**
     * Port 0 binds an ephemeral port; bindSocket sends the traffic over the given network instead
     * of the default one, and the receive buffer asks for 1 MiB.
     */
    private fun udpSocket(net: Network, port: Int = 0): DatagramSocket =
        DatagramSocket(null).apply {
            // A socket that can't be bound is closed before the error reaches the caller.
            try {
                reuseAddress = true
                bind(InetSocketAddress(port))
                net.bindSocket(this)
                receiveBufferSize = 1 shl 20
            } catch (e: Exception) {
                close()
                throw e
            }
        }

    /**
     * Not synchronized; both listener coroutines may call it. Example: presses at 0 ms and 1000 ms
     * emit once, and a third at 1600 ms emits again.
     */
    private fun pressShutter() {
        val now = System.currentTimeMillis()
        if (now - lastShutter < SHUTTER_DEBOUNCE_MS) return
        lastShutter = now
        _shutter.tryEmit(Unit)
    }

    /**
     * lastJpeg is kept even when decoding fails, so capture() can return null for it as well.
     */
    private fun publish(jpeg: ByteArray, protocol: String) {
        lastJpeg = jpeg
        val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return
        val cur = _state.value
        // A new Streaming value is set only on entry or when the size changes, e.g. from 640x480
        // to 1280x720, so collectors are not hit on every frame.
        if (cur !is MicroscopeState.Streaming ||
            cur.width != bmp.width || cur.height != bmp.height
        ) {
            _state.value = MicroscopeState.Streaming(protocol, bmp.width, bmp.height)
        }
        _frame.value = bmp
    }

    // ---- i4season ----
    private fun probeI4season(net: Network, host: InetAddress): Boolean = runCatching {
        // Up to 3 tries with a 400 ms timeout each; a reply counts if it is at least 12 bytes,
        // starts with the magic and has 1 as the little-endian 16-bit value at offset 6. Any
        // exception makes the probe false.
        udpSocket(net).use { s ->
            s.soTimeout = 400
            val reply = ByteArray(512)
            repeat(3) {
                s.send(DatagramPacket(I4_DEVINFO, I4_DEVINFO.size, host, I4_DEVINFO_PORT))
                try {
                    val p = DatagramPacket(reply, reply.size)
                    s.receive(p)
                    if (p.length >= 12 && reply.startsWith(I4_MAGIC) &&
                        reply.u16(6) == 1
                    ) return@use true
                } catch (_: SocketTimeoutException) { /* 재시도 */ }
            }
            false
        }
    }.getOrDefault(false)

    /**
     * Runs on the session coroutine's thread and returns only when the scope is cancelled or an
     * exception ends the loop.
     */
    private fun runI4season(runScope: CoroutineScope, net: Network, host: InetAddress) {
        val s = udpSocket(net)
        // 10007 버튼 알림 채널 — 열지 못해도 영상은 돈다
        val note = runCatching { udpSocket(net, I4_NOTIFY_PORT) }.getOrNull()
        note?.let { n ->
            runScope.launch {
                val buf = ByteArray(256)
                // -1 means no value seen yet: the first notification only records byte 17, and
                // later ones press the shutter whenever it differs from the last value.
                var last = -1
                while (isActive) {
                    val p = DatagramPacket(buf, buf.size)
                    // Any receive error, including the socket being closed in the finally below,
                    // ends the listener.
                    try { n.receive(p) } catch (e: Throwable) { return@launch }
                    if (p.length >= 18 && buf.startsWith(I4_MAGIC) &&
                        buf.u16(6) == 9 && buf[12].toInt() == 2
                    ) {
                        val c = buf[17].toInt() and 0xFF
                        if (last >= 0 && c != last) pressShutter()
                        last = c
                    }
                }
            }
        }
        try {
            s.soTimeout = 200
            val selfPort = s.localPort
            val start = I4_MAGIC + byteArrayOf() + byteArrayOf()
            // Both stamps start at 0, so the first keepAlive call sends the handshake at once.
            var lastPack = 0L
            var lastStart = 0L
            val buf = ByteArray(1 shl 16)
            val frame = ByteArrayOutputStream(1 shl 18)
            // -1 means no sequence number is expected yet, so the first packet cannot mark a frame
            // broken.
            var expectSeq = -1
            var inFrame = false
            var frameBroken = false

            // Resends only when no video has arrived for STALL_MS (1500 ms) and the last handshake
            // is more than 2000 ms old.
            fun keepAlive(now: Long) {
                if (now - lastPack > STALL_MS && now - lastStart > HANDSHAKE_RETRY_MS) {
                    // 스트림이 멎었거나 리셋된 것 — 핸드셰이크부터 다시
                    s.send(DatagramPacket(I4_DEVINFO, I4_DEVINFO.size, host, I4_DEVINFO_PORT))
                    s.send(DatagramPacket(start, start.size, host, I4_VIDEO_PORT))
                    lastStart = now
                    expectSeq = -1
                    inFrame = false
                }
            }
            while (runScope.isActive) {
                val now = System.currentTimeMillis()
                keepAlive(now)
                val p = DatagramPacket(buf, buf.size)
                // The 200 ms timeout makes the loop recheck cancellation and keepAlive about five
                // times a second even without traffic.
                try { s.receive(p) } catch (e: SocketTimeoutException) { continue }
                val len = p.length
                if (len >= 12 && buf.startsWith(I4_MAGIC)) continue // 제어 패킷 — 무시
                when (buf[0].toInt()) {
                    1, 6 -> {
                        // Type 6 packets carry a 28-byte header and type 1 packets a 16-byte
                        // header; anything not longer than its header is skipped.
                        val hdr = if (buf[0].toInt() == 6) 28 else 16
                        if (len <= hdr) continue
                        lastPack = System.currentTimeMillis()
                        val seq = buf[1].toInt() and 0xFF
                        // The counter is 8-bit and wraps, so 255 expects 0 next; a gap still lets
                        // the frame be gathered, but it is dropped when it completes.
                        if (expectSeq >= 0 && seq != expectSeq) frameBroken = true
                        expectSeq = (seq + 1) and 0xFF
                        // A payload starting with FF D8 (JPEG SOI) restarts the buffer and clears
                        // the broken flag.
                        val isStart = (buf[hdr].toInt() and 0xFF) == 0xFF &&
                            (buf[hdr + 1].toInt() and 0xFF) == 0xD8
                        if (isStart) {
                            frame.reset()
                            inFrame = true
                            frameBroken = false
                        } else if (!inFrame) continue
                        // The whole payload is written, trailing zeros included; jpegLen later
                        // cuts them off. Example: len 1000 with 20 zero bytes gives end 980, so 20
                        // bytes are removed from the assembled frame.
                        var end = len
                        // 트레일러는 0x00 패딩 — JPEG 꼬리 FF D9 위치 찾기
                        while (end > hdr && buf[end - 1].toInt() == 0) end--
                        frame.write(buf, hdr, len - hdr)
                        // Beyond 4 MiB assembly stops, and packets are skipped until the next SOI.
                        if (frame.size() > MAX_FRAME_BYTES) {
                            inFrame = false
                            continue
                        }
                        // A frame is complete when the trimmed payload ends in FF D9 (JPEG EOI).
                        val complete = end - hdr >= 2 &&
                            (buf[end - 2].toInt() and 0xFF) == 0xFF &&
                            (buf[end - 1].toInt() and 0xFF) == 0xD9
                        if (complete) {
                            if (!frameBroken) {
                                val bytes = frame.toByteArray()
                                val jpegLen = bytes.size - (len - end)
                                publish(bytes.copyOf(jpegLen), "")
                            }
                            inFrame = false
                        }
                    }
                    else -> Unit
                }
            }
        } catch (e: Exception) {
            // Errors are reported only while the scope is active, so sockets closed by
            // cancellation don't overwrite Idle.
            if (runScope.isActive) _state.value = MicroscopeState.Failed(
                "영상 수신 오류: ${e.localizedMessage ?: e.javaClass.simpleName}"
            )
        } finally {
            // Closing the notify socket also ends its listener coroutine.
            note?.close()
            s.close()
        }
    }

    // ---- MJPEG-over-UDP / JHCMD ----
    private fun probeJhcmd(net: Network, host: InetAddress): Boolean = runCatching {
        // Binds the fixed local ports 20000 and 10900, because video is expected on local port
        // 10900; use closes both so runJhcmd can bind them again.
        udpSocket(net, JH_CMD_PORT).use { cmd ->
            udpSocket(net, JH_VIDEO_PORT).use { vid ->
                vid.soTimeout = 300
                val buf = ByteArray(2048)
                // Up to 4 rounds with a 300 ms timeout each; any packet longer than the 8-byte
                // header counts as success, and STOP is sent so the device goes quiet before the
                // run loop.
                repeat(4) {
                    try {
                        for (c in listOf(JH_INIT1, JH_INIT2, JH_START)) {
                            cmd.send(DatagramPacket(c, c.size, host, JH_CMD_PORT))
                        }
                        val p = DatagramPacket(buf, buf.size)
                        vid.receive(p) // 영상이 한 번이라도 오면 이 프로토콜
                        if (p.length > JH_HDR) {
                            cmd.send(DatagramPacket(JH_STOP, JH_STOP.size, host, JH_CMD_PORT))
                            return@use true
                        }
                    } catch (_: SocketTimeoutException) { /* 재시도 */ }
                }
                false
            }
        }
    }.getOrDefault(false)

    private fun runJhcmd(runScope: CoroutineScope, net: Network, host: InetAddress) {
        // Both sockets stay open only while this block runs; the listener launched below reads the
        // command socket.
        udpSocket(net, JH_CMD_PORT).use { cmd ->
            udpSocket(net, JH_VIDEO_PORT).use { vid ->
                runScope.launch {
                    val buf = ByteArray(256)
                    while (isActive) {
                        val p = DatagramPacket(buf, buf.size)
                        try { cmd.receive(p) } catch (e: Throwable) { return@launch }
                        // 셔터 버튼 알림
                        if (p.length >= 7 && buf.startsWith(JH_MAGIC) &&
                            buf[5].toInt() == 0 && buf[6].toInt() == 1
                        ) pressShutter()
                    }
                }
                try {
                    vid.soTimeout = 200
                    val buf = ByteArray(4096)
                    // Keyed by fragment index, and sorted so that values come out in payload order
                    // when the frame is joined.
                    val parts = sortedMapOf<Int, ByteArray>()
                    var frame = -1
                    var footer = -1
                    var lastPacket = 0L
                    var lastInit = 0L
                    var lastStart = 0L
                    fun resendInit() {
                        sendJhcmd(cmd, host, JH_INIT1)
                        sendJhcmd(cmd, host, JH_INIT2)
                        sendJhcmd(cmd, host, JH_START)
                        sendJhcmd(cmd, host, JH_START) // START 는 두 번 보낸다
                    }
                    while (runScope.isActive) {
                        val now = System.currentTimeMillis()
                        // 영상이 멎으면 초기화 명령부터 다시 보낸다
                        if (now - lastPacket > JH_STALL_MS &&
                            now - lastInit >= JH_REINIT_MS
                        ) {
                            resendInit()
                            lastInit = now
                            lastStart = now
                        } else if (now - lastStart >= JH_HEARTBEAT_MS) {
                            // 평시에는 START 만 주기적으로 다시 보낸다(하트비트)
                            sendJhcmd(cmd, host, JH_START)
                            lastStart = now
                        }
                        val p = DatagramPacket(buf, buf.size)
                        try { vid.receive(p) } catch (e: SocketTimeoutException) { continue }
                        val len = p.length
                        if (len <= JH_HDR) continue
                        lastPacket = System.currentTimeMillis()
                        // The frame id is the little-endian 16-bit value at offset 0, and the
                        // fragment index is byte 3.
                        val f = buf.u16(0)
                        val fc = buf[3].toInt() and 0xFF
                        // A different frame id or a repeated fragment index starts assembly over.
                        if (f != frame || parts.containsKey(fc)) {
                            parts.clear()
                            footer = -1
                            frame = f // 새 프레임 — 못 채운 프레임은 조용히 버린다
                        }
                        // 조각 0 은 FF D8 FF 부터만 담는다. 찾지 못하면 그 조각은 버린다.
                        var s = JH_HDR
                        // The scan needs three bytes, so it stops at len - 3; fragment 0 then
                        // begins at the FF D8 FF it found.
                        if (fc == 0) {
                            while (s + 3 <= len && !(buf[s] == 0xFF.toByte() &&
                                    buf[s + 1] == 0xD8.toByte() && buf[s + 2] == 0xFF.toByte())
                            ) s++
                            if (s + 3 > len) continue
                        }
                        // JPEG 트레일러가 0x00 으로 패딩된다 — FF D9 위치를 찾아 그 끝까지만 담는다.
                        var e = len
                        // If the trimmed tail ends in FF D9, this fragment is the last one;
                        // otherwise the zeros are kept, since they may be image data.
                        while (e > s && buf[e - 1] == 0.toByte()) e--
                        if (e - s >= 2 && buf[e - 2] == 0xFF.toByte() && buf[e - 1] == 0xD9.toByte()) {
                            footer = fc
                        } else {
                            e = len
                        }
                        parts[fc] = buf.copyOfRange(s, e)
                        // Done when the last fragment is known, fragment 0 is present and the
                        // count is footer + 1; e.g. a footer of 3 needs fragments 0 to 3.
                        if (footer >= 0 && parts.containsKey(0) && parts.size == footer + 1) {
                            val out = ByteArrayOutputStream(parts.values.sumOf { it.size })
                            parts.values.forEach(out::write)
                            parts.clear()
                            footer = -1
                            frame = -1
                            publish(out.toByteArray(), "")
                        }
                    }
                } catch (e: Exception) {
                    if (runScope.isActive) _state.value = MicroscopeState.Failed(
                        "영상 수신 오류: ${e.localizedMessage ?: e.javaClass.simpleName}"
                    )
                } finally {
                    // Best effort, because the socket or network may already be gone.
                    runCatching { sendJhcmd(cmd, host, JH_STOP) }
                }
            }
        }
    }

    private fun sendJhcmd(cmd: DatagramSocket, host: InetAddress, c: ByteArray) {
        cmd.send(DatagramPacket(c, c.size, host, JH_CMD_PORT))
    }

    companion object {
        @Volatile
        private var instance: WifiMicroscope? = null

        /**
         * Double-checked locking on the volatile field; the application context is kept, not the
         * one passed in.
         */
        fun get(context: Context): WifiMicroscope = instance ?: synchronized(this) {
            instance ?: WifiMicroscope(context.applicationContext).also { instance = it }
        }

        private const val SSID_PREFIX = "XiView"
        private const val REQUEST_TIMEOUT_MS = 60_000
        private const val SHUTTER_DEBOUNCE_MS = 1500L
        private const val STALL_MS = 1500L
        private const val HANDSHAKE_RETRY_MS = 2000L
        /**
         * 4 shl 20 is 4,194,304 bytes (4 MiB).
         */
        private const val MAX_FRAME_BYTES = 4 shl 20

        private val I4_MAGIC = byteArrayOf()
        private const val I4_DEVINFO_PORT = 10005
        private const val I4_VIDEO_PORT = 10006
        private const val I4_NOTIFY_PORT = 10007
        private val I4_DEVINFO = I4_MAGIC + byteArrayOf()

        private const val JH_CMD_PORT = 20000
        private const val JH_VIDEO_PORT = 10900
        private const val JH_HDR = 8
        private const val JH_STALL_MS = 1000L
        private const val JH_REINIT_MS = 3000L
        private const val JH_HEARTBEAT_MS = 3000L
        private val JH_MAGIC = "".toByteArray()
        private val JH_INIT1 = "".toByteArray() + byteArrayOf()
        private val JH_INIT2 = "".toByteArray() + byteArrayOf()
        private val JH_START = "".toByteArray() + byteArrayOf()
        private val JH_STOP = "".toByteArray() + byteArrayOf()

        /**
         * False when the array is shorter than the prefix.
         */
        private fun ByteArray.startsWith(prefix: ByteArray): Boolean =
            size >= prefix.size && prefix.indices.all { this[it] == prefix[it] }

        /**
         * Little-endian: bytes 0x34, 0x12 give 0x1234.
         */
        private fun ByteArray.u16(at: Int): Int =
            (this[at].toInt() and 0xFF) or ((this[at + 1].toInt() and 0xFF) shl 8)
    }
}
