package com.example.skinscopeai.comms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.util.Log
import com.example.skinscopeai.core.DeviceRole
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * DeviceLink over Wi-Fi Direct (P2P).
 *
 * Both roles keep discovering peers until connected. Only the CONSOLE dials
 * available peers and reconnects after a failed connect or discovery.
 * Once a group forms, the group owner runs a TCP server and the other side
 * connects to it as a client.
 */
class WifiDirectLink(
    context: Context,
    private val scope: CoroutineScope,
) : DeviceLink {

    private val appContext = context.applicationContext
    /**
     * This is null on devices without Wi-Fi P2P; start() then reports ERROR.
     */
    private val manager = appContext.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager?

    private val _state = MutableStateFlow(LinkState.IDLE)
    override val state: StateFlow<LinkState> = _state.asStateFlow()

    /**
     * With no collector, emit drops the message. With a slow collector, emit suspends once 64
     * messages are buffered.
     */
    private val _incoming = MutableSharedFlow<LinkMessage>(extraBufferCapacity = 64)
    override val incoming: Flow<LinkMessage> = _incoming.asSharedFlow()

    /**
     * The outbox lives as long as this object, so messages queued but not yet written stay in it
     * after the socket closes.
     */
    private val outbox = Channel<LinkMessage>(Channel.BUFFERED)

    private var channel: WifiP2pManager.Channel? = null
    private var receiver: BroadcastReceiver? = null
    private var discoveryJob: Job? = null
    private var socketJob: Job? = null
    private var reconnectJob: Job? = null
    private var serverSocket: ServerSocket? = null
    private var socket: Socket? = null
    private var role: DeviceRole = DeviceRole.UNSET

    /**
     * Set while a connect or reconnect is in progress; peer list updates are
     * ignored meanwhile.
     */
    private var connectRequested = false
    /**
     * Volatile because callbacks and coroutines on different threads read and write this flag.
     */
    @Volatile private var reconnectPending = false

    override suspend fun start(role: DeviceRole) {
        val mgr = manager
        if (mgr == null) { _state.value = LinkState.ERROR; return }
        this.role = role
        channel = mgr.initialize(appContext, appContext.mainLooper, null)
        registerReceiver()
        _state.value = LinkState.DISCOVERING
        discoveryJob = scope.launch {
            delay(STARTUP_DELAY_MS)
            // The loop ends for good once the state is CONNECTED.
            while (isActive && _state.value != LinkState.CONNECTED) {
                discoverPeers()
                // Repeat discovery periodically until the link is connected.
                delay(DISCOVERY_REFRESH_MS)
            }
        }
    }

    override suspend fun send(message: LinkMessage) {
        // Messages sent while not connected are silently dropped. Once connected, this suspends
        // when the outbox buffer is full.
        if (_state.value == LinkState.CONNECTED) outbox.send(message)
    }

    override suspend fun stop() {
        // unregisterReceiver throws if the receiver is not registered, so a repeated stop() stays
        // harmless.
        runCatching { receiver?.let { appContext.unregisterReceiver(it) } }
        receiver = null
        discoveryJob?.cancel(); discoveryJob = null
        socketJob?.cancel(); socketJob = null
        reconnectJob?.cancel(); reconnectJob = null
        runCatching { socket?.close() }; socket = null
        runCatching { serverSocket?.close() }; serverSocket = null
        manager?.let { m ->
            channel?.let { ch -> runCatching { m.removeGroup(ch, null) } }
        }
        channel = null
        connectRequested = false
        reconnectPending = false
        role = DeviceRole.UNSET
        _state.value = LinkState.IDLE
    }

    /** Try to discover peers. Called from the discovery loop and on P2P state events. */
    internal fun discoverPeers() {
        val mgr = manager ?: return
        val ch = channel ?: return
        mgr.discoverPeers(ch, object : WifiP2pManager.ActionListener {
            override fun onSuccess() { /* results arrive via PEERS_CHANGED */ }
            override fun onFailure(reason: Int) {
                // Side effects only — the state is left unchanged.
                Log.w(TAG, "discoverPeers failed: $reason")
                // A non-console side cannot reconnect; it only retries discovery after the same
                // cooldown.
                if (role == DeviceRole.CONSOLE) scheduleReconnect()
                else scope.launch {
                    delay(RECONNECT_COOLDOWN_MS)
                    if (_state.value != LinkState.CONNECTED) discoverPeers()
                }
            }
        })
    }

    private fun connectTo(device: WifiP2pDevice) {
        val mgr = manager ?: return
        val ch = channel ?: return
        connectRequested = true
        _state.value = LinkState.CONNECTING
        Log.d(TAG, "connecting to ${device.deviceName} (${device.primaryDeviceType})")
        val config = WifiP2pConfig().apply {
            deviceAddress = device.deviceAddress
            // The intent ranges from 0 to 15. At 0 the console asks to be the client, so the peer
            // usually becomes group owner and runs the server.
            groupOwnerIntent = 0 // prefer being the client
        }
        // Stop discovery before connecting.
        runCatching { mgr.stopPeerDiscovery(ch, null) }
        mgr.connect(ch, config, object : WifiP2pManager.ActionListener {
            override fun onSuccess() { /* CONNECTION_STATE_CHANGE handles the result */ }
            override fun onFailure(reason: Int) {
                Log.w(TAG, "connect failed: $reason")
                scheduleReconnect()
            }
        })
    }

    /**
     * Console only: after a cooldown, removes the current group and restarts
     * discovery. Only one reconnect is pending at a time.
     */
    private fun scheduleReconnect() {
        // The flag is set before the cooldown starts, so a second failure during the cooldown
        // returns here instead of queuing another teardown.
        if (role != DeviceRole.CONSOLE || reconnectPending) return
        reconnectPending = true
        connectRequested = true // ignore peer updates while we wait and tear down
        val mgr = manager ?: return
        val ch = channel ?: return
        // Tracked so that stop() cancels a pending reconnect.
        reconnectJob = scope.launch {
            delay(RECONNECT_COOLDOWN_MS)
            // The current group is removed before rediscovery so that a half-formed group cannot
            // block the next connect.
            runCatching { mgr.removeGroup(ch, null) }
            connectRequested = false
            reconnectPending = false
            if (_state.value != LinkState.CONNECTED) {
                _state.value = LinkState.DISCOVERING
                discoverPeers()
            }
        }
    }

    private fun registerReceiver() {
        val mgr = manager ?: return
        val ch = channel ?: return
        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        }
        val rcv = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                when (intent.action) {
                    WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION ->
                        mgr.requestConnectionInfo(ch) { onConnectionInfo(it) }
                    WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                        // While a connect or reconnect is pending, peer lists are not even
                        // requested, so the console cannot dial a second device.
                        if (connectRequested) return // connect in progress — leave it alone
                        mgr.requestPeers(ch) { peers ->
                            if (role == DeviceRole.CONSOLE) {
                                // Console dials the first available peer.
                                peers.deviceList.firstOrNull { it.status == WifiP2pDevice.AVAILABLE }?.let(::connectTo)
                            }
                        }
                    }
                    WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                        val enabled = intent.getIntExtra(
                            WifiP2pManager.EXTRA_WIFI_STATE, -1,
                        ) == WifiP2pManager.WIFI_P2P_STATE_ENABLED
                        if (enabled) {
                            // Wi-Fi P2P is available: restart discovery if the link is idle or failed.
                            if (_state.value == LinkState.ERROR || _state.value == LinkState.IDLE) {
                                Log.d(TAG, "Wi-Fi P2P re-enabled — restarting discovery")
                                // Both flags are cleared so the next peer list can trigger a dial
                                // again.
                                connectRequested = false
                                reconnectPending = false
                                _state.value = LinkState.DISCOVERING
                                discoverPeers()
                            }
                        } else {
                            Log.w(TAG, "Wi-Fi P2P disabled — turn Wi-Fi on")
                            _state.value = LinkState.ERROR
                        }
                    }
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED limits delivery to system and in-app broadcasts; the flag
            // exists from Android 13.
            appContext.registerReceiver(rcv, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            appContext.registerReceiver(rcv, filter)
        }
        receiver = rcv
    }

    private fun onConnectionInfo(info: WifiP2pInfo) {
        // Only one socket loop runs at a time: while it is active, repeated CONNECTION_CHANGED
        // broadcasts for the same group do not open a second socket. Broadcasts without a formed
        // group are ignored.
        if (!info.groupFormed || socketJob?.isActive == true) return
        socketJob = scope.launch(Dispatchers.IO) {
            try {
                if (info.isGroupOwner) runServer() else runClient(info.groupOwnerAddress)
            } catch (t: Throwable) {
                Log.w(TAG, "socket loop ended: ${t.message}")
                // An error raised by stop() cancelling the loop leaves stop()'s IDLE in place.
                if (isActive) _state.value = LinkState.ERROR
            } finally {
                // A link that ended while still started goes back to discovery: the console
                // reconnects after the cooldown, the other side stays discoverable.
                if (isActive) { if (role == DeviceRole.CONSOLE) scheduleReconnect() else discoverPeers() }
            }
        }
    }

    @Throws(IOException::class)
    private suspend fun runServer() {
        // accept() serves exactly one client; the server loop ends when that connection ends, and
        // the port is freed then so that the next group can listen on it again.
        val server = ServerSocket(PORT).also { serverSocket = it }
        server.use { handleSocket(it.accept()) }
    }

    private suspend fun runClient(owner: InetAddress) {
        // Worst case before ERROR: 10 attempts of up to 3,000 ms each plus 9 waits of 600 ms,
        // about 35.4 s in total.
        repeat(CONNECT_RETRIES) { attempt ->
            val s = runCatching {
                Socket().apply { connect(InetSocketAddress(owner, PORT), CONNECT_TIMEOUT_MS) }
            }.getOrNull()
            if (s != null) { handleSocket(s); return }
            if (attempt < CONNECT_RETRIES - 1) delay(CONNECT_RETRY_DELAY_MS)
        }
        _state.value = LinkState.ERROR
    }

    /** Pump frames both ways until the link drops. Bounded writes via the outbox channel. */
    private suspend fun handleSocket(sock: Socket) = withContext(Dispatchers.IO) {
        // Frames are small, so Nagle coalescing is disabled to send them without delay.
        sock.tcpNoDelay = true
        socket = sock
        val input = DataInputStream(sock.getInputStream().buffered())
        val output = DataOutputStream(sock.getOutputStream().buffered())
        // CONNECTED is set before the writer starts, so send() accepts messages from this point
        // on.
        _state.value = LinkState.CONNECTED
        _incoming.emit(LinkMessage.Hello(role.peer))

        val writer = launch {
            runCatching {
                // A write failure ends only the writer. The reader then sees the closed socket and
                // runs the cleanup in finally.
                for (msg in outbox) LinkFraming.write(output, LinkCodec.encode(msg))
            }
        }
        try {
            while (isActive) {
                // A null frame means the peer closed the stream, which ends the loop normally
                // rather than by exception.
                val frame = LinkFraming.read(input) ?: break   // null = peer closed
                // An undecodable frame is dropped and reading continues, so one bad message does
                // not take the link down.
                val msg = runCatching { LinkCodec.decode(frame) }.getOrNull() ?: continue
                _incoming.emit(msg)
            }
        } finally {
            writer.cancel()
            runCatching { sock.close() }
            socket = null
            // ERROR is kept if it was already set; only a clean drop from CONNECTED returns to
            // IDLE.
            if (_state.value == LinkState.CONNECTED) _state.value = LinkState.IDLE
        }
    }

    companion object {
        const val TAG = "WifiDirectLink"
        const val PORT = 8988
        const val CONNECT_RETRIES = 10
        const val CONNECT_RETRY_DELAY_MS = 600L
        const val CONNECT_TIMEOUT_MS = 3_000
        const val RECONNECT_COOLDOWN_MS = 4_000L
        /** Delay before the first discovery round after start. */
        const val STARTUP_DELAY_MS = 1_500L
        /** Interval between discovery rounds while not connected. */
        const val DISCOVERY_REFRESH_MS = 15_000L
    }
}
