package com.zalvimex.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.zalvimex.mobile.data.PreferencesRepository
import com.zalvimex.stub.StubServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine (not a test: its name keeps it out of the normal test run).
 * Starts the stand-in server of stubs/ on a free loopback port, saves its address as the app's
 * server URL, launches MainActivity under Robolectric, writes target/app-screenshot.png and prints
 * the texts on screen. Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-hdpi")
class AppLauncher {
    @Test
    fun launch() {
        val server = StubServer(File("stubs/seed-users.json")).start(0)
        try {
            val app = ApplicationProvider.getApplicationContext<BookkeeperApplication>()
            runBlocking { PreferencesRepository(app).setApiBaseUrl(server.baseUrl) }
            println("Stand-in server: ${server.baseUrl}")

            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Let the ViewModel's start (DataStore reads, requests) finish and Compose settle.
            var texts = emptyList<String>()
            var stableRounds = 0
            for (round in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(50)
                val now = screenTexts(activity.window.decorView)
                stableRounds = if (now == texts && now.isNotEmpty()) stableRounds + 1 else 0
                texts = now
                if (stableRounds >= 10) break
            }

            val decor = activity.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            val png = File("target/app-screenshot.png")
            png.parentFile.mkdirs()
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

            println("Screenshot: ${png.absolutePath} (${bitmap.width}x${bitmap.height})")
            println("Texts on screen:")
            texts.forEach { println("  $it") }
        } finally {
            server.stop()
        }
    }

    /** The texts of every Compose root in the view tree, in semantics order. */
    private fun screenTexts(view: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[field] $it" }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[icon] $it" }
            node.children.forEach(::walk)
        }
        fun visit(v: View) {
            if (v is RootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) visit(v.getChildAt(i))
        }
        visit(view)
        return out
    }
}
