package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.drarolix.core.model.ShareDto
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcBadge
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcTone
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.launch

// Card for one share link: title, token tail or creation date, status badge, and copy/revoke actions.
@Composable
fun ShareCard(s: ShareDto, api: GcApi, onReload: () -> Unit, modifier: Modifier = Modifier) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Keyed on s.id so the copied state resets when this card shows a different share, but
    // persists across recompositions of the same one.
    var copied by remember(s.id) { mutableStateOf(false) }
    val clipboardText = "https://app.linkhost.example/share/${s.token}"
    GcCardElevated(modifier = modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(GcSpace.md)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GcSpace.md)) {
                    Box(
                        modifier = Modifier.size(40.dp).clip(CircleShape).background(c.surfaceInset),
                        contentAlignment = Alignment.Center,
                    ) {
                        GcIcon(GcIconKind.Share, tint = if (s.active) c.accent else c.fgSubtle, size = 17.dp)
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(s.title, style = GcTheme.type.heading, color = c.fg, maxLines = 1)
                        // Shows only the last 8 characters of the token, or the whole token if
                        // shorter. A blank token falls back to the creation date.
                        Text(
                            text = if (s.token.isNotBlank()) "…/${s.token.takeLast(8)}" else s.createdAt.formatIsoDate(),
                            style = GcTheme.type.mono,
                            color = c.fgFaint,
                        )
                    }
                }
                if (s.active) {
                    GcBadge("\u0410\u043a\u0442\u0438\u0432\u043d\u0435", tone = GcTone.Success)
                } else {
                    GcBadge("\u0412\u0456\u0434\u043a\u043b\u0438\u043a\u0430\u043d\u043e", tone = GcTone.Neutral)
                }
            }
            // Copy and revoke are offered only for active shares, so a revoked card has no
            // actions.
            if (s.active) {
                Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm), verticalAlignment = Alignment.Top) {
                    ShareAction(
                        label = if (copied) "\u0421\u043a\u043e\u043f\u0456\u0439\u043e\u0432\u0430\u043d\u043e" else "\u041a\u043e\u043f\u0456\u044e\u0432\u0430\u0442\u0438",
                        icon = if (copied) GcIconKind.CheckCircle else GcIconKind.Share,
                    ) {
                        // Copies the full link built from the token, not the shortened tail shown
                        // above.
                        clipboard.setText(AnnotatedString(clipboardText))
                        copied = true
                    }
                    ShareAction("\u0412\u0456\u0434\u043a\u043b\u0438\u043a\u0430\u0442\u0438", GcIconKind.Close) {
                        // Runs in the composable's scope, so it is cancelled if the card leaves
                        // composition. onReload is reached only after revokeShare returns without
                        // throwing.
                        scope.launch {
                            api.revokeShare(s.id)
                            onReload()
                        }
                    }
                }
            }
        }
    }
}
