/*
 * Runs the VPN tunnel. On a start request it goes foreground and builds a TUN interface that
 * captures all IPv4 and IPv6 traffic except this app's own. A worker thread then writes an Xray
 * config from the VLESS URI, starts Xray and hands the TUN descriptor to Tun2Socks. A
 * startupGeneration counter, bumped by every start, stop, failure and revoke, lets stale worker
 * threads and posted callbacks see that they were superseded and quit. While the tunnel is up, a
 * main-looper poll checks premium status each minute and tears the tunnel down when it lapses or
 * can't be verified three times in a row.
 */
package com.pelroto.vpn

import android.app.NotificationChannel
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.app.NotificationManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.jalretia.xray.XrayBridge
import com.example.myvpnapp.Tun2Socks
import com.pelroto.vpn.account.AccountController
import com.pelroto.vpn.account.ApiResult
import com.pelroto.vpn.account.PremiumRepository
import com.pelroto.vpn.account.isPremiumCurrentlyActive
import java.io.File

/**
 * VpnService implementation that owns the Android TUN interface, Xray, and Tun2Socks.
 */
class MyVpnService : VpnService() {

    companion object {
        private const val EXTRA_VPN_URI = "vlessUri"
        private const val NOTIFICATION_ID = 1
        /**
         * Three failed checks in a row stop the tunnel; any successful check resets the count to
         * zero.
         */
        private const val MAX_CONSECUTIVE_PREMIUM_CHECK_FAILURES = 3
        /**
         * Used both for the first check after startup and for every reschedule, so the first
         * verification happens one minute after the tunnel comes up, not immediately.
         */
        private const val PREMIUM_POLL_INTERVAL_MS = 60_000L

        /**
         * Whether the VPN tunnel infrastructure has been started.
         */
        @Volatile
        var isRunning: Boolean = false
            /**
             * Only setRunning writes it, and it turns true only after Tun2Socks has started and
             * the main thread has confirmed the startup generation is still current.
             */
            private set

        /**
         * Milliseconds since boot from SystemClock.elapsedRealtime(), assigned only when
         * establishVpn succeeds; no stop path resets it, so the last value stays after teardown.
         */
        @Volatile
        var connectionStartTime: Long = 0L
    }

    /**
     * Non-null means a TUN interface is established; tearDown closes it and nulls it, and the stop
     * paths treat "not running and null" as nothing to tear down.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    private var currentVlessUri: String? = null
    private val premiumRepository = PremiumRepository()
    /**
     * Premium poll state is read and written on the main thread; network results are posted back
     * through this handler before they touch it.
     */
    private val premiumHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null while a check is scheduled but not yet run, which stops schedulePremiumCheck from
     * queuing a second one.
     */
    private var premiumPollRunnable: Runnable? = null
    private var consecutivePremiumCheckFailures = 0
    /**
     * Generation whose network check is currently running, or null, so a second check for the same
     * generation can't overlap it.
     */
    private var premiumPollInFlightGeneration: Long? = null
    @Volatile
    private var premiumPollGeneration = 0L
    @Volatile
    private var startupGeneration = 0L
    /**
     * Set by STOP_VPN and joined by the next START_VPN.
     */
    private var stopTeardownThread: Thread? = null

    /**
     * Turning off also cancels premium polling; either way the new state is broadcast.
     */
    private fun setRunning(running: Boolean) {
        isRunning = running
        if (!running) {
            cancelPremiumMonitoring()
        }
        sendVpnState(running)
    }

    private fun sendVpnState(connected: Boolean, error: String? = null) {
        // setPackage restricts delivery to receivers inside this app; the error extra is added
        // only when a message is given.
        val intent = Intent(ACTION_VPN_STATE_CHANGED)
            .setPackage(packageName)
            .putExtra(EXTRA_VPN_CONNECTED, connected)
        if (error != null) {
            intent.putExtra(EXTRA_VPN_ERROR, error)
        }
        sendBroadcast(intent)
    }

    override fun onCreate() {
        super.onCreate()

        Log.d("MyVpnService", "onCreate, thread=${Thread.currentThread().name}")

        // Channels exist only on API 26 and later; the id "vpn_channel" must match the one passed
        // to NotificationCompat.Builder in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "vpn_channel",
                "VPN Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Notification for active VPN connection"
            }

            val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            mgr.createNotificationChannel(channel)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action

        Log.d(
            "MyVpnService",
            "onStartCommand called, action=$action, isRunning=$isRunning, " +
                "thread=${Thread.currentThread().name}"
        )

        when (action) {
            ACTION_START_VPN -> {
                // A duplicate start leaves the running tunnel untouched.
                if (isRunning) {
                    Log.d("MyVpnService", "VPN already running, ignoring START_VPN")
                    return START_STICKY
                }
                // A stop's teardown still running would close this start's interface and stop it.
                stopTeardownThread?.join()

                val vlessUri = intent!!.getStringExtra(EXTRA_VPN_URI)
                // A missing or blank URI stops the service before going foreground.
                if (vlessUri.isNullOrBlank()) {
                    Log.e("MyVpnService", "No vlessUri provided in ACTION_START_VPN")
                    stopSelf()
                    return START_NOT_STICKY
                }

                currentVlessUri = vlessUri
                // Bumping here invalidates any earlier startup worker; the captured copy
                // identifies this start in later checks.
                startupGeneration += 1L
                val generation = startupGeneration

                val notification = NotificationCompat.Builder(this, "vpn_channel")
                    .setContentTitle("Saturn VPN")
                    .setContentText("VPN is active")
                    .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                    .setOngoing(true)
                    .build()

                try {
                    startForeground(
                        NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED
                    )

                    // The interface is established synchronously on the main thread, while the
                    // native engines start on a worker thread so this call returns quickly.
                    if (!establishVpn()) {
                        failStartup(
                            generation = generation,
                            message = "Android could not establish the VPN interface."
                        )
                    } else {
                        startNativeTunnel(vlessUri, generation)
                    }
                } catch (e: Exception) {
                    Log.e("MyVpnService", "VPN foreground/interface startup failed", e)
                    // Any exception from going foreground or establishing the interface goes
                    // through failStartup, which broadcasts the error and tears down.
                    failStartup(
                        generation = generation,
                        message = "VPN service could not start (${e::class.java.simpleName})."
                    )
                }

                // Returned even after a failed start; failStartup has already scheduled teardown
                // and stopSelf.
                return START_STICKY
            }

            ACTION_STOP_VPN -> {
                // With no running tunnel and no interface there is nothing to tear down.
                if (!isRunning && vpnInterface == null) {
                    Log.d("MyVpnService", "VPN not running, ignoring STOP_VPN")
                    stopSelf()
                } else {
                    Log.d("MyVpnService", "Stopping VPN, running teardown on background thread")
                    // Invalidates any startup worker still in progress, so it exits at its next
                    // check and its main-thread post does nothing.
                    startupGeneration += 1L
                    setRunning(false)
                    // Teardown calls into native code; running it off the main thread keeps
                    // onStartCommand from waiting on it, until a new start arrives. stopSelf(startId)
                    // leaves the service up if that start has arrived.
                    stopTeardownThread = Thread {
                        try {
                            tearDown()
                        } catch (e: Exception) {
                            Log.e("MyVpnService", "Error during tearDown in STOP_VPN", e)
                        } finally {
                            // stopSelf(startId) stops the service only if no later start command
                            // has arrived.
                            stopSelf(startId)
                        }
                    }.apply { start() }
                }
                return START_NOT_STICKY
            }

            else -> {
                Log.w("MyVpnService", "Unknown action, ignoring")
                return START_NOT_STICKY
            }
        }
    }

    private fun establishVpn(): Boolean {
        Log.d(
            "MyVpnService",
            "establishVpn enter, thread=${Thread.currentThread().name}, vpnInterface!=null=${vpnInterface != null}"
        )

        // Guard against double-start or race where establishVpn is called twice
        if (vpnInterface != null) {
            // An existing interface is reused, so this returns true.
            Log.d("MyVpnService", "VPN already established")
            return vpnInterface != null
        }

        // A /32 IPv4 and a /128 IPv6 address with default routes for both families send all
        // traffic into the TUN; MTU 1500 matches the value passed to Tun2Socks.
        val builder = Builder()
            .setSession("MyVpnApp")
            .setMtu(1500)
            .addAddress("10.0.0.2", 32)
            .addDnsServer("1.1.1.1")
            .addRoute("0.0.0.0", 0)
            .addAddress("fd00:1:2:3::2", 128)
            .addRoute("::", 0)

        try {
            // Excluding this package lets sockets opened by this app bypass the TUN instead of
            // looping back into it.
            builder.addDisallowedApplication(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // A null result makes this return false, and the caller routes that to failStartup.
        vpnInterface = builder.establish()
        Log.d("MyVpnService", "VPN interface established: $vpnInterface, connectionStartTime=$connectionStartTime")
        if (vpnInterface == null) {
            Log.e("MyVpnService", "VpnService.Builder.establish() returned null")
            return false
        }

        // Recorded only on success, so a failed establish keeps the previous timestamp.
        connectionStartTime = SystemClock.elapsedRealtime()
        Log.d("MyVpnService", "establishVpn exit, connectionStartTime=$connectionStartTime")
        return true
    }

    private fun startNativeTunnel(vlessUri: String, generation: Long) {
        Log.d("MyVpnService", "startNativeTunnel enter, thread=${Thread.currentThread().name}")

        // This worker thread does the parsing, file writing and native startup; the method itself
        // returns at once.
        Thread {
            Log.d("MyVpnService", "startNativeTunnel worker thread start, thread=${Thread.currentThread().name}")
            try {
                // A stop that arrived before this thread ran makes it exit without doing anything.
                if (generation != startupGeneration) return@Thread
                val cfg = parseVlessUri(vlessUri) ?: run {
                    Log.e("MyVpnService", "Failed to parse selected server VLESS configuration")
                    failStartup(generation, "The selected server configuration is invalid.")
                    return@Thread
                }

                val accessLog = File(filesDir, "access.log")
                val errorLog = File(filesDir, "error.log")
                val configFile = File(filesDir, "config.json")

                val jsonConfig = buildConfigJsonFromVless(
                    accessLog.absolutePath,
                    errorLog.absolutePath,
                    cfg
                )

                // The config is rewritten on every start, and both logs are truncated to empty so
                // each session's logs start fresh.
                configFile.writeText(jsonConfig)
                accessLog.writeText("")
                errorLog.writeText("")

                Log.d("MyVpnService", "Wrote Xray config to ${configFile.absolutePath}")
                Log.d("MyVpnService", "Calling XrayBridge.StartXray")
                // Blocks until Xray reports; zero means success, any other code is treated as a
                // failure.
                val result = XrayBridge.StartXray(configFile.absolutePath)
                Log.d("MyVpnService", "XrayBridge.StartXray returned $result")

                // Checked again after the blocking call, since a stop may have arrived while Xray
                // was starting.
                if (generation != startupGeneration) return@Thread
                if (result != 0) {
                    Log.e("MyVpnService", "Xray startup returned failure code $result")
                    failStartup(generation, "The Xray tunnel engine failed to start (code $result).")
                    return@Thread
                }

                // -1 when tearDown has already nulled the interface.
                val fd = vpnInterface?.fd ?: -1
                if (fd < 0) {
                    Log.e("MyVpnService", "vpnInterface is null or fd <= 0, cannot start Tun2Socks")
                    failStartup(generation, "Android did not provide a valid VPN interface.")
                } else {
                    try {
                        Log.d("MyVpnService", "Starting Tun2Socks with fd=$fd")
                        Tun2Socks.startTun2Socks(fd, 1500)
                        // Checked before posting and again on the main thread, because a stop can
                        // land between the two; only a start that is still current marks the
                        // tunnel running and begins polling.
                        if (generation == startupGeneration) {
                            Handler(Looper.getMainLooper()).post {
                                if (generation == startupGeneration) {
                                    setRunning(true)
                                    startPremiumMonitoring()
                                }
                            }
                        }
                    } catch (e: UnsatisfiedLinkError) {
                        Log.e("MyVpnService", "Failed to load xray_jni (tun2socks) library", e)
                        failStartup(generation, "The VPN tunnel library could not be loaded.")
                    } catch (e: Exception) {
                        Log.e("MyVpnService", "Error starting Tun2Socks", e)
                        failStartup(generation, "The traffic tunnel failed to start.")
                    }
                }
            } catch (e: UnsatisfiedLinkError) {
                Log.e("MyVpnService", "Failed to load xray_jni library", e)
                failStartup(generation, "The VPN engine library could not be loaded.")
            } catch (e: Exception) {
                Log.e("MyVpnService", "Error in startNativeTunnel", e)
                failStartup(generation, "VPN tunnel startup failed (${e::class.java.simpleName}).")
            }

            Log.d("MyVpnService", "startNativeTunnel worker thread exit")
        }.start()

        Log.d("MyVpnService", "startNativeTunnel exit")
    }

    /**
     * A stale generation is ignored. Bumping the counter means only the first failure for a given
     * start tears down. Example: generation 7 fails and the counter becomes 8, so a second
     * failStartup(7, ...) returns at once.
     */
    private fun failStartup(generation: Long, message: String) {
        if (generation != startupGeneration) return
        Log.e("MyVpnService", message)
        startupGeneration += 1L
        setRunning(false)
        // The error is broadcast after the plain disconnected state that setRunning(false) has
        // already sent.
        sendVpnState(connected = false, error = message)
        // Teardown runs off the main thread, and stopSelf() without a startId stops the service
        // whatever starts came in.
        Thread {
            try {
                tearDown()
            } catch (cleanupError: Exception) {
                Log.e("MyVpnService", "Startup cleanup failed", cleanupError)
            } finally {
                stopSelf()
            }
        }.start()
    }

    private fun startPremiumMonitoring() {
        // Cancelling first bumps premiumPollGeneration, so any check left from an earlier session
        // drops out.
        cancelPremiumMonitoring()
        consecutivePremiumCheckFailures = 0
        schedulePremiumCheck(premiumPollGeneration, PREMIUM_POLL_INTERVAL_MS)
    }

    private fun schedulePremiumCheck(generation: Long, delayMs: Long) {
        // Schedules only for the current generation, while running, and when no check is already
        // pending.
        if (generation != premiumPollGeneration || !isRunning || premiumPollRunnable != null) return
        val runnable = Runnable {
            // Cleared before the check runs so that a result can schedule the next one.
            premiumPollRunnable = null
            runPremiumStatusCheck(generation)
        }
        premiumPollRunnable = runnable
        premiumHandler.postDelayed(runnable, delayMs)
    }

    private fun runPremiumStatusCheck(generation: Long) {
        // Skips if cancelled, stopped, or a check for this generation is already running.
        if (generation != premiumPollGeneration || !isRunning || premiumPollInFlightGeneration == generation) return
        premiumPollInFlightGeneration = generation

        // Network verification happens off the UI thread. The result always
        // re-enters Handler(Looper.getMainLooper()) before touching any
        // lifecycle or teardown state.
        Thread {
            // Both calls block on this worker; an outcome other than Ready leaves result null,
            // which falls into the failure branch below.
            val outcome = AccountController.ensureAccount(applicationContext)
            val result = (outcome as? AccountController.Outcome.Ready)
                ?.let { premiumRepository.premiumStatus(it.credentials) }
            premiumHandler.post {
                // In-flight is cleared only if it still names this generation, so a newer check's
                // marker is left alone.
                if (premiumPollInFlightGeneration == generation) {
                    premiumPollInFlightGeneration = null
                }
                // A result that arrives after cancel or stop is discarded.
                if (generation != premiumPollGeneration || !isRunning) return@post

                when (result) {
                    is ApiResult.Success -> {
                        consecutivePremiumCheckFailures = 0
                        val status = result.value
                        // Seconds since the epoch, as passed to isPremiumCurrentlyActive.
                        val nowSeconds = System.currentTimeMillis() / 1_000L
                        if (!status.isPremiumCurrentlyActive(nowSeconds)) {
                            Log.i(
                                "MyVpnService",
                                "Premium entitlement expired or inactive; stopping VPN"
                            )
                            stopTunnelForEntitlement()
                        } else {
                            schedulePremiumCheck(generation, PREMIUM_POLL_INTERVAL_MS)
                        }
                    }

                    else -> {
                        // The first and second failures reschedule; the third reaches the limit
                        // and stops, so with a 60 s interval about three minutes of failures stop
                        // the tunnel.
                        consecutivePremiumCheckFailures += 1
                        Log.w(
                            "MyVpnService",
                            "Premium verification failed " +
                                "($consecutivePremiumCheckFailures/${MAX_CONSECUTIVE_PREMIUM_CHECK_FAILURES})"
                        )
                        if (consecutivePremiumCheckFailures >=
                            MAX_CONSECUTIVE_PREMIUM_CHECK_FAILURES
                        ) {
                            Log.w(
                                "MyVpnService",
                                "Premium could not be verified after repeated failures; stopping VPN"
                            )
                            stopTunnelForEntitlement()
                        } else {
                            schedulePremiumCheck(generation, PREMIUM_POLL_INTERVAL_MS)
                        }
                    }
                }
            }
        }.start()
    }

    /**
     * Marks the tunnel stopped on the main thread, then tears it down on a worker and stops the
     * service.
     */
    private fun stopTunnelForEntitlement() {
        if (!isRunning && vpnInterface == null) return
        setRunning(false)
        Thread {
            try {
                tearDown()
            } catch (e: Exception) {
                Log.e("MyVpnService", "Error during entitlement teardown", e)
            } finally {
                stopSelf()
            }
        }.start()
    }

    private fun cancelPremiumMonitoring() {
        // Invalidates every scheduled or in-flight check that captured the old generation.
        premiumPollGeneration += 1L
        premiumPollRunnable?.let(premiumHandler::removeCallbacks)
        premiumPollRunnable = null
        consecutivePremiumCheckFailures = 0
    }

    /**
     * Closes the TUN first, then stops Tun2Socks, then Xray; each step has its own try so one
     * failure doesn't skip the rest, and foreground is removed last.
     */
    private fun tearDown() {
        Log.d(
            "MyVpnService",
            "tearDown enter, thread=${Thread.currentThread().name}, " +
                "isRunning=$isRunning, vpnInterface!=null=${vpnInterface != null}"
        )

        try {
            Log.d("MyVpnService", "Closing vpnInterface (TUN)")
            vpnInterface?.close()
        } catch (e: Exception) {
            Log.e("MyVpnService", "Error closing vpnInterface", e)
        }
        // Nulled even if close threw, so later stop paths see no interface.
        vpnInterface = null

        try {
            Log.d("MyVpnService", "Calling Tun2Socks.stopTun2Socks()")
            Tun2Socks.stopTun2Socks()
        } catch (e: UnsatisfiedLinkError) {
            Log.e("MyVpnService", "Failed to load xray_jni (tun2socks) in stop", e)
        } catch (e: Exception) {
            Log.e("MyVpnService", "Error calling Tun2Socks.stopTun2Socks", e)
        }

        try {
            Log.d("MyVpnService", "Calling XrayBridge.stopXray()")
            XrayBridge.stopXray()
        } catch (e: UnsatisfiedLinkError) {
            Log.e("MyVpnService", "Failed to load xray_jni library in stopXray", e)
        } catch (e: Exception) {
            Log.e("MyVpnService", "Error calling stopXray", e)
        }

        stopForeground(STOP_FOREGROUND_REMOVE)
        Log.d("MyVpnService", "tearDown exit")
    }

    /**
     * Cancels polling and drops foreground but does not call tearDown.
     */
    override fun onDestroy() {
        Log.d(
            "MyVpnService",
            "onDestroy enter, thread=${Thread.currentThread().name}, " +
                "isRunning=$isRunning, vpnInterface!=null=${vpnInterface != null}"
        )

        cancelPremiumMonitoring()
        stopForeground(STOP_FOREGROUND_REMOVE)

        Log.d("MyVpnService", "onDestroy exit")
        super.onDestroy()
    }

    override fun onRevoke() {
        Log.d(
            "MyVpnService",
            "onRevoke enter, thread=${Thread.currentThread().name}, " +
                "isRunning=$isRunning, vpnInterface!=null=${vpnInterface != null}"
        )

        cancelPremiumMonitoring()
        // Invalidates any startup still in progress.
        startupGeneration += 1L
        if (!isRunning && vpnInterface == null) {
            stopSelf()
        } else {
            Thread {
                try {
                    tearDown()
                } catch (e: Exception) {
                    Log.e("MyVpnService", "Error during tearDown in onRevoke", e)
                } finally {
                    // Here the running flag clears only after teardown; the STOP_VPN path clears
                    // it first.
                    setRunning(false)
                    stopSelf()
                }
            }.start()
        }

        Log.d("MyVpnService", "onRevoke exit")
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d(
            "MyVpnService",
            "onTaskRemoved, thread=${Thread.currentThread().name}, " +
                "isRunning=$isRunning, vpnInterface!=null=${vpnInterface != null}"
        )
        // Only logs and defers to the base class; removing the task does not stop the tunnel.
        super.onTaskRemoved(rootIntent)
    }
}
