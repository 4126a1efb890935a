/*
 * Checks profile screens reached from islands, members and home: saving a bio, writing notes only
 * about someone one nodded in, opening a thread from an island profile, the invite list and the
 * notices page. Extra members are seeded on the stub with nodOnHandle before launch().
 */
package stream.truthpower.noddedon

import kotlinx.coroutines.runBlocking
import org.junit.Test

class ProfileTest : AppTest() {
    private fun openHarbour() {
        click("Islands")
        click("Harbour")
    }

    @Test
    fun myBioIsSavedAndShownAfterReopening() {
        island(account("ann"))
        launch()
        openHarbour()
        click("@ann")
        // The label is matched exactly, including the em dash.
        type("About you (sex ed reminder \u2014 keep it kind, no private info)", "Loves tide pools")
        click("Save bio")
        see("Saved")
        click("Back")
        see("Nod someone on")
        click("@ann")
        see("Loves tide pools")
        // The "Saved" mark is not kept after the profile is reopened.
        gone("Saved")
        back()
        see("Nod someone on")
    }

    @Test
    fun notesOnlyAboutSomeoneINoddedIn() {
        val ann = account("ann")
        val bob = account("bob", signIn = false)
        val id = island(ann, bob)
        // Bob, not Ann, nods Carl on, so Carl's referrer and nodder is Bob.
        runBlocking { nodOnHandle(id, bob.userId, "carl".also { account(it, signIn = false) }) }
        launch()
        click("Members")
        click("@carl")
        type("Your note", "Great cook")
        click("Save note")
        // The stub allows notes only from a referrer or nodder of the subject on some island, and
        // Ann is neither for Carl.
        see("You can only write about someone you nodded in.")
        gone("Message")
        click("Back")
        click("@bob")
        see("Nothing written yet.")
        gone("Message")
        type("Your note", "Kind and punctual")
        // The stub accepts this note, so island(ann, bob) makes Ann one of Bob's referrers or
        // nodders.
        click("Save note")
        see("Saved")
        // A saved note is listed with its author's handle.
        see("@ann")
        gone("Nothing written yet.")
        back()
        click("@bob")
        see("Kind and punctual")
    }

    @Test
    fun messageFromAnIslandProfileOpensThatThread() {
        val ann = account("ann")
        val bob = account("bob", signIn = false)
        val id = island(ann, bob)
        runBlocking { nodOnHandle(id, bob.userId, "carl".also { account(it, signIn = false) }) }
        launch()
        openHarbour()
        click("@carl")
        see("Write about @carl")
        gone("Message")
        back()
        click("@bob")
        click("Message")
        see("Block")
        see("@bob")
        gone("Write about @bob")
        click("Back")
        see("Write about @bob")
        click("Message")
        see("Block")
        back()
        see("Write about @bob")
        click("Back")
        see("Nod someone on")
    }

    @Test
    fun inviteShowsMyHandleAndMyInvites() {
        island(account("ann"), account("bob", signIn = false))
        launch()
        click("Invite")
        see("Your handle: @ann")
        // Bob is listed as joined because he is a member of the island he was nodded on to.
        see("joined")
        click("Back")
        see("Welcome back")
        click("Invite")
        see("joined")
        back()
        see("Welcome back")
        // The invite list is no longer shown after back.
        gone("Your invites")
    }

    @Test
    fun noticesOpensFromHomeAndBackReturns() {
        account("ann")
        launch()
        click("Notices")
        see("No notices yet.")
        click("Back")
        see("Welcome back")
        gone("No notices yet.")
        click("Notices")
        see("No notices yet.")
        back()
        see("Welcome back")
        gone("No notices yet.")
    }
}
