/*
 * Base for the UI tests. Two ordered rules start a new BridgeServiceStub server and then launch
 * MainActivity, and helpers find, tap and fill Compose nodes by their visible text and wait for
 * screens. The server URL property and PRO mode are set in the first rule, before the activity
 * starts.
 */
package net.torlabex.bridge

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import bridgeservice.BridgeServiceStub
import java.time.Duration
import net.torlabex.bridge.core.PreflightChecklist
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MainActivity against the bridge-service stand-in, driven through its screens as a user would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
abstract class AppUiTest {
    protected lateinit var server: BridgeServiceStub

    /** Starts the stand-in and points the service URL setting at it before the activity starts. */
    @get:Rule(order = 0)
    val service = object : ExternalResource() {
        override fun before() {
            server = BridgeServiceStub.start()
            System.setProperty(SERVICE_URL, server.url)
            AppModeStore.set(ApplicationProvider.getApplicationContext(), AppMode.PRO)
        }
        override fun after() = server.stop()
    }

    /**
     * Order 1 nests inside the service rule, so the server is up before launch and is stopped only
     * after the activity closes.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Case-insensitive substring match over all nodes, so a short label also matches a longer
     * message that contains it.
     */
    protected fun shown(text: String) =
        compose.onAllNodesWithText(text, substring = true, ignoreCase = true).fetchSemanticsNodes().isNotEmpty()

    protected fun waitFor(text: String) = compose.waitUntil(15_000) { shown(text) }

    /**
     * Needs the whole text and exactly one matching node; finding none or several fails the click.
     */
    protected fun click(text: String) = compose.onNodeWithText(text, ignoreCase = true).performClick()

    protected fun type(label: String, value: String) = compose.onNodeWithText(label).performTextInput(value)

    protected fun signIn(email: String = BridgeServiceStub.PILOT_EMAIL, password: String = BridgeServiceStub.PILOT_PASSWORD) {
        waitFor("Sign in with Google")
        type("Email", email)
        type("Password", password)
        click("Sign in")
    }

    protected val seedName get() = server.mission(BridgeServiceStub.SEED_MISSION_ID)!!.name.uppercase()

    protected fun openSeedMission() {
        signIn()
        waitFor(seedName)
        click(seedName)
        waitFor("Export Litchi CSV")
    }

    protected fun tickChecklist() = PreflightChecklist.items.forEach {
        compose.onNodeWithText(it.label, substring = true, ignoreCase = true).performClick()
    }

    /**
     * Waits for idle so the new activity has composed before the next lookup.
     */
    protected fun recreate() {
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
    }

    /**
     * For conditions outside the compose tree, such as engine or aircraft state; the compose rule
     * idles on each tick.
     */
    protected fun until(seconds: Int = 30, what: String = "condition", check: () -> Boolean) =
        waitReal(seconds, { what }, check) { compose.waitForIdle() }
}

/** Lets real time pass for background work, with the main looper's clock beside it, until [check] holds. */
internal fun waitReal(seconds: Int, what: () -> String, check: () -> Boolean, eachTick: () -> Unit = {}) {
    // The deadline is fixed at entry and check runs before any sleep, so a condition that is
    // already true returns at once.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!check()) {
        assertTrue("timed out waiting for ${what()}", System.currentTimeMillis() < end)
        // Each tick gives background threads 40 ms of wall time and moves the main looper's clock
        // 40 ms so posted work runs.
        Thread.sleep(40)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        eachTick()
    }
}
