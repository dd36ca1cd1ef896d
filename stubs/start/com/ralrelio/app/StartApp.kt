// The start command (see README), not a test: opens the app under Robolectric, its host here, as a
// user would, with the scan permissions granted and the stand-in radio (StubRadio) serving the
// access points of stubs/access-points.txt or of the file given as -Dstart.aps=PATH. The scan loop
// runs for -Dstart.seconds (default 8), the radio re-serving its list every 5 s; then the screen's
// texts are printed and its picture is written to target/start.png.
package com.ralrelio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<RalreLioApp>()
        shadowOf(app).grantPermissions(*app.scanner.requiredPermissions())
        val aps = StubRadio.parse(File(System.getProperty("start.aps") ?: "stubs/access-points.txt").readLines())
        StubRadio.serve(app, aps)

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val seconds = System.getProperty("start.seconds")?.toIntOrNull() ?: 8
        // Real time and the host's clock move together, since the scan loop runs on real time.
        for (tick in 1..seconds * 10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (tick % 50 == 0) StubRadio.serve(app, aps)
        }

        val view = controller.get().window.decorView
        val texts = mutableListOf<String>()
        findRoot(view)?.let { collect(it.semanticsOwner.unmergedRootSemanticsNode, texts) }
        println("SCREEN: " + texts.joinToString(" | "))
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT: target/start.png")
        controller.pause().stop().destroy()
    }

    private fun findRoot(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findRoot(g.getChildAt(it)) } }

    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach { collect(it, out) }
    }
}
