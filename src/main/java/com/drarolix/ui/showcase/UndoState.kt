package com.drarolix.ui.showcase

/**
 * The undo lifecycle of an [UndoItem].
 */
enum class UndoState {
    /** the undo button is live */
    Ready,

    /** the undo is in progress */
    Busy,

    /** the action was reversed */
    Undone,
}
