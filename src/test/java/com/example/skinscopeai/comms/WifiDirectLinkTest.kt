package com.example.skinscopeai.comms

import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.skinscopeai.core.DeviceRole
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val link = WifiDirectLink(context, scope)
        try {
            link.start(DeviceRole.CAPTURE)
            val channel = field(link, "channel")
            shadowOf(context.getSystemService(WifiP2pManager::class.java)).setConnectionInfo(
                channel as WifiP2pManager.Channel,
                WifiP2pInfo().apply { groupFormed = true; isGroupOwner = true; groupOwnerAddress = InetAddress.getLoopbackAddress() },
            )
            repeat(2) {
                context.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
                val peer = connect()
                until(LinkState.CONNECTED, link)
                peer.close()
                until(LinkState.IDLE, link)
                // The next group forms once the ended loop has finished (on a phone, seconds later).
                while ((field(link, "socketJob") as Job).isActive) Thread.sleep(20)
            }
        } finally {
            link.stop()
            scope.cancel()
        }
    }

    private fun field(link: WifiDirectLink, name: String) =
        WifiDirectLink::class.java.getDeclaredField(name).apply { isAccessible = true }.get(link)

    private fun connect(): Socket {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            runCatching { return Socket().apply { connect(InetSocketAddress("127.0.0.1", WifiDirectLink.PORT), 1_000) } }
            Thread.sleep(50)
        }
        error("no server on ${WifiDirectLink.PORT}")
    }

    private fun until(state: LinkState, link: WifiDirectLink) {
        val deadline = System.currentTimeMillis() + 10_000
        while (link.state.value != state && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(state, link.state.value)
    }
}
