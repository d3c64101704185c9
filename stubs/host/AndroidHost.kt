/*
 * Stand-in for the parts of Android that Robolectric leaves to its caller, used by the start and the tests: it
 * runs the services that the app starts (Robolectric only records startService), lets time pass on the main
 * looper while the app's background requests finish, and reads off what the screen shows.
 */
package com.pelroto.vpn.host

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelroto.vpn.MyVpnService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

object AndroidHost {
    private var vpnService: ServiceController<MyVpnService>? = null
    private var startId = 0

    /** The running MyVpnService, if one is created. */
    val service: MyVpnService? get() = vpnService?.get()

    /** Delivers each startService intent for MyVpnService, and destroys the service once it has stopped itself. */
    fun deliverStartedServices(app: Application) {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != MyVpnService::class.java.name) continue
            val controller = vpnService ?: Robolectric.buildService(MyVpnService::class.java, intent).create()
            vpnService = controller
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        val shadow = vpnService?.get()?.let { shadowOf(it) } ?: return
        if (shadow.isStoppedBySelf && shadow.stopSelfId != 0 && shadow.stopSelfId != startId) {
            // Like Android, a stopSelf(id) made stale by a later start leaves the service running.
            ReflectionHelpers.setField(shadow, "selfStopped", false)
            ReflectionHelpers.setField(shadow, "stopSelfId", 0)
        } else if (shadow.isStoppedBySelf) {
            vpnService?.destroy()
            vpnService = null
        }
    }

    /** Destroys a service left from an earlier run of the app. */
    fun reset() {
        vpnService?.destroy()
        vpnService = null
    }

    /** Lets time pass, 10 ms at a time, until done() holds or timeoutMs is over; true when done() held. */
    fun settle(app: Application, timeoutMs: Long = 10_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            deliverStartedServices(app)
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** The visible texts of the activity and of the dialog on top of it, one line each, with view id names. */
    fun screen(activity: Activity): String {
        val lines = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotEmpty()) {
                val name = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else "-"
                lines += "$name: ${view.text}" + if (view.isEnabled) "" else " (disabled)"
            }
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let {
            lines += "[dialog]"
            walk(it)
        }
        return lines.joinToString("\n")
    }
}
