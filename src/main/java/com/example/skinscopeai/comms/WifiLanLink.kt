package com.example.skinscopeai.comms

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.util.Log
import com.example.skinscopeai.core.DeviceRole
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * [DeviceLink] over the Wi-Fi LAN, with two ways of being found:
 *
 *  1. **mDNS / NSD** — CAPTURE advertises `_skinscope._tcp.` on a [ServerSocket];
 *     CONSOLE discovers it and dials the resolved address.
 *  2. **Subnet sweep** — CONSOLE also TCP-connects to every host on its own
 *     subnet at the fixed [FIXED_PORT]. This is the path for networks where mDNS
 *     multicast is filtered.
 *
 * Whichever path connects first wins; [connecting] guards against the two racing
 * and handing us two sockets.
 *
 * The link is bound to one peer at a time.
 */
class WifiLanLink(
    context: Context,
    private val scope: CoroutineScope,
) : DeviceLink {

    private val appContext = context.applicationContext
    private val nsd = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager?
    private val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?

    private val _state = MutableStateFlow(LinkState.IDLE)
    override val state: StateFlow<LinkState> = _state.asStateFlow()

    // Extra buffer so emitters rarely suspend on a slow collector.
    private val _incoming = MutableSharedFlow<LinkMessage>(extraBufferCapacity = 64)
    override val incoming: Flow<LinkMessage> = _incoming.asSharedFlow()

    private val outbox = Channel<LinkMessage>(Channel.BUFFERED)

    private var multicastLock: WifiManager.MulticastLock? = null
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var serverSocket: ServerSocket? = null
    private var socket: Socket? = null
    private var socketJob: Job? = null
    private var sweepJob: Job? = null

    private var role: DeviceRole = DeviceRole.UNSET
    @Volatile private var connecting = false
    @Volatile private var resolving = false

    override suspend fun start(role: DeviceRole) {
        val mgr = nsd ?: run {
            _state.value = LinkState.ERROR
            return
        }
        this.role = role

        // mDNS multicast is dropped by many Wi-Fi drivers unless a lock is held.
        // Acquire it for the whole session and release in stop().
        multicastLock = wifi?.createMulticastLock("skinscope-mdns")?.apply {
            setReferenceCounted(false)
            runCatching { acquire() }
        }

        _state.value = LinkState.DISCOVERING
        when (role) {
            DeviceRole.CAPTURE -> startServerAndAdvertise(mgr)
            else -> {
                startDiscovery(mgr)
                startSubnetSweep()
            }
        }
    }

    override suspend fun send(message: LinkMessage) {
        if (_state.value != LinkState.CONNECTED) return
        outbox.send(message)
    }

    override suspend fun stop() {
        discoveryListener?.let { runCatching { nsd?.stopServiceDiscovery(it) } }
        discoveryListener = null
        registrationListener?.let { runCatching { nsd?.unregisterService(it) } }
        registrationListener = null
        runCatching { multicastLock?.release() }
        multicastLock = null
        sweepJob?.cancel(); sweepJob = null
        socketJob?.cancel(); socketJob = null
        runCatching { socket?.close() }; socket = null
        runCatching { serverSocket?.close() }; serverSocket = null
        connecting = false
        resolving = false
        role = DeviceRole.UNSET
        _state.value = LinkState.IDLE
    }

    // ── CAPTURE: listen + advertise ────────────────────────────────────────

    private fun startServerAndAdvertise(mgr: NsdManager) {
        socketJob = scope.launch(Dispatchers.IO) {
            // Bind the fixed port so the CONSOLE subnet sweep can find us.
            val server = runCatching { ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(FIXED_PORT)) } }
                .getOrElse {
                    _state.value = LinkState.ERROR
                    return@launch
                }
            serverSocket = server
            val localPort = server.localPort
            Log.d(TAG, "server listening on $localPort; advertising $SERVICE_TYPE")
            registerService(mgr, localPort)

            runCatching {
                while (isActive && !server.isClosed) {
                    val client = server.accept()
                    Log.d(TAG, "client connected: ${client.inetAddress?.hostAddress}")
                    adoptSocket(client)
                }
            }
            Log.d(TAG, "server loop ended: ${_state.value}")
        }
    }

    private fun registerService(mgr: NsdManager, port: Int) {
        val info = NsdServiceInfo().apply {
            serviceName = SERVICE_NAME
            serviceType = SERVICE_TYPE
            this.port = port
        }
        registrationListener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                Log.d(TAG, "service registered: ${info.serviceName}")
            }
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "registration failed: $errorCode")
            }
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
        }
        mgr.registerService(info, NsdManager.PROTOCOL_DNS_SD, registrationListener!!)
    }

    // ── CONSOLE: discover + resolve + dial ─────────────────────────────────

    private fun startDiscovery(mgr: NsdManager) {
        discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                Log.d(TAG, "discovery started")
            }
            override fun onServiceFound(info: NsdServiceInfo) {
                if (info.serviceType?.trimEnd('.') != SERVICE_TYPE.trimEnd('.')) return
                Log.d(TAG, "service found: ${info.serviceName}")
                resolve(mgr, info)
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                Log.d(TAG, "service lost: ${info.serviceName}")
            }
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "start discovery failed: $errorCode")
                _state.value = LinkState.ERROR
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        mgr.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener!!)
    }

    private fun resolve(mgr: NsdManager, info: NsdServiceInfo) {
        // Avoid re-resolving on every re-broadcast and racing a live connection.
        if (resolving || connecting || _state.value == LinkState.CONNECTED) return
        resolving = true
        mgr.resolveService(info, object : NsdManager.ResolveListener {
            override fun onServiceResolved(resolved: NsdServiceInfo) {
                resolving = false
                val host = resolved.host ?: return
                Log.d(TAG, "resolved ${resolved.serviceName} -> ${host.hostAddress}:${resolved.port}")
                dial(host.hostAddress ?: return, resolved.port)
            }
            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "resolve failed: $errorCode")
                resolving = false
            }
        })
    }

    /** TCP-connect to [host]:[port] (retrying) and adopt the socket. */
    private fun dial(host: String, port: Int) {
        if (connecting || _state.value == LinkState.CONNECTED) return
        scope.launch(Dispatchers.IO) {
            repeat(CONNECT_RETRIES) { attempt ->
                // A stopped link (role UNSET) dials no more.
                if (connecting || _state.value == LinkState.CONNECTED || role == DeviceRole.UNSET) return@launch
                val sock = runCatching { Socket().apply { connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS) } }.getOrNull()
                if (sock != null) {
                    adoptSocket(sock)
                    return@launch
                }
                if (attempt == CONNECT_RETRIES - 1) Log.w(TAG, "could not reach $host (sweep may still find it)")
                delay(CONNECT_RETRY_DELAY_MS)
            }
        }
    }

    /**
     * Sweeps this device's subnet for a CAPTURE host listening on [FIXED_PORT]. Runs
     * concurrently alongside NSD discovery; whichever connects first wins via
     * [connecting]. Derives the subnet from this phone's own IPv4 address rather
     * than hard-coding one.
     */
    private fun startSubnetSweep() {
        if (sweepJob?.isActive == true) return
        sweepJob = scope.launch(Dispatchers.IO) {
            val hosts = localSubnetHosts() ?: run {
                Log.w(TAG, "subnet sweep skipped: no local IPv4 address")
                return@launch
            }
            Log.d(TAG, "subnet sweep: ${hosts.size} hosts on port $FIXED_PORT")
            val sem = Semaphore(SWEEP_CONCURRENCY)
            for (host in hosts) {
                if (connecting || _state.value == LinkState.CONNECTED) break
                launch {
                    sem.withPermit {
                        if (connecting || _state.value == LinkState.CONNECTED) return@withPermit
                        val sock = runCatching {
                            Socket().apply { connect(InetSocketAddress(host, FIXED_PORT), SWEEP_TIMEOUT_MS) }
                        }.getOrNull()
                        if (sock != null) {
                            Log.d(TAG, "sweep hit $host:$FIXED_PORT")
                            adoptSocket(sock)
                        }
                    }
                }
            }
            Log.d(TAG, "subnet sweep finished (connecting=$connecting state=${_state.value})")
        }
    }

    /** The hosts (excluding self and network/broadcast) on the device's IPv4 subnet,
     *  preferring a Wi-Fi (`wlan*`) interface, via the NetworkInterface enumeration,
     *  or taken from the [LAN_ADDRESS_PROPERTY] setting ("a.b.c.d/prefix") when it is set. */
    private fun localSubnetHosts(): List<String>? {
        var self: Int? = null
        var prefix = 24
        val configured = System.getProperty(LAN_ADDRESS_PROPERTY)
        if (configured != null) runCatching {
            val parts = configured.split('/')
            self = ipToInt(InetAddress.getByName(parts[0]))
            if (parts.size > 1) prefix = parts[1].toInt()
        } else runCatching {
            outer@ for (ni in NetworkInterface.getNetworkInterfaces()) {
                if (!ni.isUp || ni.isLoopback) continue
                for (ia in ni.interfaceAddresses) {
                    val a = ia.address
                    if (a is Inet4Address && !a.isLoopbackAddress && !a.isLinkLocalAddress) {
                        self = ipToInt(a)
                        prefix = ia.networkPrefixLength.toInt()
                        // Prefer the wireless interface if several are present.
                        if (ni.name.startsWith("wlan")) break@outer
                    }
                }
            }
        }
        val s = self ?: return null
        val p = prefix.coerceIn(23, 30) // only sweep sane prefixes; cap the host count
        val mask = -1 shl (32 - p)
        val network = s and mask
        val broadcast = network or mask.inv()
        return (network + 1 until broadcast)
            .map { intToIp(it) }
            .filter { it != intToIp(s) }
    }

    private fun ipToInt(a: InetAddress): Int {
        var result = 0
        for (b in a.address) result = (result shl 8) or (b.toInt() and 0xFF)
        return result
    }

    private fun intToIp(v: Int) = "${(v shr 24) and 0xFF}.${(v shr 16) and 0xFF}." +
        "${(v shr 8) and 0xFF}.${v and 0xFF}"

    /** Adopts whichever path connected first; idempotent under the [connecting] flag. */
    private fun adoptSocket(sock: Socket) {
        // Claim exclusively under the lock so two paths can't both win — a
        // check-then-close race would orphan one peer and drop messages.
        synchronized(this) {
            // A socket that a dial or sweep connects after stop() is not adopted.
            if (connecting || _state.value == LinkState.CONNECTED || role == DeviceRole.UNSET) {
                runCatching { sock.close() }
                return
            }
            connecting = true
            _state.value = LinkState.CONNECTING
            // Stop discovery once we have a peer.
            discoveryListener?.let { runCatching { nsd?.stopServiceDiscovery(it) } }
            discoveryListener = null
            sweepJob?.cancel(); sweepJob = null
        }

        socketJob = scope.launch(Dispatchers.IO) {
            val ok = runCatching { handleSocket(sock) }.getOrDefault(false)
            if (!ok) {
                // Handshake (or connect) failed — release the slot so another path
                // (or a retry) can try. Don't drop a link that's already CONNECTED.
                connecting = false
                if (_state.value != LinkState.CONNECTED && isActive) {
                    _state.value = LinkState.DISCOVERING
                    // The console's discovery and sweep were stopped for this socket: they start
                    // again after a pause, so a host that refuses the handshake isn't redialled in a
                    // tight loop.
                    if (role != DeviceRole.CAPTURE) {
                        delay(CONNECT_RETRY_DELAY_MS)
                        if (!connecting && _state.value == LinkState.DISCOVERING) {
                            nsd?.let { startDiscovery(it) }
                            startSubnetSweep()
                        }
                    }
                }
            }
            Log.d(TAG, "socket loop ended: ${_state.value}")
        }
    }

    // ── Shared connection management ────────────────────────────────────────

    /** @return true only if a full link was established (handshake OK) and W/R loops ran. */
    private suspend fun handleSocket(sock: Socket): Boolean = withContext(Dispatchers.IO) {
        sock.tcpNoDelay = true
        socket = sock
        val input = DataInputStream(sock.getInputStream().buffered())
        val output = DataOutputStream(sock.getOutputStream().buffered())

        // Bound the handshake; a wrong app on the port (or a half-open socket)
        // would otherwise block forever.
        sock.soTimeout = HANDSHAKE_TIMEOUT_MS
        if (!performHandshake(input, output)) {
            runCatching { sock.close() }
            socket = null
            return@withContext false
        }
        sock.soTimeout = 0 // blocking reads for the live session

        _state.value = LinkState.CONNECTED
        // Signal the app that a peer arrived.
        _incoming.emit(LinkMessage.Hello(role.peer))

        val writer = launch {
            runCatching {
                for (msg in outbox) LinkFraming.write(output, LinkCodec.encode(msg))
            }
        }
        // Reader runs inline; returns on EOF/error to end the connection cleanly.
        try {
            while (isActive) {
                val payload = LinkFraming.read(input) ?: break
                val msg = runCatching { LinkCodec.decode(payload) }.getOrNull() ?: continue
                _incoming.emit(msg)
            }
        } finally {
            writer.cancel()
            runCatching { sock.close() }
            socket = null
            connecting = false
            if (_state.value == LinkState.CONNECTED) _state.value = LinkState.IDLE
        }
        true
    }

    /**
     * Each side sends its own Handshake and validates the peer's. Writing first is
     * safe: both ends send unconditionally, so neither blocks waiting on the other.
     * @return true when the peer speaks the same protocol version.
     */
    private fun performHandshake(input: DataInputStream, output: DataOutputStream): Boolean =
        runCatching {
            LinkFraming.write(output, LinkCodec.encode(LinkMessage.Handshake(PROTOCOL_MAGIC, PROTOCOL_VERSION)))
            val payload = LinkFraming.read(input) ?: return@runCatching false
            val peer = LinkCodec.decode(payload)
            peer is LinkMessage.Handshake && peer.protocol == PROTOCOL_MAGIC && peer.version == PROTOCOL_VERSION
        }.getOrDefault(false)

    companion object {
        const val TAG = "WifiLanLink"

        const val PROTOCOL_MAGIC = "com.example.skinscopeai.link"
        const val PROTOCOL_VERSION = 1

        const val SERVICE_NAME = "SkinScope"
        const val SERVICE_TYPE = "_skinscope._tcp."

        /** Setting: this phone's own IPv4 address and prefix for the subnet sweep; unset = read from the interfaces. */
        const val LAN_ADDRESS_PROPERTY = "skinscope.lan.address"

        // Fixed port so the CONSOLE subnet sweep can find CAPTURE without mDNS.
        const val FIXED_PORT = 47820
        const val CONNECT_RETRIES = 8
        const val CONNECT_RETRY_DELAY_MS = 600L
        const val CONNECT_TIMEOUT_MS = 3_000
        const val HANDSHAKE_TIMEOUT_MS = 2_000
        // Subnet sweep: concurrent connects, each bounded by a short timeout.
        const val SWEEP_CONCURRENCY = 64
        const val SWEEP_TIMEOUT_MS = 400
    }
}
