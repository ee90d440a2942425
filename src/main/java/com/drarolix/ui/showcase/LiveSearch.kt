/*
 * Renders a search screen in which each change to the text field restarts a debounced call to
 * GcApi.search. The body fades between five states: prompt, loading skeleton, failure, nothing
 * found and a list of result cards. LiveSearch owns the query, results and flag state; the effect
 * keyed on query writes that state, and the phase selection reads it to pick what the body shows.
 * Tapping a card stores the hit in open, which shows SearchDetailDialog; that dialog fetches a
 * photo link when the hit carries a mediaId. Reveal staggers the entry of list rows, and
 * sheetEnter fades and scales the dialog in.
 */
package com.drarolix.ui.showcase

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil3.compose.AsyncImage
import com.drarolix.core.model.SearchHitDto
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Глобальний пошук: рядок запиту з дебаунсом → результати (чеки, документи, медіа, авто).
 * Пошук від 2 літер, скелетон під час запиту, «нічого не знайдено», картки результатів з іконкою
 * типу.
 */
@Composable
fun LiveSearch(api: GcApi, modifier: Modifier = Modifier) {
  val c = GcTheme.colors
  var query by remember { mutableStateOf("") }
  var results by remember { mutableStateOf<List<SearchHitDto>>(emptyList()) }
  var searching by remember { mutableStateOf(false) }
  // searched becomes true after the first completed request and is reset only when the query drops
  // below two characters, so it separates "not asked yet" from "asked and got nothing".
  var searched by remember { mutableStateOf(false) }
  var failed by remember { mutableStateOf(false) }
  // Holds the hit whose detail dialog is open; null means no dialog, and the dialog's dismiss
  // callback sets it back to null.
  var open by remember { mutableStateOf<SearchHitDto?>(null) }

  // A delegated state property cannot be smart-cast, so the null check is followed by !! on the
  // same read.
  if (open != null) SearchDetailDialog(api, open!!) { open = null }

  // Дебаунс: пошук через ~320 мс після останнього натискання, а не на кожну літеру.
  LaunchedEffect(query) {
    // The trimmed value is both the length check and the text sent to the API, so "  a " stays in
    // the prompt state and is never searched.
    val q = query.trim()
    // A short query clears results and flags without a request; the phase logic then shows the
    // prompt regardless of the flags.
    if (q.length < 2) {
      results = emptyList(); searched = false; failed = false; return@LaunchedEffect
    }
    // Each keystroke restarts this effect and cancels the pending delay. Typing "ab" and then
    // "abc" 100 ms later sends only "abc".
    delay(320)
    // Set only after the debounce, so older results stay on screen while the user is still typing.
    searching = true
    // runCatching also catches the CancellationException raised if this effect is cancelled during
    // the call, so control still reaches the next line and clears searching.
    val found = runCatching { api.search(q) }
    searching = false
    // A newer keystroke cancelled this request: the results are left to the new query's effect.
    ensureActive()
    // A failed request empties the results and shows as failed, not as "nothing found".
    results = found.getOrDefault(emptyList())
    failed = found.isFailure
    // searched, failed and results are read together by the phase selection below; failed is
    // checked there before an empty list.
    searched = true
  }

  // One interaction source links the text field's focus to the border colour and the search icon
  // tint.
  val focus = remember { MutableInteractionSource() }
  val focused by focus.collectIsFocusedAsState()
  val focusBorder by animateColorAsState(
    if (focused) c.lineAccent else c.lineStrong, GcTheme.motion.snappy(), label = "searchBorder"
  )
  // Поки шукаємо, обводка пульсує між акцентною рамкою і акцентним кольором.
  val pulse = rememberInfiniteTransition(label = "searchPulse")
  // pulseT runs from 0 to 1 over 700 ms and back again (RepeatMode.Reverse); it is read only while
  // searching is true.
  val pulseT by pulse.animateFloat(
    0f, 1f, infiniteRepeatable(tween(700, easing = FastOutSlowInEasing), RepeatMode.Reverse),
    label = "searchPulseT"
  )
  // While a request is in flight the focus colour is ignored; at pulseT 0.5 the border sits
  // halfway between lineAccent and accent.
  val fieldBorder = if (searching) lerp(c.lineAccent, c.accent, pulseT) else focusBorder

  GcScreen(modifier) {
    Column(
      Modifier.fillMaxSize().padding(GcSpace.xl).padding(bottom = 96.dp),
      verticalArrangement = Arrangement.spacedBy(GcSpace.lg)
    ) {
      LiveHeader(
        "ЗНАЙТИ", "Пошук",
        "Чеки, документи, медіа, авто — усе в одному запиті."
      )

      // ── Поле запиту ─────────────────────────────────────────────────────
      Row(
        Modifier.fillMaxWidth()
          .clip(GcRadius.md)
          .background(c.surfaceInset.copy(alpha = 0.6f))
          .border(1.dp, fieldBorder, GcRadius.md)
          .padding(horizontal = GcSpace.md, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)
      ) {
        GcIcon(
          GcIconKind.Search,
          tint = if (focused) c.accent else c.fgFaint, size = 17.dp
        )
        // The weight gives the field all width left between the icon and the clear button; the
        // placeholder is drawn first in the Box, so the field is layered over it.
        Box(Modifier.weight(1f)) {
          if (query.isEmpty()) Text("Що шукаємо?", color = c.fgFaint, style = GcTheme.type.body)
          BasicTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = GcTheme.type.body.copy(color = c.fg),
            singleLine = true,
            interactionSource = focus,
            cursorBrush = SolidColor(c.accent)
          )
        }
        // Setting the query to "" restarts the search effect, which takes its short-query branch
        // and clears results and flags.
        if (query.isNotEmpty()) {
          Box(
            Modifier
              .size(20.dp)
              .clip(CircleShape)
              .background(c.surfaceRaised)
              .clickableNoRipple { query = "" },
            contentAlignment = Alignment.Center
          ) { GcIcon(GcIconKind.Close, tint = c.fgMuted, size = 12.dp) }
        }
      }

      // ── Тіло результатів: плавний перехід між станами ─
      val phase = when {
        // The branch order decides overlapping cases: a short query always shows the prompt,
        // whatever flags an earlier search left.
        query.trim().length < 2 -> "prompt"
        // The skeleton appears only when nothing is shown yet; with earlier results present, a new
        // search falls through to "results" and keeps them visible.
        searching && results.isEmpty() -> "loading"
        // Checked before "empty" because a failed request also leaves results empty;
        // searched=true, failed=true, results=[] gives "failed".
        failed -> "failed"
        searched && results.isEmpty() -> "empty"
        else -> "results"
      }
      // Keyed by the phase string, so the crossfade runs only when the phase changes. A new result
      // list inside the "results" phase reuses the same content, and Reveal state at existing row
      // positions is kept.
      AnimatedContent(
        phase,
        Modifier.fillMaxWidth().weight(1f),
        transitionSpec = { fadeIn(GcMotion.fade()) togetherWith fadeOut(GcMotion.fade()) },
        label = "searchPhase"
      ) { p ->
        when (p) {
          "prompt" -> SearchState(
            GcIconKind.Search, "Знайдемо все",
            "Вибіркові картки — чеки, документи, авто, медіа."
          )
          "loading" -> SearchSkeleton()
          "failed" -> SearchState(
            GcIconKind.ShieldAlert, "Не вдалося виконати пошук",
            "Перевірте з'єднання і спробуйте ще раз."
          )
          "empty" -> SearchState(
            GcIconKind.Flag, "Нічого не знайдено",
            "Нічого не знайдено за «$query». Спробуйте інші слова."
          )
          else -> Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(GcSpace.sm)
          ) {
            // Tapping a card stores its hit in open, which makes the dialog above appear on the
            // next composition.
            results.forEachIndexed { i, h -> Reveal(index = i) { SearchCard(h) { open = h } } }
          }
        }
      }
    }
  }
}

/** Картка результату: іконка типу, заголовок, сніпет. */
@Composable
private fun SearchCard(h: SearchHitDto, onClick: () -> Unit) {
  val c = GcTheme.colors
  GcCardElevated(Modifier.fillMaxWidth().pressable(onClick)) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(GcSpace.md),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Round badge whose icon comes from iconForKind applied to the hit's kind string.
      Box(
        Modifier
          .size(38.dp)
          .clip(CircleShape)
          .background(c.surfaceInset),
        contentAlignment = Alignment.Center
      ) { GcIcon(iconForKind(h.kind), tint = c.accent, size = 17.dp) }
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(h.title, color = c.fg, style = GcTheme.type.heading, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A blank snippet is left out, so the title alone is centred vertically against the badge
        // and arrow.
        if (h.snippet.isNotBlank()) {
          Text(h.snippet, color = c.fgMuted, style = GcTheme.type.caption,
               maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
      }
      GcIcon(GcIconKind.ArrowRight, tint = c.fgFaint, size = 15.dp)
    }
  }
}

/** Скелетон завантаження — кілька плейсхолдер-карт, поки летить запит. */
@Composable
private fun SearchSkeleton() {
  Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
    // Five fixed 70 dp placeholders; Reveal delays them 0, 40, 80, 120 and 160 ms.
    repeat(5) { i -> Reveal(index = i) { SkeletonBox(Modifier.fillMaxWidth().height(70.dp), GcRadius.md) } }
  }
}

/** Спокійний інформаційний стан по центру (підказка / «нічого не знайдено»): кругла
 *  плитка з іконкою + два рядки тексту. */
@Composable
private fun SearchState(icon: GcIconKind, title: String, subtitle: String) {
  val c = GcTheme.colors
  // Shared by the prompt, failed and empty phases, which differ only in icon and text.
  Column(
    Modifier.fillMaxWidth().padding(top = GcSpace.huge),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Box(
      Modifier
        .size(56.dp)
        .clip(CircleShape)
        .background(c.surfaceInset),
      contentAlignment = Alignment.Center
    ) { GcIcon(icon, tint = c.fgSubtle, size = 26.dp) }
    Spacer(Modifier.height(GcSpace.md))
    Text(title, color = c.fg, style = GcTheme.type.heading, textAlign = TextAlign.Center)
    Spacer(Modifier.height(GcSpace.xs))
    Text(
      subtitle, color = c.fgSubtle, style = GcTheme.type.caption, textAlign = TextAlign.Center
    )
  }
}

/**
 * Скролована картка-деталка результату: заголовок, фото (якщо результат має медіа), повний
 * вміст або текст сніпету, якщо повного немає.
 */
@Composable
private fun SearchDetailDialog(
  api: GcApi,
  h: SearchHitDto,
  onDismiss: () -> Unit
) {
  val c = GcTheme.colors
  // Посилання на фото результату; скидається при зміні результату.
  var photoUrl by remember(h) { mutableStateOf<String?>(null) }

  // Restarts for each new hit. With no mediaId, photoUrl stays null and the photo block is not
  // drawn.
  LaunchedEffect(h) {
    // Результат із медіа: підтягуємо посилання на завантаження.
    if (h.mediaId != null) {
      // A failed link request yields null, so the dialog shows without a photo and without any
      // error text.
      photoUrl = runCatching { api.mediaDownloadUrl(h.mediaId!!) }.getOrNull()
    }
  }

  // A back press or a tap outside calls onDismiss, which clears open in LiveSearch and removes the
  // dialog.
  Dialog(onDismissRequest = onDismiss) {
    // Modifier order matters here. sheetEnter comes first, so the whole card fades and scales.
    // heightIn caps the card at 620 dp before verticalScroll, so longer content scrolls inside it.
    // Padding comes after the scroll, so it scrolls with the content.
    Column(
      Modifier
        .fillMaxWidth()
        .sheetEnter()
        .clip(GcRadius.lg)
        .background(c.surface)
        .border(1.dp, c.line, GcRadius.lg)
        .heightIn(max = 620.dp)
        .verticalScroll(rememberScrollState())
        .padding(GcSpace.xl),
      verticalArrangement = Arrangement.spacedBy(GcSpace.md)
    ) {
      // Заголовок + закриття.
      Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
      ) {
        Text(
          h.title, color = c.fg, style = GcTheme.type.title,
          maxLines = 2, overflow = TextOverflow.Ellipsis,
          modifier = Modifier.weight(1f)
        )
        // The close icon uses the same onDismiss as an outside tap.
        Box(Modifier.clickableNoRipple(onDismiss)) {
          GcIcon(GcIconKind.Close, tint = c.fgMuted, size = 20.dp)
        }
      }

      // Фото (результат — запис з медіа).
      if (photoUrl != null) {
        // The image is scaled to the card width, and heightIn keeps a tall picture from making it
        // taller than 320 dp.
        AsyncImage(
          model = photoUrl, contentDescription = h.title,
          modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 320.dp)
            .clip(GcRadius.md)
            .background(c.surfaceInset),
          contentScale = ContentScale.FillWidth
        )
      }

      // Повний вміст або сніпет.
      if (h.content.isNotBlank()) {
        // Full content is preferred and the snippet is the fallback; when both are blank, only the
        // title row is shown.
        Text(h.content, color = c.fg, style = GcTheme.type.body)
      } else if (h.snippet.isNotBlank()) {
        Text(h.snippet, color = c.fg, style = GcTheme.type.body)
      }
    }
  }
}

/** Іконка за типом результату (`kind`). */
private fun iconForKind(kind: String): GcIconKind = when (kind.lowercase()) {
  "vehicle" -> GcIconKind.Car
  "receipt" -> GcIconKind.Receipt
  "media", "image", "photo" -> GcIconKind.Media
  else -> GcIconKind.Catalog
}

/** Поступова поява: вміст виринає знизу з затримкою, що росте з [index] (до 12 кроків по 40 мс). */
@Composable
private fun Reveal(index: Int = 0, content: @Composable () -> Unit) {
  var shown by remember { mutableStateOf(false) }
  // Keyed on Unit, so it runs once per Reveal instance; the animation plays only when a row first
  // enters composition.
  LaunchedEffect(Unit) {
    // The delay is 40 ms per index, capped at 12 steps: index 3 waits 120 ms, index 20 waits 480
    // ms, and index 0 starts at once.
    if (index > 0) delay(index.coerceAtMost(12) * 40L)
    shown = true
  }
  val p by animateFloatAsState(if (shown) 1f else 0f, GcTheme.motion.standard(), label = "reveal")
  Box(
    Modifier.graphicsLayer {
      alpha = p
      // The row rises from 14 dp below its place; at p = 0.5 it is 7 dp low and half transparent.
      translationY = (1f - p) * 14.dp.toPx()
    }
  ) { content() }
}

/** Поява діалогу: проявлення з легким збільшенням від 94 % до повного розміру. */
@Composable
private fun Modifier.sheetEnter(): Modifier {
  var shown by remember { mutableStateOf(false) }
  // Flipping shown in the first effect makes the animation run from 0 to 1 as soon as the dialog
  // appears.
  LaunchedEffect(Unit) { shown = true }
  val p by animateFloatAsState(if (shown) 1f else 0f, GcMotion.gentle(), label = "sheetEnter")
  return graphicsLayer {
    alpha = p
    // Maps p to a scale from 0.94 to 1.0; p = 0.5 gives 0.97.
    val s = p * 0.06f + 0.94f
    scaleX = s
    scaleY = s
  }
}
