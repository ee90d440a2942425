/*
 * A single-line labeled text input that stores no text of its own: the caller passes the current
 * value in and receives every edit through onValueChange, so the field shows only what the caller
 * keeps. One remembered interaction source is shared by the text field, which reports focus into
 * it, and a focus collector, whose flag, together with the error, picks the border color drawn in
 * the decoration box. At most one caption line appears under the field.
 */
package com.drarolix.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

/**
 * Labeled input. The border animates to the accent line color on focus. A [helperText] shows in
 * small type under the field; an [error] shows there instead, in the danger color, which the
 * border then takes too.
 */
@Composable
fun GcTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    password: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    leading: (@Composable () -> Unit)? = null,
    helperText: String? = null,
    error: String? = null,
) {
    val c = GcTheme.colors
    // remember keeps the same source across recompositions, so the focus collector keeps watching
    // the source the text field reports to.
    val interaction = remember { MutableInteractionSource() }
    // Becomes true while the field holds focus; each change recomposes and retargets the border
    // animation.
    val focused by interaction.collectIsFocusedAsState()
    // The border color eases between line and lineAccent (danger with an error) rather than
    // switching when focus changes.
    val borderColor by animateColorAsState(
        targetValue = if (error != null) c.danger else if (focused) c.lineAccent else c.line,
        animationSpec = GcTheme.motion.snappy(),
        label = "border",
    )
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Text(label, style = GcTheme.type.label, color = c.fgMuted)
        // The placeholder uses the same body style with only the color changed, so the hint and
        // typed text line up in size.
        val textStyle = GcTheme.type.body.copy(color = c.fg)
        // PasswordVisualTransformation only masks what is drawn; value and onValueChange still
        // carry the plain text.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = textStyle,
            cursorBrush = SolidColor(c.accent),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = keyboardOptions,
            interactionSource = interaction,
            modifier = Modifier
                .fillMaxWidth(),
            decorationBox = { inner ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(c.surfaceInset, GcRadius.md)
                        .border(1.dp, borderColor, GcRadius.md)
                        .padding(horizontal = GcSpace.md, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
                ) {
                    leading?.invoke()
                    // The Box gives the text whatever width remains after the optional leading
                    // content, and stacks the placeholder under the editable text.
                    Box(Modifier.weight(1f)) {
                        // Checks the raw value, so even a single space hides the placeholder.
                        if (value.isEmpty()) Text(placeholder, style = GcTheme.type.body, color = c.fgFaint)
                        // The decoration box must call inner exactly once, since it is the
                        // editable text itself.
                        inner()
                    }
                }
            },
        )
        // Error wins: with both set, only the error shows, and an empty error string still turns
        // the border danger.
        if (error != null) {
            Text(error, style = GcTheme.type.caption, color = c.danger)
        } else if (helperText != null) {
            Text(helperText, style = GcTheme.type.caption, color = c.fgFaint)
        }
    }
}
