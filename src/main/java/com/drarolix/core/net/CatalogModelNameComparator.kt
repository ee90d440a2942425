/*
 * Compares two catalogue models by name in natural order, for sorting model lists.
 */
package com.drarolix.core.net

import com.drarolix.core.model.CatalogModelDto

/** Orders models by name. */
class CatalogModelNameComparator : Comparator<CatalogModelDto> {
    override fun compare(a: CatalogModelDto, b: CatalogModelDto) = compareValues(a.name, b.name)
}
