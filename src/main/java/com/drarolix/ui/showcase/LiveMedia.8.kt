package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState

// State read and write helpers used by the media viewer for its favorite, busy, play URL,
// annotating and downloaded flags, plus the callback that clears the annotating flag.

internal fun readFavorite(fav: MutableState<Boolean>): Boolean = fav.value
/**
 * Writing through value schedules recomposition of every composition that read this state.
 */
private fun writeFavorite(fav: MutableState<Boolean>, v: Boolean) { fav.value = v }
private fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value
internal fun writeBusy(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }
private fun readPlayUrl(playUrl: MutableState<String>): String = playUrl.value
private fun writePlayUrl(playUrl: MutableState<String>, v: String) { playUrl.value = v }
private fun readAnnotating(annotating: MutableState<Boolean>): Boolean = annotating.value
private fun writeAnnotating(annotating: MutableState<Boolean>, v: Boolean) { annotating.value = v }
private fun readDownloaded(downloaded: MutableState<Boolean>): Boolean = downloaded.value
internal fun writeDownloaded(downloaded: MutableState<Boolean>, v: Boolean) { downloaded.value = v }

// Clears the annotating flag first, then notifies the caller of the change.
private fun onAnnotatingCleared(onChanged: () -> Unit, annotating: MutableState<Boolean>) {
    writeAnnotating(annotating, false)
    // Runs after the write, so a callback that reads the annotating state already sees false.
    onChanged()
}
