/*
 * The start: runs the app under Robolectric, its host here. It starts the backend stand-in on a free loopback
 * port, gives the app the setting that points it there and the shared HMAC secret, installs the host stand-ins,
 * launches MainActivity from the manifest's launcher intent, lets its start-up requests finish and prints what
 * the screen shows. Then each argument, in turn, is a tap: a view's id name (btnTrial, btnConnect, ...), row:N for
 * row N of the open server picker, or wait:S to let S seconds pass; the screen is printed after each.
 */
package com.pelroto.vpn.host

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.pelroto.vpn.R
import java.security.SecureRandom
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

object AppHost {
    /** Starts the backend stand-in and points this JVM's app at it; the same for the start and the tests. */
    fun startBackend(): StubBackend {
        val secret = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        val backend = StubBackend(secret)
        System.setProperty("pelroto.apiBaseUrl", backend.baseUrl)
        System.setProperty("pelroto.hmacSecret", secret)
        AndroidKeyStoreStandIn.install()
        return backend
    }

    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("pelroto.taps", args.joinToString(" "))
        val result = startBackend().use { JUnitCore().run(Run::class.java) }
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    /** Opens the app as the launcher does: the activity that the manifest gives for MAIN/LAUNCHER. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // The device has been up a while before the app opens (Robolectric's clock starts near zero).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Android's window manager tells the views that their window is visible; Robolectric does not.
        activity.window.decorView.dispatchWindowVisibilityChanged(View.VISIBLE)
        return activity
    }

    /** True once the start-up server list and Premium check have answered. */
    fun loaded(activity: Activity): Boolean {
        val server = activity.findViewById<TextView>(R.id.tvCurrentServer).text
        val premium = activity.findViewById<TextView>(R.id.tvPremiumStatus).text
        return server != "Loading servers..." && premium.isNotEmpty() && !premium.startsWith("Checking")
    }

    @RunWith(RobolectricTestRunner::class)
    class Run {
        @Test
        fun run() {
            val app = RuntimeEnvironment.getApplication()
            ShadowVpnService.setPrepareResult(null) // the user has given VPN consent
            val activity = launch()
            AndroidHost.settle(app, 15_000) { loaded(activity) }
            println(AndroidHost.screen(activity))
            for (tap in System.getProperty("pelroto.taps").split(' ', ',').filter { it.isNotBlank() }) {
                val words = tap.split(':')
                when (words[0]) {
                    "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(words[1].toLong()))
                    "row" -> ShadowDialog.getLatestDialog()?.findViewById<LinearLayout>(R.id.serverRowsContainer)
                        ?.getChildAt(words[1].toInt())?.performClick()
                    else -> activity.findViewById<View>(
                        activity.resources.getIdentifier(words[0], "id", activity.packageName),
                    )?.performClick() ?: println("no view ${words[0]}")
                }
                AndroidHost.settle(app, 2_500)
                println("> $tap")
                println(AndroidHost.screen(activity))
                ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
            }
        }
    }
}
