/*
 * Runs WifiDirectLink as group owner against Robolectric's WifiP2pManager shadow, with the test
 * acting as the peer on loopback. Each round broadcasts a connection change so the link listens,
 * connects a socket, waits for CONNECTED, closes the socket and waits for IDLE. Two rounds show
 * that the link listens again after a drop once its socket loop has ended.
 */
package com.example.skinscopeai.comms

import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import androidx.test.core.app.ApplicationProvider
import com.example.skinscopeai.chat.privateField
import com.example.skinscopeai.chat.waitFor
import com.example.skinscopeai.core.DeviceRole
import java.net.InetAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The group owner's side of a Wi-Fi Direct link, with this test as the peer on loopback. Robolectric
 * doesn't shadow discoverPeers, so the NullPointerException it logs on the link's threads is expected.
 */
@RunWith(RobolectricTestRunner::class)
class WifiDirectLinkTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aDroppedLinkListensAgainWhenTheGroupForms() = runBlocking {
        // SupervisorJob keeps one failed child from cancelling the link's other work, and IO suits
        // blocking sockets.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val link = WifiDirectLink(context, scope)
        try {
            link.start(DeviceRole.CAPTURE)
            // The channel the link created is read by reflection so the shadow can report
            // connection info for it.
            val channel = privateField(link, "channel")
            shadowOf(context.getSystemService(WifiP2pManager::class.java)).setConnectionInfo(
                channel as WifiP2pManager.Channel,
                WifiP2pInfo().apply { groupFormed = true; isGroupOwner = true; groupOwnerAddress = InetAddress.getLoopbackAddress() },
            )
            repeat(2) {
                // This broadcast makes the link read the connection info and, as group owner, open
                // its server.
                context.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
                var peer: Socket? = null
                waitFor("server on ${WifiDirectLink.PORT}") {
                    // Connection is retried until the server accepts.
                    peer = runCatching { Socket("127.0.0.1", WifiDirectLink.PORT) }.getOrNull()
                    peer != null
                }
                waitFor("linked") { link.state.value == LinkState.CONNECTED }
                // Closing the peer's socket must drop the link back to IDLE.
                peer!!.close()
                waitFor("dropped") { link.state.value == LinkState.IDLE }
                // The next group forms once the ended loop has finished (on a phone, seconds later).
                waitFor("socket loop ended") { !(privateField(link, "socketJob") as Job).isActive }
            }
        } finally {
            // The link is stopped before its scope is cancelled.
            link.stop()
            scope.cancel()
        }
    }
}
