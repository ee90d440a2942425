package com.drarolix.ui.showcase

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.drarolix.core.model.TransactionDto

class FuelScreenLambda(
    private val data: FuelData,
    private val onBack: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val onEdit: (String) -> Unit,
    private val items: List<TransactionDto>,
    private val title: String?,
    private val extras: List<TransactionDto>,
    private val onDelete: (String) -> Unit,
    private val modifier: Modifier,
    private val flags: Int,
    private val flags2: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Every argument is held so the content can be run again with a new Composer; p2 is passed
     * through unchanged.
     */
    override operator fun invoke(p1: Composer, p2: Int) {
        FuelScreenContent(data, onBack, onSelect, onEdit, items, title, extras, 
            onDelete, modifier, flags, flags2, p1, p2)
    }
}
