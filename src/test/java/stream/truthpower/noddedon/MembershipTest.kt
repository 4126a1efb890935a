/*
 * Drives the membership screens through the Compose UI against the in-memory stub backend. The
 * tests cover redeeming vouchers, the reason shown for each bad code, the support page, the shop
 * and WhatsApp links, the home screen's membership state, a retry after a failed membership check,
 * and Google Play purchase verification. Most tests seed accounts, vouchers or a saved code first,
 * then call launch(), then assert on visible text.
 */
package stream.truthpower.noddedon

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stream.truthpower.noddedon.stubs.StubBackend

class MembershipTest : AppTest() {
    /**
     * Replaces the text of the one editable field on screen. onNode fails when no field or more
     * than one field matches, so this works only while a single text field is shown.
     */
    private fun code(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    /**
     * Robolectric's nextStartedActivity takes the intent off the queue, so each call checks
     * exactly one launched intent. Calls must therefore follow the order in which the links were
     * clicked.
     */
    private fun opened(url: String) = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.run {
        assertEquals(Intent.ACTION_VIEW, action)
        assertEquals(url, dataString)
    }

    @Test
    fun redeemVouchersFromMembershipThenHomeIsActive() {
        account("ann", member = false)
        // Two paid, unclaimed vouchers are issued straight into the stub's voucher map, so no shop
        // step is needed.
        val (a, b) = List(2) { StubBackend.issueVoucher(paid = true) }
        // The stub's first claim sets paid-through to one month after now in UTC, so the expected
        // end date is today in UTC plus one month.
        val next = LocalDate.now(ZoneOffset.UTC).plusMonths(1)
        // Builds the exact confirmation sentence using a UK-locale day, full month name and
        // four-digit year.
        fun until(d: LocalDate) = "You're a member until ${DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.UK).format(d)}."
        launch()
        see("Not a member")
        click("Redeem a voucher")
        // The code is typed lower-case and without dashes. The stub looks codes up only after
        // upper-casing them and never adds dashes, so the next check expects the app itself to
        // show the canonical form.
        type("Voucher code", a.lowercase().replace("-", ""))
        see(a)
        click("Activate membership")
        see("\u2713 1 voucher added")
        // One claim gives one month from now.
        see(until(next))
        type("Voucher code", b)
        // In the stub, the second voucher counts from the current paid-through, because that is
        // later than now. The end date therefore moves one more month.
        click("Add another voucher")
        see("\u2713 2 vouchers added")
        see(until(next.plusMonths(1)))
        see("Months covered")
        // The months-covered list shows the first covered month in UK month-and-year form.
        see("\u2022 ${DateTimeFormatter.ofPattern("MMMM yyyy", Locale.UK).format(next)}")
        click("Done")
        // The two leading spaces are part of the label being matched.
        click("  Active member")
        // The membership screen reached from home shows the last voucher claimed.
        see(b)
    }

    @Test
    fun voucherErrorsShowTheirReason() {
        val taken = StubBackend.issueVoucher(paid = true)
        // Bob claims this voucher directly, so the stub binds it to his user id before Ann ever
        // sees it. signIn = false keeps Bob signed out, and Ann is then signed in next.
        runBlocking { claimVoucher(taken, account("bob", member = false, signIn = false).userId) }
        account("ann", member = false)
        launch()
        click("Redeem a voucher")
        // A partial code is refused with the full-format hint before anything reaches the stub.
        type("Voucher code", "nodd12")
        click("Activate membership")
        see("Enter the full code: NODD-XXXX-XXXX-XXXX")
        code("ABCD")
        // No button is pressed here, so the prefix hint appears while the text is typed.
        see("NoddedOn codes start with NODD-")
        code(StubBackend.issueVoucher(paid = false))
        click("Activate membership")
        // The stub's claim fails with "unpaid" for a voucher issued with paid = false.
        see("This voucher hasn't been paid for yet.")
        code(taken)
        click("Activate membership")
        // Bob already owns this voucher, so the stub answers "already claimed by another account".
        see("This voucher belongs to a different account.")
        click("Back")
        click("Redeem a voucher")
        // After leaving and reopening, the screen is fresh again and shows only the format hint.
        see("Format: NODD-XXXX-XXXX-XXXX")
        back()
        see("Not a member")
        // None of the failed attempts may leave a voucher code saved.
        assertEquals(null, MembershipStore.loadVoucherCode(context))
    }

    @Test
    fun supportOpensThePolicyAndBackReturns() {
        account("ann", member = false)
        launch()
        click("Support & help")
        see("Platform Trust & Complaints")
        see("Island Independence")
        // Back goes from support to the membership screen, then back again to the welcome screen.
        back()
        see("Not a member")
        back()
        see("Members only social club")
    }

    @Test
    fun buyAndWhatsAppOpenTheirPages() {
        account("ann", member = false)
        launch()
        click("Buy a voucher")
        opened("https://shop.example/store")
        click("Join the WhatsApp Community \uD83D\uDC14")
        // The second link must be checked after the first, because opened() takes intents in
        // launch order.
        opened("https://whatsapp.com/channel/CHANNEL_ID")
    }

    @Test
    fun homeGreetsOpensMembershipAndRedirectsWhenNotActive() {
        account("ann")
        launch()
        see("Welcome back")
        see("ann@example.com")
        // The two leading spaces belong to the button label.
        click("  Active member")
        see("Active")
        back()
        see("Join another membership")
        back()
        see("Members only social club")
        // The first activity is closed so the next launch() starts afresh for Bob.
        scenario.close()
        account("bob", member = false)
        // An unpaid voucher code is saved locally before launch, so the start flow shows the
        // unpaid notice instead of home.
        MembershipStore.saveVoucherCode(context, StubBackend.issueVoucher(paid = false))
        launch()
        see("This membership is unpaid.")
        back()
        see("Members only social club")
    }

    @Test
    fun membershipCheckErrorRetries() {
        // No account exists yet, so the stub's membership lookup for "u1" fails with "no such
        // user". After reset the stub's counter is zero, so the first account registered then gets
        // id u1, and Retry finds it.
        MembershipStore.saveUserSession(context, "u1", null)
        launch()
        see("Couldn't check membership")
        account("ann", member = false, signIn = false)
        click("Retry")
        see("Not a member")
    }

    @Test
    fun verifyGooglePurchaseNeedsAPaidToken() {
        val me = account("ann", member = false, signIn = false)
        StubBackend.markPurchasePaid("paid-token")
        runBlocking {
            // A token never passed to markPurchasePaid is refused with "unpaid".
            assertEquals(GplayVerifyResult.Failure("unpaid"), verifyGooglePurchase(me.userId, "monthly", "other-token"))
            // A paid token gets a newly issued paid voucher. The stub remembers it per token, so
            // asking again returns the same code, which can then be claimed.
            val ok = verifyGooglePurchase(me.userId, "monthly", "paid-token") as GplayVerifyResult.Success
            assertEquals(ClaimResult.Success, claimVoucher(ok.code, me.userId))
        }
    }
}
