package com.pelroto.vpn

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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class VpnServiceJobsTest : AppTest() {

    private fun connected(): MainActivity = launch().apply {
        activateTrial()
        tap(R.id.btnConnect)
        settle { text(R.id.tvStatus) == "Connected" }
    }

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
        passSeconds(5)
        assertNotEquals(shown, chronometer.text.toString())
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
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.serverRowsContainer).getChildAt(1).performClick()
        activity.awaitDisconnected()
    }

    @Test
    fun inactivePremiumStopsTheTunnelAtTheNextCheck() {
        val activity = connected()
        backend.accounts.getValue(accountId()).trialEndsAt = System.currentTimeMillis() / 1000 - 1
        passSeconds(60)
        activity.awaitDisconnected()
    }

    @Test
    fun threeFailedPremiumChecksInARowStopTheTunnel() {
        val activity = connected()
        val account = backend.accounts.remove(accountId())!!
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
        AndroidHost.service!!.onRevoke()
        activity.awaitDisconnected()
    }

    @Test
    fun anInvalidServerUriFailsTheStartWithItsMessage() {
        val original = backend.serverList
        backend.serverList = JSONObject(original.toString()).put("best_server_id", "bad-1").apply {
            getJSONArray("servers").put(JSONObject().put("id", "bad-1").put("country", "Nowhere").put("enabled", 1)
                .put("status", "online").put("vless", "vless://no-user-or-port"))
        }
        try {
            val activity = launch()
            activity.activateTrial()
            activity.tap(R.id.btnConnect)
            settle { activity.text(R.id.tvPremiumStatus) == "The selected server configuration is invalid." }
            activity.awaitDisconnected()
        } finally {
            backend.serverList = original
        }
    }

    @Test
    fun nativeLibraryAnswers() {
        assertTrue(NativeLib().stringFromJNI().isNotBlank())
        assertEquals(42, NativeBridge.nativeAdd(40, 2))
        val tun = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
        NativeBridge.startTunnel(tun.fd, "{}")
        NativeBridge.stopTunnel()
        tun.close()
    }
}
