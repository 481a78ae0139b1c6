package com.zalvimex.mobile

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.zalvimex.mobile.data.dto.LoginRequest
import com.zalvimex.mobile.data.remote.BookkeeperApi
import com.zalvimex.stub.StubServer
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-in server of stubs/ on a free port, stores its address as the app's server
 * URL and, with an email given, logs in and saves the session, all before the activity launches:
 * use it as the outer rule, `RuleChain.outerRule(stub).around(composeRule)`.
 */
class StubRule(
    private val email: String? = "alice@example.com",
    private val password: String = "alice-pass",
) : ExternalResource() {
    lateinit var server: StubServer
    val app: BookkeeperApplication get() = ApplicationProvider.getApplicationContext()
    val api: BookkeeperApi get() = app.container.apiClient.service()

    /** Runs [block] against the stand-in server as the logged-in user, e.g. to seed data. */
    fun <T> call(block: suspend BookkeeperApi.() -> T): T = runBlocking { api.block() }

    override fun before() {
        server = StubServer(File("stubs/seed-users.json")).start(0)
        val prefs = app.container.preferencesRepository
        runBlocking {
            prefs.setApiBaseUrl(server.baseUrl)
            app.container.apiClient.refreshBaseUrlFromPreferences()
            if (email == null) {
                app.container.tokenHolder.setToken(null)
                prefs.clearSession()
            } else {
                val body = api.login(LoginRequest(email, password)).body()!!
                app.container.tokenHolder.setToken(body.accessToken)
                prefs.saveSession(body.accessToken, Gson().toJson(body.user))
            }
        }
    }

    override fun after() {
        // A write to Compose state outside a composition posts Compose's apply notification on the
        // main looper; were it dropped with the looper's reset, no later test would see its
        // state applied.
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }
}

/**
 * The compose rule of the tests: a screen coroutine resumed off the main thread (Retrofit answers
 * on OkHttp's thread) goes on on the main looper, as it does on a device.
 */
@OptIn(ExperimentalTestApi::class)
inline fun <reified A : ComponentActivity> createMainThreadComposeRule() =
    createAndroidComposeRule<A>(MainThreadTestDispatcher())

/**
 * Every resume is dispatched: on the main thread it runs at once (a resume nested in another
 * waits until that one is done, as with the rule's own unconfined dispatcher); on another thread
 * it is posted to the main looper. (TestDispatcher's constructor is internal to
 * kotlinx-coroutines-test, and the rule takes no other dispatcher for the composition.)
 */
@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
class MainThreadTestDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    private val main = Handler(Looper.getMainLooper())
    private val queued = ArrayDeque<Runnable>()
    private var running = false

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { dispatch(context, block) }
        } else if (running) {
            queued.addLast(block)
        } else {
            running = true
            try {
                block.run()
                while (queued.isNotEmpty()) queued.removeFirst().run()
            } finally {
                running = false
            }
        }
    }
}
