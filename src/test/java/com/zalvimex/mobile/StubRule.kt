package com.zalvimex.mobile

import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.zalvimex.mobile.data.dto.LoginRequest
import com.zalvimex.mobile.data.remote.BookkeeperApi
import com.zalvimex.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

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
        // Under Robolectric, Retrofit answers on OkHttp's thread and the Compose test dispatcher
        // resumes a screen's coroutine there, so a navigation pop after a request would fail the
        // lifecycle's main-thread check; on a device that coroutine resumes on the main thread.
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
            override fun isMainThread() = true
        })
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
        server.stop()
        ArchTaskExecutor.getInstance().setDelegate(null)
    }
}
