/*
 * Base class for the app's UI tests. Each test gets a freshly reset stub backend, sets up accounts
 * and islands through the app's own client calls, launches MainActivity, and then drives it by
 * visible text and field labels. Every finder waits up to 10 seconds for its node, so steps that
 * follow network calls need no explicit sync. closeActivity tears the activity down after each
 * test.
 */
package stream.truthpower.noddedon

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stream.truthpower.noddedon.stubs.StubBackend

/** Runs MainActivity under Robolectric against the stub backend, driven through the Compose test rule. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun startBackend() {
        // The stub listens on the port of the configured backend URL, so the app's client reaches
        // it. With a blank URL no server is started, but the stub's state is still reset.
        if (BuildConfig.AUTH_BACKEND_URL.isNotBlank()) StubBackend.start(URL(BuildConfig.AUTH_BACKEND_URL).port)
        StubBackend.reset()
    }

    /** An account made through the app's own client; signed in on this device unless told otherwise. */
    fun account(handle: String, member: Boolean = true, signIn: Boolean = true): AuthUser = runBlocking {
        Auth.register("$handle@example.com", "secret1", handle)
        Auth.login("$handle@example.com", "secret1")
        // me() must return the user who just logged in; a null here fails the test.
        val me = Auth.me()!!
        if (member) {
            val code = StubBackend.issueVoucher(paid = true)
            claimVoucher(code, me.userId)
            // The voucher and the session are stored on the device only when signIn is true;
            // otherwise the account exists only on the backend.
            if (signIn) MembershipStore.saveVoucherCode(context, code)
        }
        if (signIn) MembershipStore.saveUserSession(context, me.userId, me.email)
        me
    }

    /** An island founded by [founder] with [others] nodded in, through the app's own client. */
    fun island(founder: AuthUser, vararg others: AuthUser, name: String = "Harbour"): String = runBlocking {
        // Any result other than Success fails the test with a cast error.
        val id = (createIsland(founder.userId, name, "HOBBY_INTEREST", "COUNT", 1) as CreateIslandResult.Success).islandId
        others.forEach { nodOnHandle(id, founder.userId, it.handle) }
        id
    }

    // An activity left open keeps Compose busy in the next test.
    @After
    fun closeActivity() {
        if (::scenario.isInitialized) scenario.close()
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    fun see(text: String, substring: Boolean = false) = waitFor(hasText(text, substring))

    fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    fun click(text: String, index: Int = 0) {
        waitFor(hasText(text) and hasClickAction())
        // The scroll is attempted but its failure is ignored, since a node that is not inside a
        // scrollable container can't be scrolled to. index picks among several matches, counting
        // from 0.
        compose.onAllNodes(hasText(text) and hasClickAction())[index].apply { runCatching { performScrollTo() } }.performClick()
    }

    fun type(label: String, text: String) {
        waitFor(hasText(label) and hasSetTextAction())
        compose.onNode(hasText(label) and hasSetTextAction()).apply { runCatching { performScrollTo() } }.performTextInput(text)
    }
}
