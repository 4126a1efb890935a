/*
 * UI tests of island events. They cover creating a now event and toggling RSVP, a non-founder's
 * view and refusals, a founder scheduling and cancelling an event, and Events opened with no
 * island. Setup uses AppTest's account and island helpers, and the second test also creates an
 * event directly with the client before launch.
 */
package stream.truthpower.noddedon

import kotlinx.coroutines.runBlocking
import org.junit.Test

class EventsTest : AppTest() {
    @Test
    fun nowEventFromAnIslandListsAndRsvpToggles() {
        island(account("ann"))
        launch()
        click("Islands")
        click("Harbour")
        click("Events")
        see("No events yet.")
        type("Where", "The pier")
        click("Create event")
        see("Event created.")
        see("Happening now")
        see("Where: The pier")
        see("By @ann")
        click("I'm going")
        see("1 going")
        see("@ann")
        click("Not going")
        see("0 going")
        // After Not going, the attendee list no longer shows ann's handle.
        gone("@ann")
        click("Back")
        see("Nod someone on")
        click("Events")
        see("New event")
        back()
        see("Nod someone on")
    }

    @Test
    fun memberSeesTheIslandsEventsFromHomeAndIsRefusedBadEvents() {
        // ann founds the island without signing in, so the app runs as bob, a plain member.
        val ann = account("ann", signIn = false)
        val id = island(ann, account("bob"))
        runBlocking { createEvent(id, ann.userId, "NOW", null, "PLACE", "The pier", "") }
        launch()
        click("Events")
        see("Where: The pier")
        see("By @ann")
        // The event belongs to ann's island and bob is not its founder, so he gets no Cancel event
        // button.
        gone("Cancel event")
        click("Create event")
        see("Add a place or a meeting link.")
        click("Scheduled")
        type("Date (YYYY-MM-DD)", "2030-06-01")
        type("Time (HH:MM)", "18:30")
        type("Where", "The pier")
        click("Create event")
        see("Only the founder can schedule events.")
    }

    @Test
    fun founderSchedulesAnEventThenCancelsIt() {
        island(account("ann"))
        launch()
        click("Events")
        click("Scheduled")
        type("Where", "The pier")
        click("Create event")
        see("Pick a date and time.")
        type("Date (YYYY-MM-DD)", "2030-06-01")
        type("Time (HH:MM)", "18:30")
        click("Create event")
        // The date and time typed as 2030-06-01 and 18:30 are expected back in this short weekday
        // form.
        see("Sat 1 Jun, 18:30")
        click("Cancel event")
        see("Cancelled")
        gone("Cancel event")
        gone("I'm going")
    }

    @Test
    fun eventsFromHomeWithoutAnIslandSaysSo() {
        account("ann")
        launch()
        click("Events")
        see("You're not in an island yet", substring = true)
        gone("New event")
        click("Back")
        see("Welcome back")
        click("Events")
        see("You're not in an island yet", substring = true)
        back()
        see("Welcome back")
    }
}
