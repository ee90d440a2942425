package com.drarolix.ui.showcase

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil3.compose.AsyncImage
import com.drarolix.core.model.MediaDto
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.media.PlatformMediaPlayer
import com.drarolix.ui.platform.PlatformServices
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.launch

// The MediaViewer composable of the showcase screen: shows a media item with its playback,
// favourite, download and annotate actions.
@Composable
private fun MediaViewer(
    api: GcApi,
    m: MediaDto,
    platform: PlatformServices?,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    // Локальное состояние избранного, переинициализируемое при смене m (remember(m.id)).
    val fav = remember(m.id) { mutableStateOf(m.favorite) }
    var busy by remember { mutableStateOf(false) }
    // Прямой проигрываемый URL — заполняется эффектом ниже.
    var playUrl by remember(m.id) { mutableStateOf<String?>(null) }
    // Состояние открытия диалога аннотации изображения (false при первом входе).
    var annotating by remember { mutableStateOf(false) }
    // Отмечает, что медиа уже сохранено на устройство.
    var downloaded by remember { mutableStateOf(false) }
    // Адрес просмотра медиа; проигрываемый URL резолвится ниже.
    val url = m.viewUrl
    // Only "video" and "audio" count as playable. Every other kind gets no resolved URL.
    val playable = m.kind == "video" || m.kind == "audio"

    // Для видео/аудио запрашиваем URL загрузки; при ошибке берём адрес просмотра.
    LaunchedEffect(m.id) {
        if (playable) {
            // Any failure of the download-URL request falls back to the view address passed
            // through mediaModel. If both are null, playUrl stays null and the icon placeholder is
            // shown instead of a player.
            val resolved = runCatching { api.mediaDownloadUrl(m.id) }.getOrNull()
            playUrl = resolved ?: url?.let { mediaModel(it) }
        }
    }

    // Диалог аннотации изображения.
    if (annotating && m.kind == "image") {
        // The first callback closes the dialog and notifies the caller. The second only closes it.
        AnnotateDialog(
            api,
            m,
            {
                annotating = false
                onChanged()
            },
            { annotating = false },
        )
    }

    // Вход — плавное наплывание через анимируемую альфу.
    val enter = remember { Animatable(0f) }
    // This is keyed on Unit, so the fade-in runs once when the viewer enters and does not replay
    // when m changes.
    LaunchedEffect(Unit) { enter.animateTo(1f, GcMotion.gentle()) }

    Dialog(onDismissRequest = onDismiss) {
        // The 680dp cap sits outside verticalScroll, so taller content scrolls inside the dialog
        // instead of growing it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    alpha = enter.value
                    // Scale rises with alpha from 0.9 to 1.0; for example, enter.value 0.5 gives s
                    // = 0.95.
                    val s = 0.9f + 0.1f * enter.value
                    scaleX = s
                    scaleY = s
                }
                .clip(GcRadius.lg)
                .background(c.surface)
                .border(1.dp, c.line, GcRadius.lg)
                .heightIn(max = 680.dp)
                .verticalScroll(rememberScrollState())
                .padding(GcSpace.lg),
            verticalArrangement = Arrangement.spacedBy(GcSpace.md),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) with a single ellipsized line keeps the close icon visible for long
                // filenames.
                Text(m.filename, color = c.fg, style = GcTheme.type.heading, modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
                Box(Modifier.clickableNoRipple(onDismiss)) {
                    GcIcon(GcIconKind.Close, tint = c.fgMuted, size = 20.dp)
                }
            }

            // Само изображение/видео/аудио — центральный слот.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 380.dp)
                    .clip(GcRadius.md)
                    .background(c.surfaceInset),
                contentAlignment = Alignment.Center,
            ) {
                when {
                    // Images need a non-blank view URL. Otherwise they fall through to the
                    // placeholder, because the playable branch never matches images.
                    m.kind == "image" && !url.isNullOrBlank() -> AsyncImage(
                        model = mediaModel(url),
                        contentDescription = m.filename,
                        modifier = Modifier.fillMaxWidth().heightIn(max = 380.dp),
                        contentScale = ContentScale.Fit,
                    )
                    // The delegated playUrl cannot be smart-cast, so the null check in this
                    // condition is repeated with !! below.
                    playable && playUrl != null -> PlatformMediaPlayer(
                        playUrl!!,
                        m.kind == "video",
                        Modifier.fillMaxWidth().height(if (m.kind == "audio") 80.dp else 280.dp),
                    )
                    else -> Column(
                        modifier = Modifier.padding(GcSpace.xxl),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(GcSpace.sm),
                    ) {
                        GcIcon(iconForMedia(m.kind), tint = c.accent, size = 40.dp)
                        Text(m.kind.uppercase(), color = c.fgSubtle, style = GcTheme.type.caption)
                    }
                }
            }

            // Null and blank captions render nothing.
            m.caption?.takeIf { it.isNotBlank() }?.let { Text(it, color = c.fgMuted, style = GcTheme.type.caption) }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
                verticalAlignment = Alignment.Top,
            ) {
                GcButton(
                    text = if (fav.value) "В обраному" else "В обране",
                    onClick = {
                        val next = !fav.value
                        fav.value = next
                        scope.launch {
                            // The toggle is applied locally before the request. The request's
                            // result is discarded, and onChanged runs whether it succeeded or not.
                            runCatching { api.setMediaFavorite(m.id, next) }
                            onChanged()
                        }
                    },
                    variant = GcButtonVariant.Secondary,
                    modifier = Modifier.weight(1f),
                ) {
                    GcIcon(GcIconKind.Star, tint = if (fav.value) c.accent else c.fgMuted, size = 16.dp)
                }
                // Кнопка загрузки — только если платформа её поддерживает.
                if (platform != null) {
                    GcButton(
                        text = if (downloaded) "Збережено" else "Завантажити",
                        onClick = {
                            if (!downloaded && !busy) {
                                // busy is shared with the delete button, so neither action can
                                // start while the other is running.
                                busy = true
                                scope.launch {
                                    val ok = runCatching {
                                        // A fresh download URL is requested on every click rather
                                        // than reusing playUrl.
                                        platform.download(api.mediaDownloadUrl(m.id), m.filename)
                                    }.isSuccess
                                    // downloaded is set only on success, so a failed download can
                                    // be tried again.
                                    if (ok) {
                                        downloaded = true
                                    }
                                    busy = false
                                }
                            }
                        },
                        variant = GcButtonVariant.Secondary,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Кнопка аннотации — только для изображений.
                if (m.kind == "image") {
                    GcButton(
                        text = "Анотувати",
                        onClick = { annotating = true },
                        variant = GcButtonVariant.Secondary,
                        modifier = Modifier.weight(1f),
                    ) {
                        GcIcon(GcIconKind.Edit, tint = c.fgMuted, size = 16.dp)
                    }
                }
                GcButton(
                    text = "Видалити",
                    onClick = {
                        if (!busy) {
                            busy = true
                            scope.launch {
                                // The viewer is notified and dismissed only on success. On failure
                                // the dialog stays open.
                                val ok = runCatching { api.deleteMedia(m.id) }.isSuccess
                                if (ok) {
                                    onChanged()
                                    onDismiss()
                                }
                            }
                        }
                    },
                    variant = GcButtonVariant.Ghost,
                    modifier = Modifier.weight(1f),
                ) {
                    GcIcon(GcIconKind.Trash, tint = c.fgMuted, size = 16.dp)
                }
            }
        }
    }
}
