/*
 * Draws the signed-in home screen as one scrolling column: a greeting with the stored email, a
 * membership card, a two-column Explore grid and a join button, with each tap handed to a
 * caller-supplied callback. Stored account details are read once from MembershipStore, and the
 * membership status comes from rememberMembershipStatus. Whenever that status changes to Inactive,
 * NotMember or Error, a side effect reports it through onNotActive; the screen does not navigate
 * by itself. Grid tiles are taken by index from featureTiles and paired with their callbacks in
 * HomeScreen, so the list order and the pairing must match.
 */
package stream.truthpower.noddedon

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import stream.truthpower.noddedon.ui.theme.NoddedOnTheme

// An Explore-grid entry: icon, label, and whether it is still a placeholder; marked "coming soon"
// unless told otherwise.
private data class FeatureTile(val emoji: String, val title: String, val comingSoon: Boolean = true)

// Ordered for the Explore grid, two tiles per row.
private val featureTiles = listOf(
    FeatureTile("📅", "Events", comingSoon = false),
    FeatureTile("👥", "Members", comingSoon = false),
    FeatureTile("🏝️", "Islands", comingSoon = false),
    FeatureTile("📣", "Notices", comingSoon = false),
    FeatureTile("💬", "Messages", comingSoon = false),
    FeatureTile("📲", "Invite", comingSoon = false)
)

// Signed-in home: membership card, Explore tiles and a join button.
@Composable
fun HomeScreen(
    modifier: Modifier = Modifier,
    onJoin: () -> Unit = {},
    onMembershipClick: () -> Unit = {},
    onNotices: () -> Unit = {},
    onIslands: () -> Unit = {},
    onEvents: () -> Unit = {},
    onMessages: () -> Unit = {},
    onMembers: () -> Unit = {},
    onInvite: () -> Unit = {},
    // Called when the membership status is inactive, not a member, or an error.
    onNotActive: () -> Unit = {},
) {
    val context = LocalContext.current
    // remember with no keys reads the store only when the screen enters composition, so a later
    // change to the stored email is not shown until the screen is composed again.
    val email = remember { MembershipStore.loadUserEmail(context) }
    // Prefers the email and falls back to the user id; it is null only when both are missing,
    // which hides the "Logged in as" line further down.
    val account = remember { MembershipStore.loadUserEmail(context) ?: MembershipStore.loadUserId(context) }

    val status = rememberMembershipStatus()

    // Keyed on status, so the block runs again only when the status value changes; an unchanged
    // status does not call onNotActive a second time.
    LaunchedEffect(status) {
        when (status) {
            is MembershipStatus.Inactive, is MembershipStatus.NotMember, is MembershipStatus.Error -> onNotActive()
            else -> {}
        }
    }

    // A lighter green on dark backgrounds and a darker one on light backgrounds; the same value
    // colours both the dot and the "Active member" label.
    val statusGreen = if (isSystemInDarkTheme()) Color(0xFF7CD992) else Color(0xFF2E7D32)

    // Padding comes after verticalScroll, so the 24dp inset is part of the scrolled content and
    // scrolls with it instead of staying fixed around the viewport.
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(16.dp))
        Image(
            painter = painterResource(R.drawable.noddedon_logo),
            contentDescription = "NoddedOn logo",
            modifier = Modifier.height(56.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(16.dp))
        Text("Welcome back", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)
        if (email != null) {
            Spacer(Modifier.height(4.dp))
            Text(email, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        Spacer(Modifier.height(24.dp))

        // Membership card; any status other than Active shows the checking row.
        Card(modifier = Modifier.fillMaxWidth().clickable { onMembershipClick() }) {
            Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.Start) {
                // Binding the subject to s gives the Active branch a smart-cast value, so
                // validUntil can be read without a cast.
                when (val s = status) {
                    is MembershipStatus.Active -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(10.dp).background(statusGreen, CircleShape))
                            Text("  Active member", style = MaterialTheme.typography.titleLarge, color = statusGreen)
                        }
                        Spacer(Modifier.height(6.dp))
                        // A null validUntil falls back to the generic sentence; otherwise the
                        // value is inserted through string interpolation.
                        Text(
                            if (s.validUntil != null) "Valid until ${s.validUntil}" else "Your membership is active.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    else -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                            Text("  Checking membership…", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))

        Text(
            "Explore",
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Tiles are picked by fixed index: 0 goes with onEvents, 1 with onMembers, 2 with
        // onIslands, 3 with onNotices, 4 with onMessages and 5 with onInvite. Reordering
        // featureTiles without changing these calls would show one label but run another tile's
        // action, and a list shorter than six throws IndexOutOfBoundsException.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FeatureTileCard(featureTiles[0], onEvents)
            FeatureTileCard(featureTiles[1], onMembers)
        }
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FeatureTileCard(featureTiles[2], onIslands)
            FeatureTileCard(featureTiles[3], onNotices)
        }
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FeatureTileCard(featureTiles[4], onMessages)
            FeatureTileCard(featureTiles[5], onInvite)
        }

        Spacer(Modifier.height(24.dp))
        // If no email is stored, the user id is shown here instead, while the greeting above shows
        // no address at all.
        if (account != null) {
            Text(
                "Logged in as $account",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
        }
        // Fills the full width so it lines up with the card and the tile rows above it.
        Button(onClick = onJoin, modifier = Modifier.fillMaxWidth()) { Text("Join another membership") }
        Spacer(Modifier.height(16.dp))
    }
}

// An Explore tile taking half of its row; placeholders dim the icon and
// show a "Coming soon" badge.
@Composable
private fun RowScope.FeatureTileCard(tile: FeatureTile, onClick: () -> Unit) {
    // weight(1f) splits the row equally. With two tiles and 12dp spacing, each tile gets half of
    // the remaining width. The fixed 132dp height keeps tiles with and without the badge the same
    // size.
    Card(
        modifier = Modifier.weight(1f).height(132.dp)
            .clickable { onClick() },
    ) {
        Column(
            Modifier.fillMaxSize().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Placeholder icons are drawn at 85% opacity; live tiles use full opacity.
            Text(
                tile.emoji,
                fontSize = 30.sp,
                modifier = Modifier.alpha(if (tile.comingSoon) 0.85f else 1f),
            )
            Spacer(Modifier.height(8.dp))
            Text(tile.title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
            // None of the current featureTiles entries set comingSoon, so none of them shows this
            // badge, and every tile stays clickable either way.
            if (tile.comingSoon) {
                Spacer(Modifier.height(6.dp))
                // RoundedCornerShape(50) rounds each corner by 50 percent of the size, which turns
                // the small label box into a pill.
                Box(
                    Modifier
                        .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(50))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                ) {
                    Text("Coming soon", color = MaterialTheme.colorScheme.onSecondaryContainer, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}


/**
 * Renders the screen inside the app theme with every callback left at its default no-op, so taps
 * in the preview do nothing.
 */
@Preview(showBackground = true)
@Composable
fun HomeScreenPreview() {
    NoddedOnTheme {
        HomeScreen()
    }
}
