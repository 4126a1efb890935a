/*
 * UI tests of sign-up, log-in and log-out, run through AppTest's helpers against a freshly reset
 * stub backend. The first two tests start signed out from the Welcome screen's "?" button. The
 * third starts signed in and checks that each log-out path clears the stored user id.
 */
package stream.truthpower.noddedon

import org.junit.Assert.assertNull
import org.junit.Test

class AccountTest : AppTest() {
    @Test
    fun signUpThenLogInWithThePrefilledEmail() {
        launch()
        click("?")
        type("Email", "ann@example.com")
        type("Password", "secret1")
        type("@handle", "ann")
        click("Sign up")
        // After sign-up the app shows this notice and keeps the email filled in, so only the
        // password is typed again.
        see("Account created \u2014 please log in.")
        see("ann@example.com")
        type("Password", "secret1")
        click("Log in")
        // The new account has no voucher, so logging in ends on the not-a-member screen.
        see("Not a member")
    }

    @Test
    fun signUpAndLogInRefusalsShowTheirReason() {
        // Bob has an account on the backend, but it is neither a member nor signed in on the
        // device.
        account("bob", member = false, signIn = false)
        launch()
        click("?")
        click("Sign up")
        see("Fill in email, password and @handle.")
        type("Email", "ann@example.com")
        type("Password", "secret1")
        // The test expects "@Bob" to collide with the existing handle bob.
        type("@handle", "@Bob")
        click("Sign up")
        see("That @handle is taken.")
        click("Already a member? Log in")
        type("Email", "bob@example.com")
        type("Password", "secret2")
        click("Log in")
        see("Wrong email or password.")
        back()
        see("Create your account")
        back()
        see("Members only social club")
    }

    @Test
    fun logOutFromHomeOrMembershipLandsOnLogin() {
        account("ann")
        launch()
        click("Join another membership")
        see("New here? Sign up")
        assertNull(MembershipStore.loadUserId(context))
        type("Email", "ann@example.com")
        type("Password", "secret1")
        click("Log in")
        click("  Active member")
        click("Back to presets")
        see("New here? Sign up")
        assertNull(MembershipStore.loadUserId(context))
    }
}
