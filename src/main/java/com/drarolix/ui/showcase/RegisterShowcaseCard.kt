/*
 * Renders a registration card with three text fields bound to caller-owned MutableState values, a
 * primary create-account button, an "or" divider, a Google button and a centered terms caption.
 * Each field writes its edits straight back into the state passed in, so the caller holds the
 * input and reads it when onCreate fires. The card keeps no state of its own.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcTextField
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

/**
 * Divider and caption colors come from the c parameter, while text styles come from GcTheme.
 */
@Composable
fun RegisterShowcaseCard(
    c: GcColors,
    name: androidx.compose.runtime.MutableState<String>,
    email: androidx.compose.runtime.MutableState<String>,
    password: androidx.compose.runtime.MutableState<String>,
    onCreate: () -> Unit,
    onGoogle: () -> Unit,
) {
    GcCardElevated(modifier = Modifier.fillMaxWidth(), true) {
        Column(verticalArrangement = Arrangement.spacedBy(GcSpace.lg), horizontalAlignment = Alignment.Start) {
            GcTextField(label = "Повне ім'я", value = name.value, onValueChange = { name.value = it }, placeholder = "Твоє ім'я")
            GcTextField(label = "Email", value = email.value, onValueChange = { email.value = it }, placeholder = "you@example.com")
            GcTextField(label = "Пароль", value = password.value, onValueChange = { password.value = it }, placeholder = "Мінімум 8 символів", password = true)

            // Column spacing also applies around this spacer, so the gap between the password
            // field and the button is lg + xs + lg.
            Spacer(Modifier.height(GcSpace.xs))
            GcButton(text = "Створити акаунт", onClick = onCreate, modifier = Modifier.fillMaxWidth(), variant = GcButtonVariant.Primary)

            // Both lines have weight 1f, so they split the width left after the caption equally,
            // which keeps "або" centered.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f).height(1.dp).background(c.line))
                Text("  або  ", color = c.fgFaint, style = GcTheme.type.caption)
                Box(Modifier.weight(1f).height(1.dp).background(c.line))
            }

            GcButton(text = "Продовжити з Google", onClick = onGoogle, modifier = Modifier.fillMaxWidth(), variant = GcButtonVariant.Secondary, leading = {})
            // The caption fills the card's width, so TextAlign.Center centers it across the whole
            // card.
            Text(
                "Продовжуючи, ти погоджуєшся з Умовами та Політикою приватності.",
                color = c.fgFaint,
                style = GcTheme.type.caption,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
