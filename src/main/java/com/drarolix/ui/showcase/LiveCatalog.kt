/*
 * Shows a two-level car catalogue inside one scrolling column. Brands load once on entry. Picking
 * a brand stores it in the shared brand state, which restarts the model load. Tapping a model asks
 * the API to create a vehicle for that brand and model. The nullable lists double as loading
 * flags, err holds the single message shown under the header, and busy stops a second add from
 * starting before the first returns. BrandRow draws one brand line with its initial, its name and
 * an optional model count.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.drarolix.core.model.CatalogBrandDto
import com.drarolix.core.model.CatalogModelDto
import com.drarolix.core.net.CatalogBrandNameComparator
import com.drarolix.core.net.CatalogModelNameComparator
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

import kotlinx.coroutines.launch

/**
 * Car catalogue: the brands, then the picked brand's models; a model's "В гараж" card adds that
 * car to the garage and reports it through [onAdded]. The back arrow leaves the models for the
 * brands, and the brands through [onBack].
 */
@Composable
fun LiveCatalog(
    api: GcApi,
    onAdded: () -> Unit = {},
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    // BrandItemContent writes the picked brand here.
    val brand = remember { mutableStateOf<CatalogBrandDto?>(null) }
    // Null until the first load finishes; an empty list means the load finished with nothing or
    // failed.
    var brands by remember { mutableStateOf<List<CatalogBrandDto>?>(null) }
    var models by remember { mutableStateOf<List<CatalogModelDto>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Runs once per entry into composition. A failed call sets err and leaves an empty list,
        // so the skeletons give way to the message instead of staying up.
        brands = runCatching { api.catalogBrands().sortedWith(CatalogBrandNameComparator()) }
            .getOrElse { err = "Каталог не завантажився."; emptyList() }
    }
    // Null while the picked brand's models load (the skeletons show).
    LaunchedEffect(brand.value) {
        // Cleared first so the previous brand's models never show under a newly picked brand; with
        // no brand picked it stays null and the effect ends there.
        models = null
        val b = brand.value ?: return@LaunchedEffect
        // Same failure rule as the brands: a message plus an empty list.
        models = runCatching { api.catalogModels(b.id).sortedWith(CatalogModelNameComparator()) }
            .getOrElse { err = "Моделі не завантажились."; emptyList() }
    }

    // Creates one vehicle from the picked brand's name and the model's name; the two nulls fill
    // the remaining createVehicle parameters.
    fun add(m: CatalogModelDto) {
        val b = brand.value ?: return
        // Ignores repeat taps while the car is being added.
        if (busy) return
        // busy is set before the coroutine starts, so a second tap arriving at once already sees
        // it; err is cleared so an old failure does not sit beside a new attempt.
        busy = true; err = null
        scope.launch {
            // busy is reset on both outcomes, so a failed add leaves the models tappable again;
            // onAdded fires only on success.
            runCatching { api.createVehicle(b.name, m.name, null, null) }.fold(
                onSuccess = { busy = false; onAdded() },
                onFailure = { busy = false; err = "Не вдалося додати авто." },
            )
        }
    }

    GcScreen(modifier) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(GcSpace.xl)
                .padding(bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(GcSpace.md),
        ) {
            // Read once so the header, the back action and the list below all agree on the same
            // brand in this pass.
            val picked = brand.value
            Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.md), verticalAlignment = Alignment.CenterVertically) {
                // With a brand picked, back returns to the brands and clears the error, which also
                // restarts the model effect and resets models to null. With none picked, the
                // caller's onBack is used, and a null onBack hides the arrow.
                val back: (() -> Unit)? = if (picked != null) ({ brand.value = null; err = null }) else onBack
                if (back != null) Box(Modifier.pressable(back)) { GcIcon(GcIconKind.ArrowLeft, tint = c.fgMuted, size = 20.dp) }
                // Subtitle: the pick-a-brand hint, then either the adding notice while busy or the
                // pick-a-model hint.
                LiveHeader(
                    "КАТАЛОГ",
                    picked?.name ?: "Марки",
                    if (picked == null) "Обери марку" else if (busy) "Додаємо…" else "Обери модель — вона піде в гараж",
                )
            }
            err?.let { Text(it, color = c.danger, style = GcTheme.type.caption) }
            // Null lists are still loading: skeleton cards stand in.
            val bs = brands
            val ms = models
            when {
                // && binds tighter than ||, so this reads as (no brand and brands still loading)
                // or (brand picked and its models still loading). For example, just after a brand
                // tap picked is set and ms is null, so three skeleton cards show.
                picked == null && bs == null || picked != null && ms == null ->
                    repeat(3) { GcCardElevated(Modifier.fillMaxWidth()) { LiveCatalogSkeleton() } }
                // orEmpty only satisfies the type, since the first branch already took the null
                // case; BrandItemContent returns a composable that is invoked at once.
                picked == null -> bs.orEmpty().forEachIndexed { i, b ->
                    GcCardElevated(Modifier.fillMaxWidth().staggerReveal(i)) { BrandItemContent(b, brand)() }
                }
                else -> ms.orEmpty().forEachIndexed { i, m ->
                    GcCardElevated(Modifier.fillMaxWidth().staggerReveal(i).pressable({ add(m) })) { BrandCardContent(m, c)() }
                }
            }
        }
    }
}

/** One catalogue brand: its initial in a ring, the name and, when known, its number of models. */
@Composable
fun BrandRow(brand: CatalogBrandDto, onClick: () -> Unit) {
    val c = GcTheme.colors
    Row(
        Modifier.fillMaxWidth().pressable(onClick),
        horizontalArrangement = Arrangement.spacedBy(GcSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty name gives an empty initial, leaving the ring blank.
        Box(
            Modifier.size(38.dp).clip(CircleShape).background(c.accentSoft),
            contentAlignment = Alignment.Center,
        ) { Text(brand.name.take(1).uppercase(), color = c.accent, style = GcTheme.type.heading) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(brand.name, color = c.fg, style = GcTheme.type.heading)
            // No count line is drawn when modelCount is null.
            brand.modelCount?.let {
                Text("$it ${plural(it, "модель", "моделі", "моделей")}", color = c.fgSubtle, style = GcTheme.type.caption)
            }
        }
        GcIcon(GcIconKind.ArrowRight, tint = c.fgSubtle, size = 14.dp)
    }
}
