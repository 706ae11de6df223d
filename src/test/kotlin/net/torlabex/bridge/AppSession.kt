/*
 * Runs MainActivity under Robolectric as a scripted session instead of an assertion test. run
 * starts a BridgeServiceStub server, launches the activity with the server's URL in the intent,
 * and plays the app.steps entries in order. After each step it advances the main looper, draws the
 * decor view to a PNG and prints every text on screen. perform, find and texts all read the UI
 * through nodes, which walks each Compose root under the decor view, and main runs the class
 * through JUnitCore and turns the result into an exit code.
 */
package net.torlabex.bridge

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import bridgeservice.BridgeServiceStub
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import net.torlabex.bridge.dji.DjiSdkRegisterCallback
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import standin.StandInAircraft

/**
 * The start: runs MainActivity under Robolectric outside Surefire, against the bridge-service
 * stand-in. `-Dapp.steps="click:Pro;type:Email=pilot@torlabex.test;click:Sign in"` plays taps and
 * typing as a user would, and `aircraft` hands the app a stand-in DJI aircraft as the SDK would
 * after registration; after each step it writes a screenshot to target/run/ and prints the texts
 * on screen. Not matched by Surefire's includes (the name does not end in Test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
class AppSession {
    @Test
    fun run() {
        val server = BridgeServiceStub.start()
        println("AppSession: bridge-service stand-in at ${server.url}")
        // With the choreographer paused and a 16 ms frame delay, frames follow the main looper's
        // clock, which only the idleFor loop below moves forward.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(SERVICE_URL, server.url)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val root = controller.get().window.decorView
        val out = File("target/run").apply { mkdirs() }
        // Step 0 is a synthetic start, so the first screenshot shows the launch screen; an unset
        // app.steps gives just that step, and blank pieces such as a trailing ';' are dropped.
        val steps = listOf("start") + System.getProperty("app.steps", "").split(";").filter { it.isNotBlank() }
        steps.forEachIndexed { i, step ->
            if (i > 0) perform(root, step)
            // app.seconds (default 3) gives 60 idles of 16 ms per second, so 180 frames or about
            // 2.9 s of looper time; the 2 ms real sleep lets background threads post their
            // results.
            repeat(60 * System.getProperty("app.seconds", "3").toInt()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
                Thread.sleep(2)
            }
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val file = File(out, "step-$i.png")
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("AppSession: [$step] -> ${file.path}\n  screen: ${texts(root).joinToString(" | ")}")
        }
        controller.pause().stop().destroy()
        server.runs.forEach { println("AppSession: run ${it.id}: ${it.telemetry.size} telemetry samples, ${it.video.size} video bytes") }
        server.stop()
    }

    /**
     * The verb is the text before the first colon and the argument is everything after it, or
     * empty. A type argument is split at its first '=', so the value may itself contain '=';
     * without any '=' the destructuring throws. click and type also throw when the found node's
     * action is null, and unknown verbs fail.
     */
    private fun perform(root: View, step: String) {
        val arg = step.substringAfter(":", "")
        when (step.substringBefore(":")) {
            "aircraft" -> DjiSdkRegisterCallback().onProductConnect(StandInAircraft())
            "click" -> find(root, arg).config[SemanticsActions.OnClick].action!!.invoke()
            "type" -> {
                val (label, value) = arg.split("=", limit = 2)
                find(root, label).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
            }
            else -> error("unknown step $step")
        }
    }

    private fun nodes(root: View): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        // The unmerged tree keeps a button's Text child as its own node, which find relies on to
        // match labels held by children.
        return composeRoots(root).flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun texts(root: View) = nodes(root).flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    }

    /** The node that shows [text] itself or in a child (a button's label, a field's label). */
    private fun find(root: View, text: String): SemanticsNode = nodes(root).first { n ->
        (n.config.contains(SemanticsActions.OnClick) || n.config.contains(SemanticsActions.SetText)) &&
            (listOf(n) + n.children).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.equals(text, true) } }
    }

    /**
     * Depth-first; a RootForTest is returned without looking inside it, and other views that are
     * not groups yield nothing.
     */
    private fun composeRoots(v: View): List<RootForTest> = when (v) {
        is RootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppSession::class.java)
            result.failures.forEach { println(it.trace) }
            println("AppSession: ${result.runCount} run, ${result.failureCount} failed")
            // exitProcess ends the JVM even if threads are still running; any failed test gives
            // exit code 1.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
