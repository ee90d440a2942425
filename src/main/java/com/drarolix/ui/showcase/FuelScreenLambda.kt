package com.drarolix.ui.showcase

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.drarolix.core.model.TransactionDto

class FuelScreenLambda(
    private val data: FuelData,
    private val onAdd: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val onEdit: (String) -> Unit,
    private val items: List<TransactionDto>,
    private val selected: String?,
    private val shown: List<TransactionDto>,
    private val onDelete: (String) -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val defaults: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Every argument is held so the content can be run again with a new Composer; changedFlags is
     * passed through unchanged.
     */
    override operator fun invoke(composer: Composer, changedFlags: Int) {
        FuelScreenContent(data, onAdd, onSelect, onEdit, items, selected, shown, 
            onDelete, modifier, changed, defaults, composer, changedFlags)
    }
}
