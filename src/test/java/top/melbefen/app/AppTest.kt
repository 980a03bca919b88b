/*
 * Base class for the Robolectric UI tests: each test gets a StubServer rule and an empty Compose
 * rule, launches MainActivity itself, and then drives the screen through text-matching helpers.
 * Rule order 0 makes StubServer the outer rule, so the server starts and the endpoints are set
 * before the Compose rule runs, and it shuts down after.
 */
package top.melbefen.app

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.MockResponse
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.melbefen.app.stubs.StubServer

/** Starts MainActivity as Android does, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0)
    val stub = StubServer()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Set only inside launch's onActivity callback, so reading it before launch throws.
     */
    lateinit var activity: MainActivity

    val app get() = shadowOf(ApplicationProvider.getApplicationContext<Application>())

    fun launch() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    /** Makes version.json offer [versionCode]. */
    fun offerVersion(versionCode: Int) {
        // An entry in responses takes precedence over the file under stubs/, for this test only;
        // the version sits under a "latest" key.
        stub.responses["/api/version.json"] = MockResponse().setBody(
            """{"latest":{"versionCode":$versionCode,"versionName":"v$versionCode","apkUrl":"http://127.0.0.1:8765/a.apk"}}""",
        )
    }

    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits [millis], so that an answer which should not come would have shown by then. */
    fun settle(millis: Long = 2_000) {
        // The condition is always false, so waitUntil always times out after millis; runCatching
        // swallows that timeout, and the call just lets Compose run for that long.
        runCatching { compose.waitUntil(millis) { false } }
    }

    /** Waits for [text], or for a list to scroll it into view, as a user would. */
    fun show(text: String): SemanticsNodeInteraction {
        val list = hasScrollToNodeAction()
        // Stops waiting once the text shows or a scrollable list exists, whichever comes first.
        compose.waitUntil(10_000) { !gone(text) || compose.onAllNodes(list).fetchSemanticsNodes().isNotEmpty() }
        if (gone(text)) compose.onNode(list).performScrollToNode(hasText(text))
        // The scroll is wrapped in runCatching because the node may not sit in a scrollable
        // container.
        return compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }
    }

    fun tap(text: String) {
        show(text).performClick()
    }

    fun back() {
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /**
     * Matches the whole text in the merged tree, so a longer text containing it does not count.
     */
    fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
}
