package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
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

import com.drarolix.core.model.Vehicle
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcBadge
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcEmptyState
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.components.GcTone
import com.drarolix.ui.platform.PlatformServices
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

import kotlinx.coroutines.launch

/**
 * Live garage: the workspace's cars as cards, the active one glowing. A tap opens
 * [VehicleDetailSheet] (with [platform] for the car photo); "Додати авто" opens the catalogue,
 * whose model cards add a car to the garage.
 */
@Composable
fun LiveGarage(
    api: GcApi,
    platform: PlatformServices? = null,
    modifier: Modifier = Modifier,
) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    val reload = remember { mutableStateOf(0) }
    var stage by remember { mutableStateOf<GarageStage>(GarageStage.Loading) }
    // The full records behind the cards, for the detail sheet.
    var vehicles by remember { mutableStateOf<List<Vehicle>>(emptyList()) }
    var activeId by remember { mutableStateOf<String?>(null) }
    var open by remember { mutableStateOf<Vehicle?>(null) }
    var adding by remember { mutableStateOf(false) }

    // Keyed on the reload counter, as LiveGarageContent's retry and selectVehicleAndReload bump it.
    LaunchedEffect(reload.value) {
        stage = GarageStage.Loading
        stage = try {
            val all = api.vehicles()
            activeId = runCatching { api.activeVehicle()?.id }.getOrNull()
            vehicles = all
            GarageStage.Ready(all.map { garageVehicle(it, it.id == activeId) })
        } catch (e: Throwable) {
            GarageStage.Error(e.message ?: "Не вдалося завантажити дані")
        }
    }

    open?.let { v ->
        VehicleDetailSheet(
            api = api,
            vehicle = v,
            isActive = v.id == activeId,
            onChanged = { reload.value += 1 },
            onDismiss = { open = null },
            platform = platform,
        )
    }

    if (adding) {
        LiveCatalog(api, onAdded = { adding = false; reload.value += 1 }, onBack = { adding = false }, modifier = modifier)
    } else GcScreen(modifier) {
        when (val st = stage) {
            is GarageStage.Error -> LiveGarageContent(c, st, reload)
            else -> Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(GcSpace.xl)
                    .padding(bottom = 120.dp),
                verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
            ) {
                val cars = (st as? GarageStage.Ready)?.cars
                LiveHeader("ГАРАЖ", "Мої авто", cars?.let { "${it.size} авто" })
                GcButton(
                    text = "Додати авто",
                    onClick = { adding = true },
                    modifier = Modifier.fillMaxWidth(),
                    leading = { GcIcon(GcIconKind.Plus, tint = c.fgOnAccent, size = 15.dp) },
                )
                when {
                    cars == null -> {
                        val shimmer = rememberShimmer()
                        repeat(2) { GcCardElevated(Modifier.fillMaxWidth()) { GarageShowcaseShimmerContent(shimmer)() } }
                    }
                    cars.isEmpty() -> GcEmptyState(GcIconKind.Car, "Гараж порожній", "Додай перше авто з каталогу.")
                    else -> cars.forEachIndexed { i, car ->
                        GarageCard(
                            car, i,
                            onOpen = { open = vehicles.find { it.id == car.id } },
                            onMakeActive = { scope.launch { selectVehicleAndReload(api, car.id, reload) } },
                        )
                    }
                }
            }
        }
    }
}

/** The card of one car, laid out as [GarageShowcaseShimmerContent] mirrors it. */
@Composable
private fun GarageCard(car: GarageVehicle, index: Int, onOpen: () -> Unit, onMakeActive: () -> Unit) {
    val c = GcTheme.colors
    GcCardElevated(Modifier.fillMaxWidth().staggerReveal(index).pressable(onOpen), glow = car.active) {
        Column(verticalArrangement = Arrangement.spacedBy(GcSpace.md)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Box(
                    Modifier.size(48.dp).clip(GcRadius.md).background(c.accentSoft),
                    contentAlignment = Alignment.Center,
                ) { Text(car.initials, color = c.accent, style = GcTheme.type.heading) }
                if (car.active) GcBadge("Активне", GcTone.Accent)
                else GcBadge(car.fuelLabel, if (car.fuelIsElectric) GcTone.Success else GcTone.Neutral)
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(car.label, color = c.fg, style = GcTheme.type.heading)
                val sub = listOfNotNull(car.subtitle.ifBlank { null }, car.plate, car.fuelLabel.takeIf { car.active })
                    .joinToString(" · ")
                if (sub.isNotEmpty()) Text(sub, color = c.fgSubtle, style = GcTheme.type.caption)
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.line))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(car.odometer, color = c.fg, style = GcTheme.type.body)
                Text("додано ${car.added}", color = c.fgSubtle, style = GcTheme.type.caption)
            }
            if (!car.active) {
                GcButton(
                    text = "Зробити активним",
                    onClick = onMakeActive,
                    modifier = Modifier.fillMaxWidth(),
                    variant = GcButtonVariant.Ghost,
                )
            }
        }
    }
}

/** A garage card's display values from a [Vehicle]; initials come from the first two words of its label. */
private fun garageVehicle(v: Vehicle, active: Boolean) = GarageVehicle(
    id = v.id,
    initials = v.label.split(' ', '-').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() },
    label = v.label,
    subtitle = listOfNotNull(v.make, v.model, v.year?.toString(), v.generation).joinToString(" · "),
    plate = v.plate,
    fuelIsElectric = v.isElectric,
    fuelLabel = fuelLabelUk(v.fuelType),
    odometer = kmText(v.odometerKm),
    added = formatIsoDate(v.createdAt),
    active = active,
)
