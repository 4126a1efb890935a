package stream.truthpower.noddedon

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
        see("Account created \u2014 please log in.")
        see("ann@example.com")
        type("Password", "secret1")
        click("Log in")
        see("Not a member")
    }
}
