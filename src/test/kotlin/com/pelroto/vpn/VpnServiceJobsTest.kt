/*
 * Robolectric tests of connecting and tearing down the VPN tunnel from MainActivity. Each test
 * launches the activity, makes the account premium where needed, and steers the answers by editing
 * the backend's accounts and server list in place. Robolectric only records startService, so
 * AndroidHost delivers those intents, and a tunnel exists only once settle or
 * deliverStartedServices has run. Advancing the main looper's clock stands in for waiting and lets
 * the app's periodic premium checks run.
 */
package com.pelroto.vpn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.widget.Chronometer
import android.widget.LinearLayout
import com.pelroto.vpn.host.AndroidHost
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

class VpnServiceJobsTest : AppTest() {

    /**
     * Connecting without premium only shows a dialog, so the trial is activated first.
     */
    private fun connected(): MainActivity = launch().apply {
        activateTrial()
        tap(R.id.btnConnect)
        settle { text(R.id.tvStatus) == "Connected" }
    }

    /**
     * The screen, AndroidHost and the service flag must all agree. A status text that changes
     * before the service goes away is not enough.
     */
    private fun MainActivity.awaitDisconnected() =
        settle { text(R.id.tvStatus) == "Disconnected" && AndroidHost.service == null && !MyVpnService.isRunning }

    private fun passSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun connectRunsTheTunnelForTheChosenServer() {
        val activity = connected()
        assertEquals("DISCONNECT", activity.text(R.id.btnConnect))
        assertTrue(MyVpnService.isRunning)
        val outbound = JSONObject(File(app.filesDir, "config.json").readText()).getJSONArray("outbounds").getJSONObject(0)
        assertEquals("pl1.vpn-backend.example", outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address"))
        val chronometer = activity.findViewById<Chronometer>(R.id.chronometer)
        val shown = chronometer.text.toString()
        // Five seconds of looper time must change the shown time, which proves the chronometer was
        // started.
        passSeconds(5)
        assertNotEquals(shown, chronometer.text.toString())
    }

    @Test
    fun aStartRightAfterAStopKeepsTheNewTunnelUp() {
        val activity = connected()
        val servers = backend.serverList.getJSONArray("servers")
        val vless = (0 until servers.length()).map(servers::getJSONObject).first { it.getString("id") == "pl-1" }.getString("vless")
        app.startService(Intent(app, MyVpnService::class.java).setAction("com.pelroto.vpn.ACTION_STOP_VPN"))
        app.startService(Intent(app, MyVpnService::class.java).setAction("com.pelroto.vpn.ACTION_START_VPN").putExtra("vlessUri", vless))
        // Stop and start are delivered in one pass. AndroidHost keeps the service alive when its
        // stopSelf id is older than the latest start, as Android does.
        AndroidHost.deliverStartedServices(app)
        settle { activity.text(R.id.tvStatus) == "Connected" }
        AndroidHost.settle(app, 1_000)
        assertTrue(MyVpnService.isRunning)
        assertNotNull(AndroidHost.service)
    }

    @Test
    fun serversGoneWhileTheConsentScreenIsOpenStartNothing() {
        val activity = launch()
        activity.activateTrial()
        // A non-null prepare result means consent is still needed, so the tap opens the consent
        // screen instead of starting.
        ShadowVpnService.setPrepareResult(Intent())
        activity.tap(R.id.btnConnect)
        settle { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val consent = shadowOf(activity).nextStartedActivityForResult
        withServerList({
            val servers = getJSONArray("servers")
            for (i in 0 until servers.length()) servers.getJSONObject(i).put("status", "offline")
        }) {
            // Sixty seconds let the app refresh the list and notice that every server is offline.
            passSeconds(60)
            settle { activity.text(R.id.tvCurrentServer) == "No online servers available" }
            // null now means consent is granted, so the result below takes the path that would
            // start the tunnel.
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
            settle { activity.text(R.id.tvPremiumStatus).startsWith("Premium active until") }
            assertEquals("Disconnected", activity.text(R.id.tvStatus))
            // No service intent was recorded, so nothing started for a server that had gone away.
            assertNull(shadowOf(app).peekNextStartedService())
        }
    }

    @Test
    fun connectWithoutPremiumShowsPremiumRequiredAndStartsNothing() {
        val activity = launch()
        activity.tap(R.id.btnConnect)
        settle { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("Premium required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertNull(shadowOf(app).peekNextStartedService())
        assertNull(AndroidHost.service)
    }

    @Test
    fun disconnectTearsDownAndChangingServerWhileConnectedDisconnects() {
        val activity = connected()
        passSeconds(1)
        activity.tap(R.id.btnConnect)
        activity.awaitDisconnected()

        passSeconds(1)
        activity.tap(R.id.btnConnect)
        settle { activity.text(R.id.tvStatus) == "Connected" }
        activity.tap(R.id.tvServerList)
        // Picking a server from the list dialog while connected must leave the tunnel down rather
        // than reconnect.
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.serverRowsContainer).getChildAt(1).performClick()
        activity.awaitDisconnected()
    }

    @Test
    fun inactivePremiumStopsTheTunnelAtTheNextCheck() {
        val activity = connected()
        // The trial now ended a second ago, so the backend reports premium_active false at the
        // next check.
        backend.accounts.getValue(accountId()).trialEndsAt = System.currentTimeMillis() / 1000 - 1
        passSeconds(60)
        activity.awaitDisconnected()
    }

    @Test
    fun threeFailedPremiumChecksInARowStopTheTunnel() {
        val activity = connected()
        // Without the account, the backend answers premium-status with 401, so each check fails
        // instead of reporting inactive premium.
        val account = backend.accounts.remove(accountId())!!
        // Two failed checks in a row leave the tunnel up; the third one below stops it.
        for (check in 1..2) {
            passSeconds(60)
            AndroidHost.settle(app, 1_000)
            assertTrue("still up after failed check $check", MyVpnService.isRunning)
        }
        passSeconds(60)
        activity.awaitDisconnected()
        backend.accounts[account.id] = account
    }

    @Test
    fun revokeTearsTheTunnelDown() {
        val activity = connected()
        // Calls the revoke callback directly, as Android does when the user or another VPN app
        // takes the VPN away.
        AndroidHost.service!!.onRevoke()
        activity.awaitDisconnected()
    }

    @Test
    fun anInvalidServerUriFailsTheStartWithItsMessage() {
        withServerList({
            // best_server_id makes the broken entry the default. Its URI has neither user nor
            // port, so parseVlessUri gives null for it.
            put("best_server_id", "bad-1")
            getJSONArray("servers").put(JSONObject().put("id", "bad-1").put("country", "Nowhere").put("enabled", 1)
                .put("status", "online").put("vless", "vless://no-user-or-port"))
        }) {
            val activity = launch()
            activity.activateTrial()
            activity.tap(R.id.btnConnect)
            settle { activity.text(R.id.tvPremiumStatus) == "The selected server configuration is invalid." }
            activity.awaitDisconnected()
        }
    }

    @Test
    fun nativeLibraryAnswers() {
        assertTrue(NativeLib().stringFromJNI().isNotBlank())
        assertEquals(42, NativeBridge.nativeAdd(40, 2))
        val tun = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
        // A real descriptor from a temp file and an empty JSON config are enough to start the
        // tunnel, which is stopped before the descriptor closes.
        NativeBridge.startTunnel(tun.fd, "{}")
        NativeBridge.stopTunnel()
        tun.close()
    }
}
