/*
 * Renders a notifications screen: a loader fetches the list through the api, and a screen keeps a
 * local mutable copy from which the unread count, the header subtitle, the count pill and the
 * cards are all derived. Tapping an unread card rewrites that entry in the local copy first, then
 * asks the api to mark it read, and drops any failure. The test button sends a test notification
 * and changes its label only on success. Cards animate the avatar color, icon tint and unread dot
 * from the unread flag, and the kind string picks each card's icon by substring.
 */
package com.drarolix.ui.showcase

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.drarolix.core.model.NotificationDto
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Live notifications screen: loads the list, shows an animated unread-count
 * pill and a test-send button, reveals rows with a per-row stagger and press
 * scale feedback, marks a row read on tap, and has an empty state.
 */
@Composable
fun LiveNotifications(api: GcApi, modifier: Modifier = Modifier) {
    // Remembering the suspend lambda keyed on api keeps the same function instance across
    // recompositions, so LiveLoader gets a new loader only when a different api is passed in.
    val load: suspend () -> List<NotificationDto> = remember(api) {
        suspend { api.notifications() }
    }
    // The content lambda ignores its second parameter and hands only the loaded list to the
    // screen.
    LiveLoader("Завантажуємо сповіщення…", load, modifier) { loaded, _ ->
        NotificationsScreen(api, loaded)
    }
}

/**
 * Holds all editable state for one loaded list, and every derived value is recomputed from that
 * state on each recomposition.
 */
@Composable
private fun NotificationsScreen(api: GcApi, loaded: List<NotificationDto>) {
    val scope = rememberCoroutineScope()
    // The mutable snapshot list is keyed on loaded, so a new loaded list replaces it and discards
    // any read marks made locally; edits never touch loaded itself.
    val items = remember(loaded) { mutableStateListOf<NotificationDto>().apply { addAll(loaded) } }
    // Because items is snapshot state, a write to it recomposes this function and the count
    // follows; for example, three unread rows and one tap give 2.
    val unread = items.count { it.unread }

    GcScreen {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(GcSpace.xl)
                .padding(bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
        ) {
            // With unread at 0 the subtitle switches to the all-read text; otherwise plural gets
            // the count and three word forms to pick from.
            LiveHeader(
                "ЦЕНТР",
                "Сповіщення",
                if (unread > 0) "$unread ${plural(unread, "непрочитане", "непрочитані", "непрочитаних")}"
                else "Усе прочитано — чисто.",
            )

            // Actions row: unread pill (animated) + send test.
            Row(
                horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The pill expands in only when the count goes from 0 to a positive number and
                // shrinks out when it returns to 0; changes between positive counts roll inside
                // UnreadPill instead.
                AnimatedVisibility(
                    visible = unread > 0,
                    enter = fadeIn(GcMotion.fade()) + expandHorizontally(GcMotion.gentle()),
                    exit = fadeOut(GcMotion.fade()) + shrinkHorizontally(GcMotion.gentle()),
                ) {
                    UnreadPill(unread)
                }
                // This flag lives only in composition, so it survives recomposition but resets if
                // the screen leaves composition.
                var tested by remember { mutableStateOf(false) }
                GcButton(
                    if (tested) "Надіслано" else "Тестове",
                    {
                        scope.launch {
                            // The flag is set only when the call returns without throwing, so a
                            // failed send keeps the original label and can be retried; once the
                            // flag is true, later taps launch a coroutine that does nothing.
                            if (!tested && runCatching { api.sendTestNotification() }.isSuccess) {
                                tested = true
                            }
                        }
                    },
                    variant = GcButtonVariant.Ghost,
                )
            }

            // The empty-state button sends a test notification but does not set tested, and it
            // ignores the result; this code does not add anything to items afterward.
            if (items.isEmpty()) {
                NotificationsEmpty(onTest = {
                    scope.launch { runCatching { api.sendTestNotification() } }
                })
            } else {
                // The index both sets each row's reveal stagger and locates the entry to replace,
                // so rows are identified by position, not by id.
                items.forEachIndexed { i, n ->
                    NotificationCard(
                        n,
                        Modifier.staggerReveal(i),
                        onTap = {
                            if (n.unread) {
                                // The local list is updated before the network call, so the card
                                // restyles at once; a failed mark-read call is swallowed and the
                                // row stays shown as read. Tapping a row that is already read does
                                // nothing.
                                items[i] = n.copy(status = "read")
                                scope.launch { runCatching { api.markNotificationRead(n.id) } }
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Every visual change on the card follows one boolean, n.unread, so replacing the list entry is
 * enough to animate it.
 */
@Composable
private fun NotificationCard(
    n: NotificationDto,
    modifier: Modifier = Modifier,
    onTap: () -> Unit,
) {
    val c = GcTheme.colors
    val isUnread = n.unread
    val avatarBg by animateColorAsState(
        if (isUnread) c.accentSoft else c.surfaceInset,
        GcMotion.fade(), label = "avatarBg",
    )
    val iconTint by animateColorAsState(
        if (isUnread) c.accent else c.fgSubtle,
        GcMotion.fade(), label = "iconTint",
    )
    // One 0-to-1 value drives the dot's alpha and both scales, so the dot fades and shrinks
    // together.
    val dot by animateFloatAsState(if (isUnread) 1f else 0f, GcMotion.snappy(), label = "dot")

    // The tap handler reaches the card only through the pressable modifier.
    GcCardElevated(modifier.fillMaxWidth().pressable(onTap)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(GcSpace.md),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(avatarBg),
                contentAlignment = Alignment.Center,
            ) {
                GcIcon(iconForKind(n.kind), tint = iconTint, size = 17.dp)
            }
            // The weight gives the text column all the width left after the 38dp avatar and the
            // row spacing.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The title is capped at one line, so long titles do not push the unread dot
                    // out of the row.
                    Text(
                        n.title,
                        color = if (isUnread) c.fg else c.fgMuted,
                        style = GcTheme.type.heading,
                        maxLines = 1,
                    )
                    // Unread indicator — animates in / out.
                    Box(
                        Modifier
                            .size(8.dp)
                            .graphicsLayer {
                                // graphicsLayer changes only how the dot is drawn, not its layout
                                // size, so the 8dp slot stays in place and the title does not
                                // shift when the dot disappears.
                                alpha = dot
                                scaleX = dot
                                scaleY = dot
                            }
                            .clip(CircleShape)
                            .background(c.accent),
                    )
                }
                // Blank bodies are skipped entirely, so the column's 3dp spacing is not added for
                // an empty line.
                if (n.body.isNotBlank()) {
                    Text(
                        n.body,
                        color = c.fgMuted,
                        style = GcTheme.type.caption,
                        maxLines = 3,
                    )
                }
                // createdAt goes through formatIsoDate before display.
                Text(formatIsoDate(n.createdAt), color = c.fgFaint, style = GcTheme.type.caption)
            }
        }
    }
}

@Composable
private fun NotificationsEmpty(onTest: () -> Unit) {
    val c = GcTheme.colors
    // staggerReveal(0) gives the empty card the same reveal timing as the first row of a list.
    GcCardElevated(Modifier.fillMaxWidth().staggerReveal(0)) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = GcSpace.md),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(GcSpace.sm),
        ) {
            Box(
                Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(c.surfaceInset),
                contentAlignment = Alignment.Center,
            ) {
                GcIcon(GcIconKind.Bell, tint = c.fgSubtle, size = 24.dp)
            }
            Text(
                "Сповіщень поки немає",
                color = c.fg,
                style = GcTheme.type.heading,
                textAlign = TextAlign.Center,
            )
            Text(
                "Тут з'являтимуться нагадування про ТО, дедлайни й статуси чеків.",
                color = c.fgSubtle,
                style = GcTheme.type.caption,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(GcSpace.xs))
            GcButton(
                "Надіслати тестове",
                onClick = onTest,
                variant = GcButtonVariant.Secondary,
            )
        }
    }
}

// ── Animated unread-count pill (rolls when the number changes) ──
@Composable
fun UnreadPill(count: Int) {
    val c = GcTheme.colors
    Box(
        Modifier
            .clip(GcRadius.pill)
            .background(c.accentSoft)
            .border(1.dp, c.lineAccent, GcRadius.pill)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // When the count drops, the new number enters from below and the old one leaves upward;
        // when it rises, both directions flip. For example, going from 3 to 2 sets down to true,
        // so the entering offset is +height and the exiting offset is -height.
        AnimatedContent(
            targetState = count,
            transitionSpec = {
                val down = targetState < initialState
                (slideInVertically(GcMotion.snappy()) { if (down) it else -it } + fadeIn(GcMotion.fade())) togetherWith
                    (slideOutVertically(GcMotion.snappy()) { if (down) -it else it } + fadeOut(GcMotion.fade()))
            },
            label = "unreadRoll",
        ) { n ->
            Text("$n", color = c.accent, style = GcTheme.type.caption)
        }
    }
}

/**
 * A null kind becomes an empty string and falls through to Bell. lowercase() without a locale uses
 * root-locale rules, so "FUEL_LOW" matches "fuel". Branches are tested in order and the first
 * match wins: "service_fault" gives Bolt, not Wrench, and "insurance_deadline" gives Shield.
 */
private fun iconForKind(kind: String?): GcIconKind {
    val k = (kind ?: "").lowercase()
    return when {
        // Deadlines, registry and insurance — checked first.
        k.contains("deadline") || k.contains("registry") || k.contains("insur") ->
            GcIconKind.Shield
        // Anything OBD / fault-code related.
        k.contains("obd") || k.contains("dtc") || k.contains("fault") ->
            GcIconKind.Bolt
        // Fuel.
        k.contains("fuel") ->
            GcIconKind.Fuel
        // Maintenance.
        k.contains("service") || k.contains("maint") ->
            GcIconKind.Wrench
        // Receipts / invoices.
        k.contains("receipt") || k.contains("invoice") ->
            GcIconKind.Receipt
        else -> GcIconKind.Bell
    }
}
