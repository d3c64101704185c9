package com.pelroto.vpn

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.pelroto.vpn.account.DeviceIdProvider
import com.pelroto.vpn.account.PendingPaymentStore
import com.pelroto.vpn.host.StubBackend
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainActivityJobsTest : AppTest() {

    @Test
    fun launchCreatesTheAccountOnceAndReusesIt() {
        val before = backend.accounts.size
        val first = launch()
        val id = accountId()
        settle { first.text(R.id.tvPremiumStatus) == "Premium inactive. Start your one-time 48-hour trial." }
        launch()
        assertEquals(before + 1, backend.accounts.size)
        assertEquals(id, accountId())
    }

    @Test
    fun serverListKeepsUsableServersRefreshesAndNeedsAValidSignature() {
        val activity = launch()
        assertEquals("⭐ Poland", activity.text(R.id.tvCurrentServer))
        activity.tap(R.id.tvServerList)
        val rows = pickerRows()
        assertEquals(listOf("⭐ Best Location", "🇺🇸  United States", "🇵🇱  Poland", "Germany"),
            (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() })

        withServerList({ put("best_server_id", "us-1") }) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
            settle { activity.text(R.id.tvCurrentServer) == "⭐ United States" }
        }

        val secret = backend.hmacSecret
        backend.hmacSecret = "not the app's secret"
        try {
            assertEquals("Unable to refresh servers", launch().text(R.id.tvCurrentServer))
        } finally {
            backend.hmacSecret = secret
        }
    }

    @Test
    fun pickedServerIsShownAndRestoredAfterAReload() {
        val activity = launch()
        activity.tap(R.id.tvServerList)
        pickerRows().getChildAt(3).performClick()
        assertEquals("Germany", activity.text(R.id.tvCurrentServer))
        assertEquals("Germany", launch().text(R.id.tvCurrentServer))
    }

    @Test
    fun refreshPremiumShowsTheServersAnswerWithExpiryInForce() {
        val activity = launch()
        val account = backend.accounts.getValue(accountId())
        account.trialEndsAt = System.currentTimeMillis() / 1000 + 3600
        activity.tap(R.id.btnRefreshPremium)
        settle { activity.text(R.id.tvPremiumStatus).startsWith("Premium active until") }

        account.trialEndsAt = System.currentTimeMillis() / 1000 - 1
        activity.tap(R.id.btnRefreshPremium)
        settle { activity.text(R.id.tvPremiumStatus) == "Premium inactive. Start your one-time 48-hour trial." }
    }

    @Test
    fun trialActivatesOnceThenIsAConflict() {
        val activity = launch()
        activity.activateTrial()
        assertFalse(activity.findViewById<View>(R.id.btnTrial).isEnabled)
        activity.tap(R.id.btnTrial)
        settle { activity.text(R.id.tvPremiumStatus) == "Your one-time trial has already been used." }
    }

    @Test
    fun buySavesThePendingPaymentAndOpensTheTestCheckout() {
        val activity = launch()
        activity.tap(R.id.btnBuy)
        settle { activity.text(R.id.tvPremiumStatus).startsWith("Paydex test checkout.") }
        val pending = PendingPaymentStore(app).load()!!
        val order = backend.orders.getValue(pending.orderId)
        assertEquals(order.recoveryToken, pending.recoveryToken)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("${backend.baseUrl}/test-checkout/${order.id}", opened.dataString)
        assertFalse(activity.findViewById<View>(R.id.btnBuy).isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnRecoverPayment).visibility)
    }

    @Test
    fun recoveryNeverGrantsPremiumForATestPaymentButDoesForAPaidProductionOne() {
        val activity = launch()
        activity.tap(R.id.btnBuy)
        settle { PendingPaymentStore(app).load() != null }
        activity.tap(R.id.btnRecoverPayment)
        settle {
            activity.text(R.id.tvPremiumStatus) ==
                "Test payment status: pending. Test purchases cannot activate production Premium."
        }

        // Only test code marks an order paid: a production order, paid now.
        val order = StubBackend.Order("prod-order", accountId(), "prod-token", isTest = false)
        order.status = "paid"
        order.paidAt = System.currentTimeMillis() / 1000
        backend.orders[order.id] = order
        val store = PendingPaymentStore(app)
        assertTrue(store.clear() && store.save(PendingPaymentStore.Pending(order.id, order.recoveryToken)))
        activity.tap(R.id.btnRecoverPayment)
        settle { activity.text(R.id.tvPremiumStatus).startsWith("Premium active until") }
        assertNull(store.load())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnRecoverPayment).visibility)
        backend.orders.remove(order.id)
    }

    @Test
    fun deviceIdIsStablePerInstall() {
        val id = DeviceIdProvider.getOrCreate(app)
        assertNotNull(id)
        assertEquals(id, DeviceIdProvider.getOrCreate(app))
    }

    private fun pickerRows() = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.serverRowsContainer)
}
