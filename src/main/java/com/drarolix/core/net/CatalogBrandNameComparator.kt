/*
 * Compares two catalogue brands by name in natural order, for sorting brand lists.
 */
package com.drarolix.core.net

import com.drarolix.core.model.CatalogBrandDto

/** Orders brands by name. */
class CatalogBrandNameComparator : Comparator<CatalogBrandDto> {
    override fun compare(a: CatalogBrandDto, b: CatalogBrandDto) = compareValues(a.name, b.name)
}
