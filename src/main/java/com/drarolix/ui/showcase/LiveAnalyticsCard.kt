/*
 * Shows currency rates inside a full-width elevated card, passing the rates and colors unchanged
 * to LiveAnalyticsRates, which draws the rows.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.drarolix.core.model.CurrencyRatesDto
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.theme.GcColors

@Composable
internal fun LiveAnalyticsCard(
    currencyRates: CurrencyRatesDto,
    c: GcColors,
) {
    // The card only adds width and elevation.
    GcCardElevated(Modifier.fillMaxWidth()) {
        LiveAnalyticsRates(currencyRates, c)
    }
}
