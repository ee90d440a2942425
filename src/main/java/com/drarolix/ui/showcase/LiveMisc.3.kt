package com.drarolix.ui.showcase

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcScreen
import kotlinx.coroutines.launch

// Service label lookup and the shares screen that loads and displays shares from the API.
private fun serviceLabel(t: String): String {
    // Matching ignores case, and unknown kinds are shown unchanged.
    return when (t.lowercase()) { "oil", "oil_change" -> "Заміна оливи"; "tires","tyres"->"Шини"; "brakes"->"Гальма"; "filter", "filters"->"Фільтри"; "inspection"->"Діагностика"; "timing_belt"->"Ремінь ГРМ"; else -> t }
}

/**
 * Jobs launched from this scope are cancelled when the screen leaves composition.
 */
@Composable fun LiveShares(api: GcApi, modifier: Modifier=Modifier) { LiveLoader("Завантажуємо шерінги…", { api.shares() }, modifier) { shares, reload -> GcScreen { val scope = rememberCoroutineScope(); Eyebrow("на що скинутись", "red", Modifier.padding(bottom=8.dp)); Display1("Шерінг")
        // An empty or unparseable amount, such as "12,5" with a comma, is sent as 0. Each action
        // reloads only after its API call returns.
        AddForm("+ Створити шер") { Field("Сервіс"); var svc by remember{mutableStateOf("ТО 30k")}; TextField(svc, { svc=it }); Field("Сума, UAH"); var amt by remember{mutableStateOf("")}; TextField(amt,{amt=it}); Field("Публічний коментар"); var msg by remember{mutableStateOf("")}; TextArea(msg,{msg=it}); Primary("Створити збір") { scope.launch { api.createShare(svc,amt.toFloatOrNull()?:0f,msg); reload() } } }
        // A blank cost shows as "?", and a blank note falls back to a waiting line naming the
        // owner. The comment count appears only when nonzero.
        shares.forEach { s -> Box(Modifier.padding(vertical=4.dp)) { ShareCard(serviceLabel(s.serviceKind), s.cost.ifBlank{"?"}, s.shareNote.ifBlank { "чекає · ${s.owner}" }, s.status, s.progress, onJoin={ scope.launch { api.joinShare(s.id); reload() } }, onLeaveComment={ scope.launch { api.comment(s.id, it); reload() } }, onCancel={ scope.launch { api.cancelShare(s.id); reload() } }); if (s.comments.isNotEmpty()) Eyebrow("${s.comments.size} коментар(і)", "default", Modifier.padding(top=4.dp)) } }
   } } }
