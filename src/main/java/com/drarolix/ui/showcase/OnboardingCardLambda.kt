/*
 * Shows the onboarding vehicle form inside a full-width elevated card. The caller's five mutable
 * text states pass straight through to the fields composable, so edits made in the card update
 * state the caller holds.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.drarolix.ui.components.GcCardElevated

internal class OnboardingCardLambda(
    private val brand: MutableState<String>,
    private val model: MutableState<String>,
    private val year: MutableState<String>,
    private val plate: MutableState<String>,
    private val vin: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        GcCardElevated(
            modifier = Modifier.fillMaxWidth(),
            true,
        ) {
            // A fresh fields instance is built on each recomposition, which costs little because
            // it holds only the shared state references and keeps no state of its own.
            OnboardingFieldsLambda(brand, model, year, plate, vin)()
        }
    }
}
