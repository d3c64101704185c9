package com.pelroto.vpn

import android.app.Application
import android.view.View
import android.widget.TextView
import com.pelroto.vpn.account.AccountController
import com.pelroto.vpn.account.SecureCredentialStore
import com.pelroto.vpn.host.AndroidHost
import com.pelroto.vpn.host.AppHost
import com.pelroto.vpn.host.StubBackend
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService

/**
 * One backend stand-in per test JVM (HttpClients reads the API address once), reached through a front that
 * passes every request on, except account creation while createFailure is set.
 */
object Api {
    val backend: StubBackend = AppHost.startBackend()

    /** "network" drops the connection, "http" answers 500, "parse" answers an empty object. */
    @Volatile var createFailure: String? = null

    private val client = HttpClient.newHttpClient()

    init {
        val front = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        front.createContext("/") { exchange ->
            val failure = createFailure.takeIf { exchange.requestURI.path == "/api/accounts/create" }
            if (failure == "network") {
                exchange.close()
                return@createContext
            }
            val request = HttpRequest.newBuilder(URI.create(backend.baseUrl + exchange.requestURI))
                .method(exchange.requestMethod, HttpRequest.BodyPublishers.ofByteArray(exchange.requestBody.readBytes()))
            exchange.requestHeaders.filterKeys { it.startsWith("X-") }.forEach { (k, v) -> request.header(k, v[0]) }
            val response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
            val (code, body) = when (failure) {
                "http" -> 500 to "{}".toByteArray()
                "parse" -> 200 to "{}".toByteArray()
                else -> response.statusCode() to response.body()
            }
            exchange.sendResponseHeaders(code, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        front.start()
        System.setProperty("pelroto.apiBaseUrl", "http://127.0.0.1:${front.address.port}")
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val backend: StubBackend get() = Api.backend

    @Before
    fun resetProcessState() {
        Api.createFailure = null
        (AccountController::class.java.getDeclaredField("ambiguousFailureSeen")
            .apply { isAccessible = true }.get(AccountController) as AtomicBoolean).set(false)
        MyVpnService::class.java.getDeclaredField("isRunning").apply { isAccessible = true }.setBoolean(null, false)
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun stopServices() = AndroidHost.reset()

    /** Opens MainActivity from the launcher intent and waits for its server list and Premium check. */
    fun launch(): MainActivity = (AppHost.launch() as MainActivity).also { settle { AppHost.loaded(it) } }

    /** Runs block while the backend serves an edited copy of its server list, then restores the list. */
    fun withServerList(change: JSONObject.() -> Unit, block: () -> Unit) {
        val original = backend.serverList
        backend.serverList = JSONObject(original.toString()).apply(change)
        try {
            block()
        } finally {
            backend.serverList = original
        }
    }

    fun settle(done: () -> Boolean) = assertTrue("timed out", AndroidHost.settle(app, 10_000, done))

    fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun MainActivity.tap(id: Int) = findViewById<View>(id).performClick()

    fun accountId() = (SecureCredentialStore(app).load() as SecureCredentialStore.LoadResult.Loaded).credentials.accountId

    fun MainActivity.activateTrial() {
        tap(R.id.btnTrial)
        settle { text(R.id.tvPremiumStatus).startsWith("Premium active until") }
    }
}
