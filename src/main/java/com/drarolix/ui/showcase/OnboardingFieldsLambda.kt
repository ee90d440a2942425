/*
 * Renders labelled text inputs for brand, model, year, plate and VIN. Each input reads one of the
 * caller's MutableState holders and writes typed text back to it, and that write triggers
 * recomposition of whatever reads the state. Year and plate sit side by side in one row. The other
 * three fields are stacked vertically.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.drarolix.ui.components.GcTextField
import com.drarolix.ui.theme.GcSpace

internal class OnboardingFieldsLambda(
    private val brand: MutableState<String>,
    private val model: MutableState<String>,
    private val year: MutableState<String>,
    private val plate: MutableState<String>,
    private val vin: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
            horizontalAlignment = Alignment.Start,
        ) {
            // The change handler stores the raw text with no filtering, so any trimming or format
            // checks must happen where the states are read.
            GcTextField(
                label = "Марка",
                value = brand.value,
                onValueChange = { brand.value = it },
                placeholder = "Оберіть марку",
            )
            GcTextField(
                label = "Модель",
                value = model.value,
                onValueChange = { model.value = it },
                placeholder = "Оберіть модель",
            )
            // Top alignment keeps both fields anchored to the row's top edge if one of them grows
            // taller than the other.
            Row(
                horizontalArrangement = Arrangement.spacedBy(GcSpace.md),
                verticalAlignment = Alignment.Top,
            ) {
                // The weights 1 and 1.4 split the width left after the spacing gap. Year gets
                // 1/2.4 of it, about 42%, and plate gets 1.4/2.4, about 58%.
                GcTextField(
                    label = "Рік",
                    value = year.value,
                    onValueChange = { year.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = "2020",
                )
                GcTextField(
                    label = "Держномер",
                    value = plate.value,
                    onValueChange = { plate.value = it },
                    modifier = Modifier.weight(1.4f),
                    placeholder = "AA0000AA",
                )
            }
            // Only this label marks its field as optional, but this code enforces no
            // required-field rule on any of the fields.
            GcTextField(
                label = "VIN (необов'язково)",
                value = vin.value,
                onValueChange = { vin.value = it },
                placeholder = "Розшифруємо автоматично",
            )
        }
    }
}
