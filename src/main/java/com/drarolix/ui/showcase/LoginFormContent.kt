/*
 * Lays out a login form: an email field and a password field bound both ways to `MutableState`
 * holders owned by the caller, a primary button, a divider with a caption, and a secondary button
 * with a leading icon. Typing writes straight into those holders, and that change drives
 * recomposition with the new text. Colours come from the passed `GcColors`, while text styles are
 * read from `GcTheme.type`.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcTextField
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

/**
 * Holds no state of its own, so the caller must remember both holders across recompositions, or
 * each keystroke would be lost.
 */
@Composable
internal fun LoginFormContent(
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    colors: GcColors,
) {
    Column(verticalArrangement = Arrangement.spacedBy(GcSpace.lg)) {
        GcTextField(
            label = "Email",
            value = emailState.value,
            onValueChange = { emailState.value = it },
            placeholder = "you@example.com",
        )
        // The tighter 6.dp gap keeps the custom label row close to its field, apart from the
        // larger `lg` gap between form sections.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = "Пароль",
                    style = GcTheme.type.label,
                    color = colors.fgMuted,
                )
                Text(
                    text = "Забув?",
                    style = GcTheme.type.label,
                    color = colors.accent,
                )
            }
            // The label is empty because the row above already draws the password label and the
            // accent-coloured text. `password = true` tells `GcTextField` to treat this as a
            // password input.
            GcTextField(
                label = "",
                value = passwordState.value,
                onValueChange = { passwordState.value = it },
                placeholder = "••••••••",
                password = true,
            )
        }
        // Adds to the Column's own spacing, so the gap above the button is `lg + xs`.
        Spacer(Modifier.height(GcSpace.xs))
        GcButton(
            text = "Увійти",
            onClick = {},
            modifier = Modifier.fillMaxWidth(),
            variant = GcButtonVariant.Primary,
        )

        // Divider
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Both lines have weight 1f, so they split the width left by the caption equally and
            // keep it centred.
            Box(Modifier.weight(1f).height(1.dp).background(colors.line))
            Text(
                text = "  або  ",
                style = GcTheme.type.caption,
                color = colors.fgFaint,
            )
            Box(Modifier.weight(1f).height(1.dp).background(colors.line))
        }

        GcButton(
            text = "Продовжити з Google",
            onClick = {},
            modifier = Modifier.fillMaxWidth(),
            variant = GcButtonVariant.Secondary,
            leading = { Text("G") },
        )
    }
}
