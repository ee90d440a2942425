/*
 * Renders a list of fuel accounts, one row per account with its uppercased provider code and a
 * status label, followed by tappable chips for the fixed networks not yet among the accounts.
 * Tapping a chip only passes its code to onAddAccount; nothing is stored here, so a chip
 * disappears only once the caller supplies an updated accounts list.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.drarolix.core.model.FuelAccountDto
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

/**
 * Статус підключених фуел-аккаунтів + плашки для підключення нового.
 */
@Composable
internal fun FuelAccountsContent(
  accounts: List<FuelAccountDto>,
  colors: GcColors,
  onAddAccount: (code: String) -> Unit,
) {
  Column(verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
    // With an empty list, the hint appears and all three chips still render below it.
    if (accounts.isEmpty()) {
      Text("Під'єднай мережу — заправки підтягнуться самі.",
          style = GcTheme.type.caption, color = colors.fgSubtle)
    }
    accounts.forEach { a ->
      Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(a.providerCode.uppercase(), style = GcTheme.type.body, color = colors.fg)
        // Unknown statuses fall through and are shown raw, so "expired" is displayed as "expired".
        val statusLabel = when (a.status) {
          "ready" -> "Готово"
          "contract_gated" -> "За договором"
          "needs_credentials" -> "Потрібен вхід"
          else -> a.status
        }
        // Only "ready" gets the success colour; every other status, including unknown ones, uses
        // the subtle colour.
        Text(statusLabel, style = GcTheme.type.caption,
            color = if (a.status == "ready") colors.success else colors.fgSubtle)
      }
    }
    // Lowercasing makes the match case-insensitive: an account with providerCode "OKKO" hides the
    // "okko" chip.
    val connected = accounts.map { it.providerCode.lowercase() }.toSet()
    Row(
      horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
    ) {
      // Networks that are not yet connected get an "add" chip
      listOf("wog", "okko", "socar").filter { it !in connected }.forEach { code ->
        Box(
          modifier = Modifier
            .clip(GcRadius.md)
            .background(colors.surfaceInset)
            .border(1.dp, colors.line, GcRadius.md)
            .pressable({ onAddAccount(code) })
            .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
          // The chip label is uppercased, but the code passed to onAddAccount stays lowercase.
          Text("+ ${code.uppercase()}", style = GcTheme.type.caption, color = colors.fgMuted)
        }
      }
    }
  }
}
