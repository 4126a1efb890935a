/*
 * UI tests of islands. They cover founding a gated island, changing the nod rule, refused nods,
 * the role and waiting lines in the island list, and opening members' profiles and events. Most
 * setup runs through AppTest's client helpers, and only the signed-in account is driven through
 * the UI. The runBlocking calls act as other members between screens.
 */
package stream.truthpower.noddedon

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Test

class IslandsTest : AppTest() {
    /**
     * Replaces the field's whole text, unlike type, which appends, so a value already in the field
     * is overwritten rather than added to.
     */
    private fun retype(label: String, text: String) {
        waitFor(hasText(label) and hasSetTextAction())
        compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)
    }

    private fun openIsland(name: String = "Harbour") {
        launch()
        click("Islands")
        click(name)
    }

    @Test
    fun foundAGatedIslandFromHome() {
        account("ann")
        launch()
        click("Islands")
        click("Found an island")
        click("Back")
        see("You're not in any island yet.")
        click("Found an island")
        see("Island name")
        back()
        click("Found an island")
        type("Island name", "Knitters")
        click("Fan Club")
        see("Needs the platform owner's approval \u2014 your island waits until then.")
        click("A percentage")
        retype("Percent", "50")
        click("Found island")
        see("Nod rule: 50% of members must nod.")
        see("Knitters")
        see("Fan Club")
        see("@ann")
        see("Founder")
        click("Back")
        see("Waiting for approval")
        see("Your role: founder")
        back()
        see("Welcome back")
    }

    @Test
    fun founderSetsARuleOfTwoAndASecondNodAdmits() {
        val bob = account("bob", signIn = false)
        account("cat", signIn = false)
        // ann founds Harbour with bob in it and is the only account signed in on the device; cat
        // has an account but no island.
        val id = island(account("ann"), bob)
        openIsland()
        click("Change nod rule")
        click("A percentage")
        retype("Percent", "150")
        // The test expects a 150 percent rule to leave Save disabled.
        compose.onNode(hasText("Save")).assertIsNotEnabled()
        click("A set number")
        retype("Nods", "2")
        click("Save")
        see("Nod rule: 2 members must nod.")
        see("2 members \u00b7 a newcomer now needs 2 nods to get in.")
        type("@handle", "@cat")
        click("Nod on")
        see("Nodded \u2014 1/2 nods")
        see("brought in by @ann \u00b7 1/2 nods")
        // bob's second nod is given through the client, making 2 of 2, so after reopening, cat
        // shows as nodded in rather than waiting.
        runBlocking { nodPending(id, bob.userId, "cat") }
        click("Back")
        click("Harbour")
        see("Nodded in by @ann, @bob")
        gone("Waiting to be nodded on")
        click("@cat")
        see("Message")
        back()
        see("Change nod rule")
    }

    @Test
    fun refusedNodsSayWhy() {
        val bob = account("bob", signIn = false)
        account("cat", signIn = false)
        val ann = account("ann")
        val id = island(ann, bob)
        // The rule of 2 and ann's first nod on cat are set up before launch, so the Nod clicked
        // below is ann's repeat.
        runBlocking {
            updateNodRule(id, ann.userId, "COUNT", 2)
            nodOnHandle(id, ann.userId, "cat")
        }
        openIsland()
        type("@handle", "nobody")
        click("Nod on")
        see("No member with that handle.")
        click("Nod")
        see("You've already nodded for them.")
    }

    @Test
    fun listShowsMyRoleAndWhereIWait() {
        val bob = account("bob", signIn = false)
        val cat = account("cat", signIn = false)
        val ann = account("ann")
        // bob founds both islands. ann is a member of Harbour, and in Pier she waits with 1 of the
        // 2 nods she needs.
        island(bob, ann)
        val pier = island(bob, cat, name = "Pier")
        runBlocking {
            updateNodRule(pier, bob.userId, "COUNT", 2)
            nodOnHandle(pier, bob.userId, "ann")
        }
        openIsland()
        see("Nodded in by @bob")
        back()
        see("Your role: member")
        see("Waiting to be nodded in")
        see("Pier")
        see("1/2 nods")
        click("Back")
        see("Welcome back")
    }

    @Test
    fun membersOpensAFellowMembersProfile() {
        val bob = account("bob", signIn = false)
        island(account("ann"), bob)
        launch()
        click("Members")
        see("Harbour")
        back()
        click("Members")
        click("@bob")
        see("What friends say")
        back()
        see("Harbour")
        click("Back")
        see("Welcome back")
    }

    @Test
    fun eventsOpensThatIslandsEvents() {
        val bob = account("bob")
        island(account("ann", signIn = false), bob)
        // bob is signed in and founds Pier, so he sees Change nod rule there but not in Harbour,
        // which ann founded.
        val pier = island(bob, name = "Pier")
        runBlocking { createEvent(pier, bob.userId, "NOW", null, "PLACE", "Boathouse", "") }
        openIsland("Pier")
        click("Events")
        see("Where: Boathouse")
        back()
        click("Events")
        see("Where: Boathouse")
        click("Back")
        see("Change nod rule")
        click("Back")
        click("Harbour")
        see("@bob")
        gone("Change nod rule")
    }
}
