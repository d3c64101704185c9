/*
 * Main screen of the VPN app: it fetches a signed list of live servers, lets the user pick one
 * server or "Best Location", and allows a connection only after a fresh Premium check. A connect
 * tap calls refreshPremiumStatus, which runs the check on a worker thread. An active result goes
 * to beginVpnPermissionFlow, then to system VPN consent if needed, and finally to startVpn.
 * Network work runs on plain threads, and every result is applied through runOnUiThread, so the
 * activity's fields are changed on the main thread. One main-looper Handler drives the 60-second
 * server refresh and the 5-second payment-recovery retry; onResume starts them and onPause and
 * onDestroy remove them. VPN state changes arrive as in-app broadcasts and update the status UI.
 */
package com.pelroto.vpn

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pelroto.vpn.account.AccountController
import com.pelroto.vpn.account.AccountCredentials
import com.pelroto.vpn.account.ApiResult
import com.pelroto.vpn.account.FailureKind
import com.pelroto.vpn.account.PaymentStatus
import com.pelroto.vpn.account.PendingPaymentStore
import com.pelroto.vpn.account.PremiumRefreshGate
import com.pelroto.vpn.account.PremiumRepository
import com.pelroto.vpn.account.isPremiumCurrentlyActive
import com.pelroto.vpn.account.paymentCanGrantProductionPremium
import com.pelroto.vpn.account.paymentCanProceedToTestEntitlementCheck
import com.pelroto.vpn.net.HttpClients

import java.text.DateFormat
import java.util.Date

import okhttp3.Request

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * The path in this URL must stay identical to the path string signed in
         * loadServersFromRemote, because the signature is computed from that literal and not from
         * the URL.
         */
        private const val SERVERS_URL = "https://api.vpn-backend.example/api/servers/live"
    }

    private lateinit var tvStatus: TextView
    private lateinit var chronometer: Chronometer
    private lateinit var btnConnect: Button

    private lateinit var tvCurrentServer: TextView
    private lateinit var tvServerList: TextView
    private lateinit var tvPremiumStatus: TextView
    private lateinit var btnTrial: Button
    private lateinit var btnBuy: Button
    private lateinit var btnRecoverPayment: Button

    /**
     * getPreferences gives a private preferences file for this activity. The two keys below keep
     * the best-location choice and the selected server id across launches.
     */
    private val prefs by lazy { getPreferences(MODE_PRIVATE) }
    private val PREF_USE_BEST_LOCATION = "use_best_location"
    private val PREF_SELECTED_SERVER_ID = "selected_server_id"
    private val premiumRepository = PremiumRepository()
    private val pendingPaymentStore by lazy { PendingPaymentStore(applicationContext) }
    /**
     * Each Premium check must take a token from this gate. When it returns null, the new request
     * is merged into the queuedStatus fields and is started later with the token that complete
     * hands back.
     */
    private val premiumRefreshGate = PremiumRefreshGate()
    /**
     * Stops updatePendingPaymentButton from enabling Buy while a checkout request is still
     * running.
     */
    private var checkoutCreationInProgress = false
    /**
     * Holds the last Premium result. Any failed check or unavailable account sets it to false.
     */
    private var premiumActive = false
    private var paymentRecoveryInProgress = false
    private var pendingRecoveryAttempts = 0
    /**
     * The cap counts manual and scheduled recovery attempts together. After a reset to 0 the first
     * run makes it 1, and 5-second retries raise it to 2 and then 3. After that
     * scheduleRecoveryRetry posts nothing more and recoverPendingPayment returns early.
     */
    private val maxRecoveryAttempts = 3

    /**
     * Time of the last accepted connect tap, in elapsedRealtime milliseconds, used for the
     * 1-second debounce.
     */
    private var lastClickTime = 0L
    /**
     * Request code for the system VPN consent screen; onActivityResult checks it.
     */
    private val VPN_REQUEST_CODE = 100
    /**
     * Holds only enabled, online servers with a non-blank vless URI. Each successful refresh
     * replaces the whole list on the UI thread.
     */
    private var servers: List<VpnServer> = emptyList()

    /**
     * The id comes from the server response and may match no listed server. startVpn and the label
     * code fall back when it does.
     */
    private var bestServerId: String? = null
    /**
     * Has meaning only while useBestLocation is false. It is an index into the current servers
     * list and is restored by server id after each refresh.
     */
    private var selectedServerIndex = 0
    private var useBestLocation = true

    /**
     * Runs on the main looper, so both posted runnables run on the UI thread and can touch views
     * directly.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())
    private val refreshRunnable = object : Runnable {
        override fun run() {
            loadServersFromRemote()
            // The runnable posts itself again after every run, so it loads every 60 s until
            // onPause or onDestroy removes it.
            refreshHandler.postDelayed(this, 60_000)
        }
    }

    /**
     * Scheduled retries pass resetAttempts=false, so they count toward maxRecoveryAttempts.
     */
    private val paymentRecoveryRunnable = Runnable { recoverPendingPayment(false) }

    /**
     * Collects connect intent from requests that arrived while a check was running. It is OR-ed,
     * so a queued connect request is never downgraded by a later plain refresh.
     */
    private var queuedStatusForConnection = false

    /**
     * The last non-null credentials passed while a check was running. If it is null, the queued
     * check loads credentials itself.
     */
    private var queuedStatusCredentials: AccountCredentials? = null

    /**
     * A disconnected state that carries an error extra shows that error both in the Premium status
     * line and in a long toast.
     */
    private val vpnStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == ACTION_VPN_STATE_CHANGED) {
                if (intent.getBooleanExtra(EXTRA_VPN_CONNECTED, false)) {
                    setUiConnected()
                } else {
                    setUiDisconnected()
                    intent.getStringExtra(EXTRA_VPN_ERROR)?.let { error ->
                        tvPremiumStatus.text = error
                        Toast.makeText(this@MainActivity, error, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Says whether the running check was started by a connect tap. If that check is not current
     * when it completes, its result is dropped, so refreshPremiumStatus copies this flag into the
     * queued request to keep the connect intent.
     */
    private var currentStatusCheckForConnection = false

    // --- Data class for server entries ---
    data class VpnServer(
        val name: String,
        val country: String,
        val vlessUri: String,
        val id: String,
        val enabled: Int,
        val status: String,
        val cpu: Double,
        val ram: Double,
        val users: Int,
        val traffic: Double,
        val lastSeen: String
    )

    // --- Lifecycle ---
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MainActivity", "onCreate, thread=${Thread.currentThread().name}")
        setContentView(R.layout.activity_main)

        /**
         * RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from inside this app.
         */
        ContextCompat.registerReceiver(
            this,
            vpnStateReceiver,
            IntentFilter(ACTION_VPN_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Load "Best Location" preference from SharedPreferences
        useBestLocation = prefs.getBoolean(PREF_USE_BEST_LOCATION, true)

        // --- Find Views ---
        tvStatus = findViewById(R.id.tvStatus)
        chronometer = findViewById(R.id.chronometer)
        btnConnect = findViewById(R.id.btnConnect)

        tvCurrentServer = findViewById(R.id.tvCurrentServer)
        tvServerList = findViewById(R.id.tvServerList)

        tvPremiumStatus = findViewById(R.id.tvPremiumStatus)
        btnTrial = findViewById(R.id.btnTrial)
        btnBuy = findViewById(R.id.btnBuy)
        btnRecoverPayment = findViewById(R.id.btnRecoverPayment)

        /**
         * A placeholder until the first fetch finishes or fails.
         */
        tvCurrentServer.text = "Loading servers..."

        // --- Initial Load ---
        loadServersFromRemote() // Fetch immediately on create

        // --- Listeners ---
        tvServerList.setOnClickListener { showServerPicker() }

        btnConnect.setOnClickListener {
            onConnectButtonClicked()
        }

        findViewById<Button>(R.id.btnRefreshPremium).setOnClickListener { refreshPremiumStatus() }
        btnTrial.setOnClickListener { activateTrial() }
        btnBuy.setOnClickListener { createCheckout() }
        /**
         * A manual tap resets the attempt counter, so it still works after the automatic retries
         * have reached the cap.
         */
        btnRecoverPayment.setOnClickListener { recoverPendingPayment(resetAttempts = true) }
        /**
         * This call has to come after the buttons are bound, because updatePendingPaymentButton
         * does nothing while btnRecoverPayment is uninitialized.
         */
        updatePendingPaymentButton()

        /**
         * The receiver only reacts to broadcasts, so the first UI state is read from the service's
         * running flag.
         */
        if (MyVpnService.isRunning) setUiConnected() else setUiDisconnected()
        /**
         * Credentials are loaded on a worker thread. The check starts only if the activity is
         * still alive, and any overlap with the check from onResume goes through
         * premiumRefreshGate.
         */
        Thread {
            val credentials = loadCredentials()
            runOnUiThread {
                if (!isFinishing && !isDestroyed && credentials != null) {
                    refreshPremiumStatus(credentials = credentials)
                }
            }
        }.start()
        Log.d("MainActivity", "onCreate exit")
    }

    override fun onResume() {
        super.onResume()
        Log.d("MainActivity", "onResume, thread=${Thread.currentThread().name}")

        // post runs the loader right away; the loader then posts itself again every 60 s while the
        // activity is resumed.
        refreshHandler.post(refreshRunnable)
        refreshPremiumStatus()
        // Every resume gives a saved pending payment a new set of recovery attempts.
        recoverPendingPayment(resetAttempts = true)
        Log.d("MainActivity", "onResume exit")
    }

    override fun onPause() {
        super.onPause()
        Log.d("MainActivity", "onPause, thread=${Thread.currentThread().name}")

        refreshHandler.removeCallbacks(refreshRunnable)
        // Both loops stop while the activity is not in the foreground, so scheduled payment
        // retries do not keep running in the background.
        refreshHandler.removeCallbacks(paymentRecoveryRunnable)
        Log.d("MainActivity", "onPause exit")
    }

    override fun onStop() {
        super.onStop()
        Log.d("MainActivity", "onStop, thread=${Thread.currentThread().name}")
    }

    override fun onDestroy() {
        Log.d("MainActivity", "onDestroy, thread=${Thread.currentThread().name}")
        // Worker threads already started still finish, but their UI callbacks return early once
        // isDestroyed or isFinishing is true.
        premiumRefreshGate.cancel()
        refreshHandler.removeCallbacks(paymentRecoveryRunnable)
        refreshHandler.removeCallbacks(refreshRunnable)
        // This pairs with the registration in onCreate.
        unregisterReceiver(vpnStateReceiver)
        super.onDestroy()
        Log.d("MainActivity", "onDestroy exit")
    }

    // --- Network Fetch ---
    private fun loadServersFromRemote() {
        // Runs off the main thread; servers, selection state and views are written only inside
        // runOnUiThread.
        Thread {
            try {
                Log.d("MainActivity", "Downloading servers from $SERVERS_URL")
                // Signs method, path and an empty body (a GET has no payload); the returned header
                // pairs are added to the request.
                val signed = HmacSigner.sign("GET", "/api/servers/live", ByteArray(0), SecretProvider.getHmacSecret())
                val requestBuilder = Request.Builder()
                    .url(SERVERS_URL)
                    .get()
                signed.forEach { (k, v) -> requestBuilder.addHeader(k, v) }
                val request = requestBuilder.build()
                val response = HttpClients.pinned.newCall(request).execute()
                // A non-success status is thrown into the catch below, so the previous server list
                // stays and only the label changes.
                if (!response.isSuccessful) {
                    response.close()
                    throw Exception("HTTP ${response.code}")
                }
                val responseText = response.body?.string() ?: throw Exception("Empty response body")
                Log.d("MainActivity", "Received server list response (${responseText.length} characters)")
                val json = JSONObject(responseText)
                val fetchedBestServerId = json.optString("best_server_id", null)

                val arr = json.getJSONArray("servers")
                val list = mutableListOf<VpnServer>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val enabled = obj.optInt("enabled", 0)
                    val status = obj.optString("status", "unknown")
                    // Example: enabled=1 with status "ONLINE" is kept, because the match ignores
                    // case. enabled=0 or status "offline" is dropped, and so is an entry whose
                    // vless URI is blank. Any other missing field falls back to its default.
                    if (enabled == 1 && status.equals("online", ignoreCase = true)) {
                        val vless = obj.optString("vless")
                        if (vless.isNotBlank()) {
                            val name = obj.optString("name", "Unknown")
                            val country = obj.optString("country", "Unknown")
                            val id = obj.optString("id", "")
                            val cpu = obj.optDouble("cpu", 0.0)
                            val ram = obj.optDouble("ram", 0.0)
                            val users = obj.optInt("users", 0)
                            val traffic = obj.optDouble("traffic", 0.0)
                            val lastSeen = obj.optString("last_seen", "")
                            list.add(VpnServer(name, country, vless, id, enabled, status, cpu, ram, users, traffic, lastSeen))
                        }
                    }
                }
                Log.d("MainActivity", "Loaded ${list.size} online servers from VPS")
                runOnUiThread {
                    // The index is reset because list positions can shift between refreshes. A
                    // saved manual choice is then found again by its id.
                    servers = list
                    selectedServerIndex = 0
                    bestServerId = fetchedBestServerId

                    // Restore user's prior selection if not "Best Location"
                    if (!useBestLocation) {
                        val savedId = prefs.getString(PREF_SELECTED_SERVER_ID, null)
                        val idx = if (savedId != null) servers.indexOfFirst { it.id == savedId } else -1
                        if (idx != -1) {
                            selectedServerIndex = idx
                        } else {
                            useBestLocation = true
                            prefs.edit().putBoolean(PREF_USE_BEST_LOCATION, true).remove(PREF_SELECTED_SERVER_ID).apply()
                        }
                    } else {
                        // Prune stale pref if present
                        prefs.edit().remove(PREF_SELECTED_SERVER_ID).apply()
                    }

                    // With an empty list, onConnectButtonClicked ignores connect taps and
                    // showServerPicker does not open.
                    if (servers.isEmpty()) {
                        tvCurrentServer.text = "No online servers available"
                    } else {
                        updateCurrentServerLabel()
                    }
                }
            } catch (e: Exception) {
                // Network, HTTP and JSON errors all land here. The existing servers list is left
                // untouched.
                Log.e("MainActivity", "Failed to load servers", e)
                runOnUiThread {
                    tvCurrentServer.text = "Unable to refresh servers"
                }
            }
        }.start()
    }

    // --- VPN Button logic ---
    private fun onConnectButtonClicked() {
        val now = SystemClock.elapsedRealtime()
        // Example: taps at 5000 ms and 5600 ms are 600 ms apart, so the second tap is ignored.
        if (now - lastClickTime < 1000) return
        lastClickTime = now

        if (MyVpnService.isRunning) {
            // Disconnecting needs no Premium check. The UI is switched to disconnected right away
            // instead of waiting for the service broadcast.
            stopVpn()
            setUiDisconnected()
            return
        } else {
            if (servers.isNotEmpty()) {
                // A connect tap never starts the VPN directly; it always goes through a Premium
                // check first.
                refreshPremiumStatus(forConnection = true)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After consent is granted, Premium is checked again, not started straight away. On an
        // active result beginVpnPermissionFlow runs again, and because consent now exists prepare
        // returns null and startVpn runs. A cancelled consent screen does nothing.
        if (requestCode == VPN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            refreshPremiumStatus(forConnection = true)
        }
    }

    /**
     * Blocks while AccountController resolves the account, so callers use it from worker threads.
     * On failure it puts a message on the UI thread and returns null, which callers treat as
     * "account unavailable".
     */
    private fun loadCredentials(): AccountCredentials? {
        val outcome = AccountController.ensureAccount(applicationContext)

        return when (outcome) {
            is AccountController.Outcome.Ready -> outcome.credentials
            is AccountController.Outcome.Failed -> {
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        tvPremiumStatus.text = "Account unavailable. Check your connection and refresh."
                    }
                }
                null
            }
        }
    }

    private fun refreshPremiumStatus(
        credentials: AccountCredentials? = null,
        forConnection: Boolean = false,
    ) {
        val requestToken = premiumRefreshGate.request()
        if (requestToken == null) {
            queuedStatusForConnection =
                queuedStatusForConnection || currentStatusCheckForConnection || forConnection
            if (credentials != null) queuedStatusCredentials = credentials
            // The connect button stays disabled while a connect request waits in the queue, so
            // repeated taps cannot pile up.
            if (forConnection) btnConnect.isEnabled = false
            return
        }
        runPremiumStatusRequest(requestToken, credentials, forConnection)
    }

    private fun runPremiumStatusRequest(
        requestToken: Long,
        credentials: AccountCredentials?,
        forConnection: Boolean,
    ) {
        // Set before the worker starts, so a request queued meanwhile can inherit the connect
        // intent.
        currentStatusCheckForConnection = forConnection
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                tvPremiumStatus.text = "Checking Premium status…"
                if (forConnection) btnConnect.isEnabled = false
            }
        }

        Thread {
            // Uses the given credentials or loads them. Null credentials make the result null,
            // which leads to the account-unavailable branch.
            val resolvedCredentials = credentials ?: loadCredentials()
            val result = resolvedCredentials?.let { premiumRepository.premiumStatus(it) }
            runOnUiThread {
                // isCurrent is read before complete. A result that is no longer current is not
                // applied to the UI; it only hands the returned token to the queued request.
                val wasCurrent = premiumRefreshGate.isCurrent(requestToken)
                val nextToken = premiumRefreshGate.complete(requestToken)
                currentStatusCheckForConnection = false
                // If the activity is closing, the queued request is not started, even though the
                // gate has already been completed.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (!wasCurrent) {
                    nextToken?.let { startQueuedPremiumStatusRequest(it) }
                    return@runOnUiThread
                }
                // Only a current result re-enables the button. After a dropped connect check, the
                // queued request carries forConnection and re-enables it when it finishes.
                if (forConnection) btnConnect.isEnabled = true

                when (result) {
                    is ApiResult.Success -> {
                        // The entitlement is judged against the current time in epoch seconds:
                        // milliseconds divided by 1000.
                        premiumActive = result.value.isPremiumCurrentlyActive(System.currentTimeMillis() / 1000)
                        Log.i(
                            "MainActivity",
                            "Authoritative Premium check completed: active=$premiumActive, forConnection=$forConnection",
                        )
                        // A check that finds Premium inactive stops a running VPN, whether or not
                        // this check came from a connect tap.
                        if (!premiumActive && MyVpnService.isRunning) {
                            stopVpn()
                            setUiDisconnected()
                        }
                        // The end time is in seconds and is multiplied by 1000 for Date; for
                        // example, 1_700_000_000 becomes 1_700_000_000_000 ms.
                        val end = result.value.premiumEndsAtSeconds
                        tvPremiumStatus.text = if (premiumActive) {
                            end?.let {
                                "Premium active until ${DateFormat.getDateTimeInstance().format(Date(it * 1000))}"
                            } ?: "Premium active"
                        } else {
                            "Premium inactive. Start your one-time 48-hour trial."
                        }
                        // The trial button is enabled only while Premium is inactive.
                        btnTrial.isEnabled = !premiumActive
                        // Only a check started by a connect tap goes on to the consent flow or the
                        // Premium-required dialog. Other checks only update the text.
                        if (forConnection && premiumActive) {
                            beginVpnPermissionFlow()
                        } else if (forConnection) {
                            showPremiumRequired()
                        }
                    }
                    is ApiResult.Failure -> {
                        Log.w(
                            "MainActivity",
                            "Authoritative Premium check failed: ${result.kind}, forConnection=$forConnection",
                        )
                        // A failed check counts as inactive and disables the trial button until a
                        // later successful check enables it again.
                        premiumActive = false
                        tvPremiumStatus.text = result.kind.message("Premium status unavailable")
                        btnTrial.isEnabled = false
                        if (forConnection) {
                            Toast.makeText(
                                this,
                                "Could not verify Premium. VPN connection was not started.",
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                    null -> {
                        Log.w(
                            "MainActivity",
                            "Authoritative Premium check could not run: account unavailable, forConnection=$forConnection",
                        )
                        premiumActive = false
                        tvPremiumStatus.text = "Account unavailable. Sign in or recover your account."
                        if (forConnection) {
                            Toast.makeText(
                                this,
                                "Could not verify Premium. VPN connection was not started.",
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                }
                // The queued request starts only after this result has been applied, so its UI
                // changes come after these.
                nextToken?.let { startQueuedPremiumStatusRequest(it) }
            }
        }.start()
    }

    /**
     * The queue is copied and cleared before running, so requests that arrive during this run form
     * a new queue.
     */
    private fun startQueuedPremiumStatusRequest(requestToken: Long) {
        val queuedForConnection = queuedStatusForConnection
        val queuedCredentials = queuedStatusCredentials
        queuedStatusForConnection = false
        queuedStatusCredentials = null
        runPremiumStatusRequest(requestToken, queuedCredentials, queuedForConnection)
    }

    private fun beginVpnPermissionFlow() {
        // A refresh may have emptied the list since the connect tap.
        if (servers.isEmpty()) return
        // prepare returns an Intent when the user still has to grant consent, and null when this
        // app already has it. In that case the VPN starts at once.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, VPN_REQUEST_CODE)
        } else {
            startVpn()
            // The UI shows "Connecting" here; it becomes "Connected" only through the service
            // broadcast.
            setUiConnecting()
        }
    }

    private fun showPremiumRequired() {
        AlertDialog.Builder(this)
            .setTitle("Premium required")
            .setMessage("Refresh your Premium status or activate the one-time 48-hour trial to connect.")
            .setPositiveButton("OK", null)
            .show()
    }

    private fun activateTrial() {
        Thread {
            // Without credentials the thread ends silently; loadCredentials has already shown the
            // account message.
            val credentials = loadCredentials() ?: return@Thread
            val result = premiumRepository.activateTrial(credentials)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                when (result) {
                    is ApiResult.Success -> {
                        tvPremiumStatus.text = when {
                            result.value.activated -> "Trial activated. Verifying entitlement…"
                            else -> "Trial was not activated."
                        }
                        // The activated flag only chooses the text. The real entitlement comes
                        // from the Premium check that follows.
                        refreshPremiumStatus(credentials)
                    }
                    is ApiResult.Failure -> {
                        val message = when (result.kind) {
                            FailureKind.CONFLICT -> "Your one-time trial has already been used."
                            else -> result.kind.message("Trial activation failed")
                        }
                        tvPremiumStatus.text = message
                        // A CONFLICT result means the one-time trial is used up, so the button is
                        // disabled.
                        if (result.kind == FailureKind.CONFLICT) {
                            btnTrial.isEnabled = false
                        }
                    }
                }
            }
        }.start()
    }

    private fun createCheckout() {
        // Only one pending payment is allowed at a time. An existing one goes to recovery instead
        // of a new checkout.
        if (pendingPaymentStore.load() != null) {
            tvPremiumStatus.text =
                "A payment is already awaiting recovery. Check its status before creating another checkout."
            recoverPendingPayment(resetAttempts = true)
            return
        }
        // The flag keeps updatePendingPaymentButton from enabling Buy while the request is
        // running.
        checkoutCreationInProgress = true
        btnBuy.isEnabled = false
        Thread {
            val credentials = loadCredentials()
            val result = credentials?.let { premiumRepository.createCheckout(it) }
            runOnUiThread {
                checkoutCreationInProgress = false
                // Buy is enabled again before the lifecycle check. The success path disables it
                // again through updatePendingPaymentButton once details are saved.
                btnBuy.isEnabled = true
                if (isFinishing || isDestroyed) return@runOnUiThread
                when (result) {
                    is ApiResult.Success -> {
                        val checkout = result.value
                        // Only test checkouts are accepted. Any other mode is refused without
                        // opening a page.
                        if (!checkout.isTest) {
                            tvPremiumStatus.text =
                                "Checkout mode is unexpected. No payment page was opened."
                            return@runOnUiThread
                        }
                        // Recovery details are saved before the browser opens, so the order can be
                        // checked later even if the app is left. If saving fails, checkout is
                        // aborted.
                        val saved = pendingPaymentStore.save(
                            PendingPaymentStore.Pending(
                                checkout.orderId,
                                checkout.recoveryToken,
                            ),
                        )
                        if (!saved) {
                            tvPremiumStatus.text =
                                "Could not securely save payment recovery details. Checkout was not opened."
                            return@runOnUiThread
                        }
                        updatePendingPaymentButton()
                        tvPremiumStatus.text =
                            "Paydex test checkout. A test purchase cannot activate production Premium."
                        try {
                            // If no browser can open the page, the saved details still allow
                            // recovery.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(checkout.checkoutUrl)))
                        } catch (_: Exception) {
                            tvPremiumStatus.text =
                                "Test checkout is ready, but no browser could open it. Recovery details are saved."
                        }
                    }
                    is ApiResult.Failure ->
                        tvPremiumStatus.text = result.kind.message("Could not create test checkout")
                    null -> tvPremiumStatus.text = "Account unavailable. Checkout was not created."
                }
            }
        }.start()
    }

    private fun recoverPendingPayment(resetAttempts: Boolean) {
        // The counter is reset before the in-progress guard, so a manual tap during a running
        // attempt still gives later retries a fresh count.
        if (resetAttempts) pendingRecoveryAttempts = 0
        if (paymentRecoveryInProgress) return
        val pending = pendingPaymentStore.load()
        if (pending == null) {
            updatePendingPaymentButton()
            return
        }
        updatePendingPaymentButton()
        if (
            pendingRecoveryAttempts >= maxRecoveryAttempts ||
            isFinishing ||
            isDestroyed
        ) {
            return
        }
        // The attempt counts as soon as it is sent, even if its result is never applied.
        pendingRecoveryAttempts++
        paymentRecoveryInProgress = true

        Thread {
            val result = premiumRepository.paymentStatus(pending.orderId, pending.recoveryToken)
            runOnUiThread {
                paymentRecoveryInProgress = false
                if (isFinishing || isDestroyed) return@runOnUiThread
                when (result) {
                    is ApiResult.Success -> {
                        val payment = result.value
                        // A response for a different order is not trusted. The saved details are
                        // kept and the status is asked for again later.
                        if (payment.orderId != pending.orderId) {
                            tvPremiumStatus.text =
                                "Payment response did not match the saved order. Recovery details are preserved."
                            scheduleRecoveryRetry()
                            return@runOnUiThread
                        }
                        handlePaymentStatus(payment)
                    }
                    is ApiResult.Failure -> {
                        // Every failure kind keeps the saved details and schedules a retry within
                        // the cap. Only the wording differs.
                        val message = when (result.kind) {
                            FailureKind.NOT_FOUND ->
                                "Payment not found yet. Recovery details are preserved; retry later."
                            FailureKind.NETWORK ->
                                "Payment status is unavailable offline. Recovery details are preserved."
                            FailureKind.PARSE ->
                                "Payment status could not be read. Recovery details are preserved."
                            else -> "${result.kind.message("Payment status unavailable")} Recovery details are preserved."
                        }
                        tvPremiumStatus.text = message
                        scheduleRecoveryRetry()
                    }
                }
            }
        }.start()
    }

    private fun handlePaymentStatus(payment: PaymentStatus) {
        // For test payments, the helper's result decides whether the Premium check runs.
        // Production payments must pass paymentCanGrantProductionPremium.
        val mayCheckEntitlement = if (payment.isTest) {
            payment.paymentCanProceedToTestEntitlementCheck(false)
        } else {
            payment.paymentCanGrantProductionPremium()
        }

        if (!mayCheckEntitlement) {
            // A test payment that cannot proceed is reported once with no retry. A production
            // payment keeps polling within the cap.
            if (payment.isTest) {
                tvPremiumStatus.text =
                    "Test payment status: ${payment.status}. Test purchases cannot activate production Premium."
            } else {
                tvPremiumStatus.text =
                    "Payment status: ${payment.status}. Waiting for verified Premium activation."
                scheduleRecoveryRetry()
            }
            return
        }

        // Runs on the UI thread. If credentials are missing it returns with no retry scheduled.
        val credentials = loadCredentials() ?: return
        Thread {
            val entitlementResult = premiumRepository.premiumStatus(credentials)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (
                    entitlementResult is ApiResult.Success &&
                    entitlementResult.value.isPremiumCurrentlyActive(System.currentTimeMillis() / 1000)
                ) {
                    premiumActive = true
                    // The recovery details are removed only after Premium is shown as active, not
                    // when a payment is merely reported.
                    pendingPaymentStore.clear()
                    updatePendingPaymentButton()
                    // A full refresh then updates the status text and the trial button.
                    refreshPremiumStatus(credentials)
                } else {
                    tvPremiumStatus.text =
                        "Payment was reported, but Premium is not active yet. Recovery details are preserved."
                    scheduleRecoveryRetry()
                }
            }
        }.start()
    }

    private fun scheduleRecoveryRetry() {
        // At most one retry is ever queued: any earlier one is removed before posting the new one,
        // 5 seconds out.
        if (pendingRecoveryAttempts < maxRecoveryAttempts) {
            refreshHandler.removeCallbacks(paymentRecoveryRunnable)
            refreshHandler.postDelayed(paymentRecoveryRunnable, 5_000)
        }
    }

    private fun updatePendingPaymentButton() {
        // This guard lets the method be called before the views are bound.
        if (!::btnRecoverPayment.isInitialized) return
        val hasPending = pendingPaymentStore.load() != null
        btnRecoverPayment.visibility = if (hasPending) View.VISIBLE else View.GONE
        if (::btnBuy.isInitialized) {
            // Buy is enabled only when no payment is pending and no checkout request is running.
            btnBuy.isEnabled = !hasPending && !checkoutCreationInProgress
        }
    }

    /**
     * Builds the user message for a failure kind. For example, NETWORK with the prefix "Trial
     * activation failed" gives "Trial activation failed: network unavailable." The when has no
     * else, so it must list every FailureKind value to compile.
     */
    private fun FailureKind.message(prefix: String): String = when (this) {
        FailureKind.UNAUTHORIZED -> "$prefix: account credentials were rejected. Recover your account."
        FailureKind.CONFLICT -> "$prefix: this action has already been used."
        FailureKind.NOT_FOUND -> "$prefix: record not found."
        FailureKind.NETWORK -> "$prefix: network unavailable."
        FailureKind.SERVER -> "$prefix: server error. Try again later."
        FailureKind.HTTP -> "$prefix: request rejected."
        FailureKind.PARSE -> "$prefix: server response was invalid."
    }

    private fun startVpn() {
        // Pick the server to connect
        val server: VpnServer = if (useBestLocation) {
            val bestId = bestServerId
            if (bestId != null) servers.find { it.id == bestId } ?: servers.first()
            else servers.first()
        } else {
            servers[selectedServerIndex]
        }

        Log.d("MainActivity", "Requesting VPN service start for server ${server.name}")

        // Only the chosen server's vless URI goes to the service.
        val intent = Intent(this, MyVpnService::class.java).apply {
            action = ACTION_START_VPN
            putExtra("vlessUri", server.vlessUri)
        }
        startService(intent)
    }

    private fun stopVpn() {
        // Stopping uses startService with the stop action, so one service handles both starting
        // and stopping.
        val intent = Intent(this, MyVpnService::class.java).apply {
            action = ACTION_STOP_VPN
        }
        startService(intent)
    }

    // --- UI State ---
    private fun setUiConnected() {
        tvStatus.text = "Connected"
        tvStatus.setTextColor(0xFF00C853.toInt()) // green
        btnConnect.text = "DISCONNECT"
        btnConnect.backgroundTintList = ContextCompat.getColorStateList(this, android.R.color.holo_red_dark)

        val start = MyVpnService.connectionStartTime
        // The service's start time becomes the chronometer base, which counts from
        // elapsedRealtime. A value of 0 means no start time is known, so timing starts from now.
        chronometer.base = if (start == 0L) SystemClock.elapsedRealtime() else start
        chronometer.start()
    }

    private fun setUiConnecting() {
        tvStatus.text = "Connecting…"
        tvStatus.setTextColor(0xFFFFC107.toInt()) // amber
        btnConnect.text = "CONNECTING"
        // "Connecting" freezes the timer and leaves the button tint unchanged.
        chronometer.stop()
    }

    private fun setUiDisconnected() {
        tvStatus.text = "Disconnected"
        tvStatus.setTextColor(0xFFFF4C4C.toInt()) // red
        btnConnect.text = "CONNECT"
        btnConnect.backgroundTintList = ContextCompat.getColorStateList(this, android.R.color.holo_green_dark)
        chronometer.stop()
        // Resetting the base makes the stopped chronometer read zero.
        chronometer.base = SystemClock.elapsedRealtime()
    }

    // --- Server selection UI ---
    private fun updateCurrentServerLabel() {
        if (servers.isEmpty()) {
            tvCurrentServer.text = "No servers available"
            return
        }
        if (useBestLocation) {
            // In best mode the label shows the best server's country, or "Best Location" when the
            // id is missing or matches no server.
            val bestName = bestServerId?.let { id ->
                servers.find { it.id == id }?.country
            } ?: "Best Location"
            tvCurrentServer.text = "⭐ $bestName"
        } else {
            val cur = servers[selectedServerIndex]
            tvCurrentServer.text = formatServerDisplayName(cur)
        }
    }

    private fun formatServerDisplayName(server: VpnServer): String {
        // Only four countries get a flag. listOfNotNull drops a null flag, so "Poland" becomes
        // flag, two spaces, "Poland", while any other country shows only its name.
        val flag = when (server.country) {
            "United States" -> "🇺🇸"
            "United Kingdom" -> "🇬🇧"
            "Poland" -> "🇵🇱"
            "India" -> "🇮🇳"
            else -> null
        }
        return listOfNotNull(flag, server.country).joinToString("  ")
    }

    /**
     * The sheet is rebuilt on every open and highlights the current choice. Choosing any row while
     * connected stops the VPN, and reconnecting goes through the connect button and its Premium
     * check again.
     */
    private fun showServerPicker() {
        if (servers.isEmpty()) return
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_server_picker, null)
        val rowsContainer = view.findViewById<LinearLayout>(R.id.serverRowsContainer)

        // Top row: Best Location
        val bestRow = layoutInflater.inflate(R.layout.item_server_picker_row, rowsContainer, false) as TextView
        bestRow.text = "⭐ Best Location"
        if (useBestLocation) {
            bestRow.setTextColor(0xFF00C853.toInt())
            bestRow.setTypeface(bestRow.typeface, Typeface.BOLD)
        }
        bestRow.setOnClickListener {
            // Choosing Best Location also removes the saved server id, as the refresh path does.
            useBestLocation = true
            prefs.edit()
                .putBoolean(PREF_USE_BEST_LOCATION, true)
                .remove(PREF_SELECTED_SERVER_ID)
                .apply()
            updateCurrentServerLabel()
            dialog.dismiss()
            if (MyVpnService.isRunning) {
                stopVpn(); setUiDisconnected()
            }
        }
        rowsContainer.addView(bestRow)

        // Server rows
        servers.forEachIndexed { index, server ->
            val row = layoutInflater.inflate(R.layout.item_server_picker_row, rowsContainer, false) as TextView
            row.text = formatServerDisplayName(server)
            if (!useBestLocation && index == selectedServerIndex) {
                row.setTextColor(0xFF00C853.toInt())
                row.setTypeface(row.typeface, Typeface.BOLD)
            }
            row.setOnClickListener {
                useBestLocation = false
                // The index serves the current list. The saved id is what restores the choice
                // after the next refresh.
                selectedServerIndex = index
                prefs.edit()
                    .putBoolean(PREF_USE_BEST_LOCATION, false)
                    .putString(PREF_SELECTED_SERVER_ID, server.id)
                    .apply()
                updateCurrentServerLabel()
                dialog.dismiss()
                if (MyVpnService.isRunning) {
                    stopVpn(); setUiDisconnected()
                }
            }
            rowsContainer.addView(row)
        }

        dialog.setContentView(view)
        dialog.show()
    }
}
