/*
 * Shows one screen at a time for a single-activity app, driven by one saveable screen value plus a
 * set of saveable holders that carry data between screens: which island, profile, thread or events
 * filter to show. Each holder also records where the user came from, so back navigation can return
 * there. Each holder is written in the navigation callback just before the screen value changes,
 * and read when the target screen composes or its back handler fires. The first screen comes from
 * MembershipStore. After login, and after a voucher is redeemed, the app goes through
 * loggedInDestination to choose between Home and Membership.
 */
package stream.truthpower.noddedon

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/**
 * The whole navigation graph. A single [Screen] state value decides what is on
 * screen. The Welcome screen has no back handler, so the system back button
 * there closes the app. Logged-in users are routed to Home when a voucher code
 * is stored locally, otherwise to Membership.
 */
internal val MainActivityContent: @Composable (PaddingValues) -> Unit = { innerPadding ->
    val context = LocalContext.current
    val screen = rememberSaveable {
        // The initializer runs only when there is no saved value, so after a configuration change
        // or process restore the stored user is not checked again and the saved screen wins.
        mutableStateOf(
            if (MembershipStore.loadUserId(context) != null) {
                loggedInDestination(context)
            } else {
                Screen.Welcome
            }
        )
    }
    val loginPrefill = rememberSaveable { mutableStateOf("") }
    val signupNotice = rememberSaveable { mutableStateOf<String?>(null) }
    val membershipFromHome = rememberSaveable { mutableStateOf(false) }
    val profileUserId = rememberSaveable { mutableStateOf<String?>(null) }
    val profileCanMessage = rememberSaveable { mutableStateOf(false) }
    val profileBackTarget = rememberSaveable { mutableStateOf(Screen.Island) }
    val currentIsland = rememberSaveable { mutableStateOf<String?>(null) }
    val eventsIslandId = rememberSaveable { mutableStateOf<String?>(null) }
    val eventsFromIsland = rememberSaveable { mutableStateOf(false) }
    val selectedThreadId = rememberSaveable { mutableStateOf<String?>(null) }
    val threadFromProfile = rememberSaveable { mutableStateOf(false) }
    val pendingOpenThread = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // The route is read only when this content first enters composition, because the effect is
        // keyed on Unit. Only routes of the form "thread:<id>" with a non-empty id are taken:
        // "thread:abc" yields "abc", while a bare "thread:" is neither used nor cleared.
        val route = MainActivity.pendingOpenRoute.value
        if (route != null && route.startsWith("thread:") && route.length > 7) {
            // The shared route is cleared before the id is kept, so a later run of this effect
            // does not open the same thread again. The local holder uses plain remember, so the id
            // does not survive a saved-state restore.
            MainActivity.pendingOpenRoute.value = null
            pendingOpenThread.value = route.substring(7)
        }
    }
    when (screen.value) {
        Screen.Welcome -> {
            // Welcome is the only screen that receives the pending thread id. The other screens
            // never see it.
            WelcomeScreen(Modifier.padding(innerPadding), pendingOpenThread.value, {
                screen.value = Screen.Signup
            })
        }
        Screen.Signup -> {
            BackHandler { screen.value = Screen.Welcome }
            SignupScreen(Modifier.padding(innerPadding), {
                // Going to Login by hand resets the prefill and the notice, so stale values from
                // an earlier signup are not shown. After a successful signup, the registered email
                // and a notice are passed instead.
                loginPrefill.value = ""
                signupNotice.value = null
                screen.value = Screen.Login
            }, { registeredEmail ->
                loginPrefill.value = registeredEmail
                signupNotice.value = "Account created \u2014 please log in."
                screen.value = Screen.Login
            })
        }
        Screen.Login -> {
            BackHandler { screen.value = Screen.Signup }
            LoginScreen(Modifier.padding(innerPadding), loginPrefill.value, signupNotice.value, {
                screen.value = Screen.Signup
            }, {
                // After login, the voucher check decides the destination: Home if a voucher code
                // is stored, otherwise Membership.
                screen.value = loggedInDestination(context)
            })
        }
        Screen.Home -> {
            // Back from Home goes to Welcome but leaves the stored user in place. Only the logout
            // callback below clears it.
            BackHandler { screen.value = Screen.Welcome }
            HomeScreen(Modifier.padding(innerPadding), {
                // The user is cleared before the screen changes, so a later loggedInDestination or
                // startup check sees no logged-in user.
                MembershipStore.clearUser(context)
                loginPrefill.value = ""
                signupNotice.value = null
                screen.value = Screen.Login
            }, {
                // This flag decides where the Membership back handler returns. True sends it to
                // Home; the second Membership entry below sets false, which sends it to Welcome.
                membershipFromHome.value = true
                screen.value = Screen.Membership
            }, {
                screen.value = Screen.Notices
            }, {
                screen.value = Screen.Islands
            }, {
                // Clears any island id left from an island visit, so the events screen receives
                // null.
                eventsIslandId.value = null
                // False makes the Events back target Home rather than the island the user may have
                // visited earlier.
                eventsFromIsland.value = false
                screen.value = Screen.Events
            }, {
                screen.value = Screen.Messages
            }, {
                screen.value = Screen.Members
            }, {
                screen.value = Screen.Invite
            }, {
                membershipFromHome.value = false
                screen.value = Screen.Membership
            })
        }
        Screen.Invite -> {
            BackHandler { screen.value = Screen.Home }
            InviteScreen(Modifier.padding(innerPadding), {
                screen.value = Screen.Home
            })
        }
        Screen.Notices -> {
            BackHandler { screen.value = Screen.Home }
            NoticesScreen(Modifier.padding(innerPadding), {
                screen.value = Screen.Home
            })
        }
        Screen.Islands -> {
            BackHandler { screen.value = Screen.Home }
            IslandsListScreen(
                modifier = Modifier.padding(innerPadding),
                onBack = {
                    screen.value = Screen.Home
                },
                onOpenIsland = { id ->
                    currentIsland.value = id
                    screen.value = Screen.Island
                },
                onFoundIsland = {
                    screen.value = Screen.FoundIsland
                }
            )
        }
        Screen.FoundIsland -> {
            BackHandler { screen.value = Screen.Islands }
            FoundIslandScreen(Modifier.padding(innerPadding), {
                screen.value = Screen.Islands
            }, { id ->
                currentIsland.value = id
                screen.value = Screen.Island
            })
        }
        Screen.Island -> {
            BackHandler { screen.value = Screen.Islands }
            // If no island was ever chosen, an empty id is passed rather than null.
            IslandScreen(
                islandId = currentIsland.value ?: "",
                modifier = Modifier.padding(innerPadding),
                onBack = {
                    screen.value = Screen.Islands
                },
                onOpenEvents = { id ->
                    eventsIslandId.value = id
                    eventsFromIsland.value = true
                    screen.value = Screen.Events
                },
                onOpenProfile = { uid, canMessage ->
                    profileUserId.value = uid
                    profileCanMessage.value = canMessage
                    profileBackTarget.value = Screen.Island
                    screen.value = Screen.Profile
                }
            )
        }
        Screen.Members -> {
            BackHandler { screen.value = Screen.Home }
            MembersScreen(Modifier.padding(innerPadding), {
                screen.value = Screen.Home
            }, { uid ->
                profileUserId.value = uid
                // Profiles opened from the member list never allow messaging. The back target is
                // recorded here so that Profile's back handler returns to Members.
                profileCanMessage.value = false
                profileBackTarget.value = Screen.Members
                screen.value = Screen.Profile
            })
        }
        Screen.Profile -> {
            // The back target is read when back is pressed, so it always matches the screen that
            // last opened the profile.
            BackHandler { screen.value = profileBackTarget.value }
            ProfileScreen(
                uid = profileUserId.value ?: "",
                canMessage = profileCanMessage.value,
                modifier = Modifier.padding(innerPadding),
                onMessage = { handle ->
                    selectedThreadId.value = handle
                    threadFromProfile.value = true
                    screen.value = Screen.Thread
                },
                onBack = {
                    screen.value = profileBackTarget.value
                }
            )
        }
        Screen.Events -> {
            // Recomputed on every composition from the saved flag. Both the system back handler
            // and the on-screen back button use this same value.
            val backTarget = if (eventsFromIsland.value) Screen.Island else Screen.Home
            BackHandler { screen.value = backTarget }
            EventsScreen(
                modifier = Modifier.padding(innerPadding),
                islandId = eventsIslandId.value,
                onBack = {
                    screen.value = backTarget
                }
            )
        }
        Screen.Messages -> {
            BackHandler { screen.value = Screen.Home }
            MessagesScreen(
                modifier = Modifier.padding(innerPadding),
                onBack = {
                    screen.value = Screen.Home
                },
                onOpenThread = { handle ->
                    selectedThreadId.value = handle
                    threadFromProfile.value = false
                    screen.value = Screen.Thread
                }
            )
        }
        Screen.Thread -> {
            // Going back from a thread opened on a profile reopens Profile. The profile's uid and
            // back target are still held in their saved holders, so it shows the same user and
            // returns to the same place.
            val backTarget = if (threadFromProfile.value) Screen.Profile else Screen.Messages
            BackHandler { screen.value = backTarget }
            ThreadScreen(
                threadId = selectedThreadId.value ?: "",
                modifier = Modifier.padding(innerPadding),
                onBack = {
                    screen.value = backTarget
                }
            )
        }
        Screen.Membership -> {
            BackHandler {
                // System back does not log out: it returns to Home or Welcome, depending on how
                // Membership was entered.
                screen.value = if (membershipFromHome.value) Screen.Home else Screen.Welcome
            }
            // Unlike system back, the on-screen back clears the stored user, resets the login form
            // and goes to Login.
            MembershipScreen(
                modifier = Modifier.padding(innerPadding),
                onBack = {
                    MembershipStore.clearUser(context)
                    loginPrefill.value = ""
                    signupNotice.value = null
                    screen.value = Screen.Login
                },
                onSupport = {
                    screen.value = Screen.Policy
                },
                onRedeem = {
                    screen.value = Screen.EnterVoucher
                }
            )
        }
        Screen.EnterVoucher -> {
            BackHandler { screen.value = Screen.Membership }
            // When done, the destination is worked out again: if a voucher code is now stored the
            // user lands on Home, otherwise Membership is shown again.
            EnterVoucherScreen(
                modifier = Modifier.padding(innerPadding),
                onBack = {
                    screen.value = Screen.Membership
                },
                onDone = {
                    screen.value = loggedInDestination(context)
                }
            )
        }
        Screen.Policy -> {
            BackHandler { screen.value = Screen.Membership }
            // No back callback is given to this screen, so only the system back handler returns to
            // Membership.
            PolicyScreen(
                modifier = Modifier.padding(innerPadding)
            )
        }
    }
}

/**
 * Picks the destination for a logged-in user from whether MembershipStore holds a voucher code. A
 * non-null code gives Home and null gives Membership. It is called at startup, after login and
 * after voucher entry, and each call reads the store again.
 */
private fun loggedInDestination(context: Context): Screen {
    return if (MembershipStore.loadVoucherCode(context) != null) Screen.Home else Screen.Membership
}
