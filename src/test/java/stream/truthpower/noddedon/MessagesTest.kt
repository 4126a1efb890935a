/*
 * Exercises direct messages: the thread list, opening a thread, sending, deleting, blocking,
 * reporting, and refusal between members who share no island. Accounts, islands and messages are
 * seeded on the stub through suspend calls inside runBlocking before launch(). The ordering
 * matters because the stub refuses any message between users who share no island.
 */
package stream.truthpower.noddedon

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MessagesTest : AppTest() {
    /**
     * Both accounts are set by pair() before any test reads them.
     */
    private lateinit var ann: AuthUser
    private lateinit var bob: AuthUser

    /** Ann (signed in here) and Bob share an island; Bob has written to Ann. */
    private fun pair() {
        bob = account("bob", signIn = false)
        ann = account("ann")
        island(ann, bob)
        // This is sent after island(), so the stub's shared-island check passes.
        runBlocking { sendMessage(bob.userId, "ann", "Hi Ann") }
    }

    private fun openThread() {
        launch()
        click("Messages")
        click("@bob")
    }

    /**
     * Matches the message text but excludes the editable field, which can hold the same text. The
     * wait only ends once the sent message itself is listed.
     */
    private fun seeMessage(body: String) = waitFor(hasText(body) and !hasSetTextAction())

    /**
     * Takes the node's top edge in root coordinates so tests can compare vertical order.
     */
    private fun top(body: String) = compose.onNode(hasText(body)).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun messagesListsThreadsThatOpenAndSend() {
        pair()
        runBlocking {
            sendMessage(ann.userId, "bob", "Hi Bob")
            // The stub strips a leading "@" and lowercases handles, so "@ann" reaches Ann.
            sendMessage(bob.userId, "@ann", "Are you there?")
        }
        launch()
        click("Messages")
        // Ann has sent one message ("Hi Bob"), and the stub reports a cap of 30.
        see("1/30 messages")
        see("Are you there?")
        // Bob's two messages to Ann are both unread.
        see("2 new")
        click("@bob")
        see("Hi Ann")
        // Message ids only grow, so the thread lists oldest at the top: Hi Ann, then Hi Bob, then
        // Are you there?.
        assertTrue(top("Hi Ann") < top("Hi Bob") && top("Hi Bob") < top("Are you there?"))
        type("Message", "See you soon")
        click("Send")
        seeMessage("See you soon")
        click("Back")
        see("You: See you soon")
        see("2/30 messages")
        // Opening the thread marked Bob's messages read in the stub.
        gone("2 new")
        click("@bob")
        see("Hi Ann")
        back()
        see("You: See you soon")
        back()
        see("Welcome back")
        click("Messages")
        click("Back")
        see("Welcome back")
    }

    @Test
    fun deletingMyMessageTakesItOff() {
        pair()
        runBlocking { sendMessage(ann.userId, "bob", "Oops") }
        openThread()
        see("Oops")
        click("Delete")
        gone("Oops")
        see("Hi Ann")
    }

    @Test
    fun blockRefusesSendingUntilUnblock() {
        pair()
        runBlocking { blockUser(bob.userId, "ann") }
        openThread()
        see("This member has blocked you.")
        // Bob lifts his block on the server. Ann then blocks Bob, so the stub still refuses
        // sending, this time because of Ann's own block.
        runBlocking { unblockUser(bob.userId, "ann") }
        click("Block")
        see("Unblock")
        gone("This member has blocked you.")
        type("Message", "Still there?")
        click("Send")
        see("You can't message this person.")
        click("Unblock")
        see("Block")
        // The typed text stays in the field after a refused send, so Send works without typing
        // again.
        click("Send")
        seeMessage("Still there?")
        gone("You can't message this person.")
    }

    @Test
    fun reportNeedsAReasonAndIsSent() {
        pair()
        openThread()
        click("Report")
        // An empty reason is refused before anything is sent.
        click("Submit report")
        see("Say what happened.")
        type("What happened?", "Spam")
        click("Submit report")
        see("Report sent. Thank you.")
        gone("Report @bob")
    }

    @Test
    fun memberSharingNoIslandIsRefused() {
        val zed = account("zed", signIn = false)
        ann = account("ann")
        // Zed shares no island with Ann. The stub's reason text is turned into the sentence shown
        // to users.
        val r = runBlocking { sendMessage(ann.userId, zed.handle, "Hi") } as SendResult.Failure
        assertEquals("You can only message members you share an island with.", friendlyMessageReason(r.reason))
    }
}
