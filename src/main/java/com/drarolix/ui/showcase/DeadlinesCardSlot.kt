/*
 * Places the deadlines card body inside an elevated card that fills the available width,
 * forwarding every argument unchanged so the card adds only layout and elevation.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.drarolix.core.model.ConsentDto
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.theme.GcColors
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun DeadlinesCardSlot(
    isGranted: Boolean,
    colors: GcColors,
    label: String,
    consent: ConsentDto?,
    screenScope: CoroutineScope,
    api: GcApi,
    code: String,
    consents: MutableState<List<ConsentDto>>,
) {
    GcCardElevated(modifier = Modifier.fillMaxWidth()) {
        // The consents holder is passed as the same MutableState object, so any write the body
        // makes reaches the caller's list.
        DeadlinesCardBody(
            isGranted = isGranted,
            colors = colors,
            label = label,
            consent = consent,
            screenScope = screenScope,
            api = api,
            code = code,
            consents = consents,
        )
    }
}
