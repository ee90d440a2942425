/*
 * Renders one brand as a BrandRow, and a click stores that brand in the shared brandState so
 * anything reading that state sees it selected.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.drarolix.core.model.CatalogBrandDto

internal class BrandItemContent(
    private val brand: CatalogBrandDto,
    private val brandState: MutableState<CatalogBrandDto?>,
) {
    @Composable
    operator fun invoke() {
        BrandRow(brand = brand, onClick = { brandState.value = brand })
    }
}
