/*
 * Sets tested to true only if api.testDevices() completes without throwing; otherwise tested keeps
 * its value.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState
import com.drarolix.core.net.GcApi

suspend fun testDevicesAndMark(api: GcApi, tested: MutableState<Boolean>) {
    if (runCatching { api.testDevices() }.isSuccess) devicesPanelSetTested(tested, true)
}
