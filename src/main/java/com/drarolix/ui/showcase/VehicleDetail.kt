/*
 * Shows a dialog for editing one vehicle, seeded from the given Vehicle, that sends each change
 * through GcApi. Text fields, the fuel choice and the error text live in local Compose state. Save
 * sends the edited fields in one updateVehicle call, while the status chips, the make-active
 * button and the photo button each send their own request at once. Every request runs in a
 * coroutine from the composition's scope, guarded by a flag so that repeated taps are ignored
 * while it is in flight, and calls onChanged on success. None of the actions close the dialog;
 * only the close icon and the dialog's dismiss request call onDismiss.
 */
package com.drarolix.ui.showcase

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.drarolix.core.model.Vehicle
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcTextField
import com.drarolix.ui.platform.PlatformServices
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

import kotlinx.coroutines.launch

/**
 * Status chips in display order. The code strings are what setVehicleStatus receives and what
 * status is compared against, so the make-active button depends on the "active" code here.
 */
private val STATUSES = listOf(
    StatusOpt("active", "Активне"),
    StatusOpt("sold", "Продано"),
    StatusOpt("archived", "Архів"),
)

/**
 * Sheet для редагування авто: nickname, номер, пробіг, колір, пальне,
 * фото, статус, «зробити активним».
 */
@Composable
fun VehicleDetailSheet(
    api: GcApi,
    vehicle: Vehicle,
    isActive: Boolean,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
    /** Платформні сервіси — для зміни фото. null → кнопка фото прихована. */
    platform: PlatformServices? = null,
) {
    val t = GcTheme.colors
    val scope = rememberCoroutineScope()

    // Each field is seeded from vehicle only on first composition. remember has no key, so a later
    // vehicle passed in, for example after onChanged reloads it, does not overwrite what is shown
    // or typed.
    var nick by remember { mutableStateOf(vehicle.nickname ?: "") }
    var plate by remember { mutableStateOf(vehicle.plate ?: "") }
    var km by remember { mutableStateOf(vehicle.odometerKm?.toString() ?: "") }
    var colorS by remember { mutableStateOf(vehicle.color ?: "") }
    // indexOfFirst gives -1 when fuelType is null or not in FUELS. coerceAtLeast(0) turns that
    // into the first option, so saving such a vehicle sends FUELS[0].code.
    var fuelIdx by remember { mutableStateOf(FUELS.indexOfFirst { it.code == vehicle.fuelType }.coerceAtLeast(0)) }
    var status by remember { mutableStateOf(vehicle.statusValue) }
    // saving guards only save. busy is shared by changeStatus and makeActive, so those two never
    // overlap each other, though either may run alongside a save.
    var saving by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    fun save() {
        if (saving) return
        // err is cleared before each request, so an old failure message hides while the new
        // request runs.
        saving = true; err = null
        scope.launch {
            runCatching {
                // Text fields are trimmed and sent even when empty, so a cleared field goes as an
                // empty string. km becomes null when empty or too long for a Long, e.g. "120000"
                // gives 120000 but "" gives null. Any thrown exception lands in onFailure.
                api.updateVehicle(
                    vehicle.id,
                    nickname = nick.trim(),
                    plate = plate.trim(),
                    odometerKm = km.toLongOrNull(),
                    color = colorS.trim(),
                    fuelType = FUELS[fuelIdx].code,
                )
            }.fold(
                onSuccess = { saving = false; onChanged() },
                onFailure = { saving = false; err = "Не вдалося зберегти. Спробуй ще." },
            )
        }
    }

    fun changeStatus(next: String) {
        // Picking the chip already shown sends nothing. status changes only after the server call
        // succeeds, so the chip stays on the old value while the request runs and after a failure.
        if (busy || next == status) return
        busy = true; err = null
        scope.launch {
            runCatching { api.setVehicleStatus(vehicle.id, next) }.fold(
                onSuccess = { busy = false; status = next; onChanged() },
                onFailure = { busy = false; err = "Не вдалося змінити статус." },
            )
        }
    }

    fun makeActive() {
        if (busy) return
        busy = true; err = null
        scope.launch {
            // No local state changes on success. Whether the button hides depends on the caller
            // passing isActive = true after onChanged.
            runCatching { api.setActiveVehicle(vehicle.id) }.fold(
                onSuccess = { busy = false; onChanged() },
                onFailure = { busy = false; err = "Не вдалося активувати." },
            )
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        // show starts false and flips to true after the first composition, so animateFloatAsState
        // runs from 0 to 1 instead of starting at its target. The Unit key makes the effect run
        // once per dialog.
        var show by remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { show = true }
        val appear by animateFloatAsState(
            if (show) 1f else 0f, animationSpec = GcMotion.gentle(), label = "sheet",
        )
        val rise = with(LocalDensity.current) { 12.dp.toPx() }

        // heightIn comes before verticalScroll, which caps the viewport at 640dp so longer content
        // scrolls inside. Padding comes after verticalScroll, so it scrolls along with the
        // content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    alpha = appear
                    // At appear 0 the sheet is transparent, scaled to 0.98 and shifted down by
                    // rise. At 0.5 it is at 0.99 scale and 6dp lower. At 1 it sits at full size in
                    // place.
                    val s = 0.98f + 0.02f * appear
                    scaleX = s; scaleY = s
                    translationY = (1f - appear) * rise
                }
                .clip(GcRadius.lg)
                .background(t.surface)
                .border(1.dp, t.line, GcRadius.lg)
                .heightIn(max = 640.dp)
                .verticalScroll(rememberScrollState())
                .padding(GcSpace.xl),
            verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
        ) {
            // Заголовок + закрити
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(vehicle.label, color = t.fg, style = GcTheme.type.title)
                    // listOfNotNull drops missing parts before joining, e.g. only a make and year
                    // 2015 give the make, " · ", then 2015. With no parts the line is empty and
                    // not shown.
                    val sub = listOfNotNull(vehicle.make, vehicle.model, vehicle.year?.toString(), vehicle.generation)
                        .joinToString(" · ")
                    if (sub.isNotBlank()) Text(sub, color = t.fgSubtle, style = GcTheme.type.caption)
                }
                // Close uses the press-scale click below, with a deeper 0.84 shrink and no ripple.
                Box(Modifier.clickableScale(0.84f, onDismiss)) {
                    GcIcon(GcIconKind.Close, tint = t.fgMuted, size = 20.dp)
                }
            }

            // VIN (read-only)
            val vin = vehicle.vin
            // Copying vehicle.vin into a local lets the null check smart-cast it for the Text
            // below. Blank VINs are hidden as well.
            if (!vin.isNullOrBlank()) {
                Row(
                    Modifier.fillMaxWidth()
                        .clip(GcRadius.md).background(t.surfaceInset)
                        .padding(horizontal = GcSpace.md, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text("VIN", color = t.fgFaint, style = GcTheme.type.caption)
                    Text(vin, color = t.fgMuted, style = GcTheme.type.mono)
                }
            }

            // Поля у 2 колонки
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GcSpace.md), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) { GcTextField("Ім'я", nick, { nick = it }, placeholder = "Чорний") }
                Box(Modifier.weight(1f)) {
                    // Input is uppercased on every change, so the plate in state is uppercase
                    // whatever the keyboard does. The capitalization option is only a keyboard
                    // hint.
                    GcTextField("Номер", plate, { plate = it.uppercase() }, placeholder = "AA1234BX", keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters))
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GcSpace.md), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) {
                    // Non-digits are dropped as they are typed or pasted, e.g. "120 000 km"
                    // becomes "120000", so km holds only digits or is empty.
                    GcTextField("Пробіг, км", km, { km = it.filter { c -> c.isDigit() } }, placeholder = "120000", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                }
                Box(Modifier.weight(1f)) { GcTextField("Колір", colorS, { colorS = it }, placeholder = "Чорний") }
            }

            // Пальне
            Column(verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                Text("Пальне", color = t.fgSubtle, style = GcTheme.type.caption)
                // The chip index maps back into FUELS, so the labels must stay in FUELS order.
                ChipSelector(FUELS.map { it.label }, fuelIdx, onSelect = { fuelIdx = it })
            }

            // Помилка
            AnimatedVisibility(
                visible = err != null,
                enter = fadeIn(GcMotion.gentle()) + scaleIn(GcMotion.gentle(), initialScale = 0.9f),
                exit = fadeOut(GcMotion.fade()),
            ) {
                // During the exit fade, AnimatedVisibility still composes this block while err is
                // already null. The check keeps err!! from being reached then.
                if (err != null) {
                    Row(
                        Modifier.fillMaxWidth()
                            .clip(GcRadius.md).background(t.dangerSoft)
                            .border(1.dp, t.dangerRim, GcRadius.md)
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        GcIcon(GcIconKind.ErrorCircle, Modifier, t.danger, 16.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(err!!, color = t.danger, style = GcTheme.type.footnote)
                    }
                }
            }

            // Зберегти
            GcButton(
                text = if (saving) "Зберігаємо…" else "Зберегти зміни",
                onClick = ::save,
                modifier = Modifier.fillMaxWidth(),
                variant = GcButtonVariant.Primary,
            )

            // Фото авто
            if (platform != null) {
                // Photo state is remembered inside the platform branch, so it is kept only while
                // platform stays non-null.
                var photoBusy by remember { mutableStateOf(false) }
                var photoMsg by remember { mutableStateOf<String?>(null) }
                fun pickPhoto() {
                    if (photoBusy) return
                    photoBusy = true; photoMsg = null
                    scope.launch {
                        // A null result from the picker means nothing was chosen. The flag is
                        // reset and no message or upload follows.
                        val jpeg = platform.openImagePicker()
                        if (jpeg == null) { photoBusy = false; return@launch }
                        runCatching { api.uploadCarPhoto(vehicle.id, jpeg) }.fold(
                            onSuccess = { photoBusy = false; photoMsg = "Фото оновлено"; onChanged() },
                            onFailure = { photoBusy = false; photoMsg = "Не вдалося завантажити фото." },
                        )
                    }
                }
                GcButton(
                    text = if (photoBusy) "Вантажимо фото…" else "Змінити фото",
                    onClick = ::pickPhoto,
                    modifier = Modifier.fillMaxWidth(),
                    variant = GcButtonVariant.Secondary,
                ) {
                    // The trailing content places a 14dp camera icon in the button.
                    BoxWithConstraints(
                        Modifier.size(14.dp),
                    ) { GcIcon(GcIconKind.Camera, Modifier, t.fgMuted, 14.dp) }
                }
                AnimatedVisibility(
                    visible = photoMsg != null,
                    enter = fadeIn(GcMotion.gentle()) + scaleIn(GcMotion.gentle(), initialScale = 0.9f),
                    exit = fadeOut(GcMotion.fade()),
                ) {
                    if (photoMsg != null) {
                        // Success is recognised by comparing against the exact success text set in
                        // pickPhoto. Changing one string without the other would show success in
                        // the error colours.
                        val ok = photoMsg == "Фото оновлено"
                        Row(
                            Modifier.fillMaxWidth()
                                .clip(GcRadius.md)
                                .background(if (ok) t.successSoft else t.dangerSoft)
                                .border(1.dp, if (ok) t.successRim else t.dangerRim, GcRadius.md)
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            GcIcon(
                                if (ok) GcIconKind.CheckCircle else GcIconKind.ErrorCircle,
                                Modifier, if (ok) t.success else t.danger, 16.dp,
                            )
                            Spacer(Modifier.width(10.dp))
                            Text(photoMsg!!, color = if (ok) t.success else t.danger, style = GcTheme.type.footnote)
                        }
                    }
                }
            }

            // Зробити активним (для неактивних)
            if (!isActive && status == "active") {
                // Shown only for a vehicle whose status is "active" but that is not the current
                // active one. status here is the local copy, so the button reacts as soon as a
                // status change succeeds.
                GcButton(
                    text = "Зробити активним",
                    onClick = ::makeActive,
                    modifier = Modifier.fillMaxWidth(),
                    variant = GcButtonVariant.Secondary,
                )
            }

            // Статус (Активне/Продано/Архів)
            Column(verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                Text("Статус", color = t.fgSubtle, style = GcTheme.type.caption)
                // An unknown status falls back to showing the first chip. Tapping that chip still
                // sends "active", since it differs from the real status.
                ChipSelector(
                    options = STATUSES.map { it.label },
                    selectedIndex = STATUSES.indexOfFirst { it.code == status }.coerceAtLeast(0),
                    onSelect = { changeStatus(STATUSES[it].code) },
                )
            }
        }
    }
}

/** Клік без індикації, зі зменшенням масштабу під час натискання. */
@Composable
private fun Modifier.clickableScale(pressScale: Float = 0.96f, onClick: () -> Unit): Modifier {
    // The same interaction source feeds both clickable and the pressed state, so press tracking
    // follows real touches. indication = null removes the ripple.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Scale animates toward pressScale while pressed and back to 1 on release, e.g. the close icon
    // shrinks to 84%.
    val scale by animateFloatAsState(
        if (pressed) pressScale else 1f, animationSpec = GcMotion.snappy(), label = "pressScale",
    )
    // graphicsLayer scales only the drawing, so the layout size and touch area stay unchanged.
    return this
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
        .clickable(interactionSource = interaction, indication = null, onClick = onClick)
}
