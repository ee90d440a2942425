package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcTextField
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

// Folder picker dialog: lists the existing folders, lets the user type a new
// folder name, and reports the choice.

@Composable
private fun MoveToFolderDialog(existing: List<String>, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    val c = GcTheme.colors
    // The typed name is kept across recompositions and starts empty whenever this dialog enters
    // composition.
    var newName by remember { mutableStateOf("") }
    // Neither picking path calls onDismiss, so the caller closes the dialog from onPick.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().clip(GcRadius.lg).background(c.surface)
                .border(1.dp, c.line, GcRadius.lg).padding(GcSpace.lg),
            verticalArrangement = Arrangement.spacedBy(GcSpace.sm),
        ) {
            Text("У папку", style = GcTheme.type.title, color = c.fg)
            // Each folder row picks on tap; with an empty list only the text field and button
            // remain.
            existing.forEach { f ->
                Row(
                    Modifier.fillMaxWidth().clip(GcRadius.md).background(c.surfaceInset)
                        .clickableNoRipple { onPick(f) }.padding(horizontal = GcSpace.md, vertical = 12.dp),
                ) { Text(f, style = GcTheme.type.body, color = c.fg) }
            }
            GcTextField("Нова папка", newName, { newName = it }, placeholder = "Напр. Кузов")
            // Blank or whitespace-only input does nothing; otherwise the trimmed name goes to
            // onPick, so "  Кузов " arrives as "Кузов". A name equal to an existing folder is
            // passed on the same way.
            GcButton(
                "Створити й перемістити",
                { if (newName.isNotBlank()) onPick(newName.trim()) },
                Modifier.fillMaxWidth(),
                GcButtonVariant.Primary,
            )
        }
    }
}
