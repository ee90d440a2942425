package com.drarolix.ui.showcase

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.drarolix.core.model.ReceiptDto
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.platform.PlatformServices
import com.drarolix.ui.receipts.ReceiptScanner

@Composable
fun LiveReceipts(
    api: GcApi,
    scanner: ReceiptScanner? = null,
    platform: PlatformServices? = null,
    modifier: Modifier = Modifier,
) {
    // Remembered per api so recompositions reuse the same loader lambda.
    val load = remember(api) { suspend { api.receipts() } }
    ReceiptsLoader(load = load, modifier = modifier) { receipts, onReload ->
        ReceiptsScreen(api, receipts, scanner, platform, onReload)
    }
}

// Fetches the receipts and shows an error message with retry, a skeleton while loading, or the content.
@Composable
private fun ReceiptsLoader(
    load: suspend () -> List<ReceiptDto>,
    modifier: Modifier = Modifier,
    content: @Composable (List<ReceiptDto>, () -> Unit) -> Unit,
) {
    var receipts by remember { mutableStateOf<List<ReceiptDto>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reloadKey by remember { mutableStateOf(0) }

    // Keyed on reloadKey, so each reload cancels any running fetch and starts a new one; clearing
    // both states first shows the skeleton again during a retry.
    LaunchedEffect(reloadKey) {
        error = null
        receipts = null
        try {
            receipts = load()
        } catch (t: Throwable) {
            error = t.message ?: "Не вдалося завантажити дані"
        }
    }

    val reload = { reloadKey++ }
    // Delegated state can't be smart-cast, so it is read into locals before the null checks.
    val err = error
    val list = receipts
    if (err != null) {
        LiveMessage(GcIconKind.ShieldAlert, "Не вдалося завантажити", err, "Повторити", reload, modifier)
    } else if (list == null) {
        ReceiptsSkeleton(modifier)
    } else {
        content(list, reload)
    }
}
