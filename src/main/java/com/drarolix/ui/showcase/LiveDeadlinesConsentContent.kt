package com.drarolix.ui.showcase

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.drarolix.core.model.ConsentDto
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AnimatedContentScope.LiveDeadlinesConsentContent(
    granted: Boolean,
    consent: ConsentDto?,
    c: GcColors,
    screenScope: CoroutineScope,
    api: GcApi,
    code: String,
    consents: MutableState<List<ConsentDto>>,
) {
    // The revoke link shows only when granted is set and a consent exists. In every other case,
    // including granted set with no consent, the grant button shows.
    if (granted && consent != null) {
        Text(
            "Відкликати",
            style = GcTheme.type.caption,
            color = c.danger,
            modifier = Modifier.pressable(onClick = remember(
                screenScope, api, consent
            ) {
                {
                    screenScope.launch { runConsentCall(api, consent, consents) }
                    // An explicit Unit makes the handler return Unit rather than the Job from
                    // launch.
                    Unit
                }
            }, min = 0.9f)
        )
    } else GcButton(
        "Надати",
        onClick = remember(
            screenScope, api, code
        ) {
            {
                screenScope.launch {
                    // A failed grant is swallowed here and nothing is shown to the user.
                    runCatching { api.grantConsent(code, emptyList()) }
                    // Reload the list even when granting failed; a failed reload keeps it as shown.
                    consents.value = runCatching { api.consents() }.getOrElse { consents.value }
                }
                Unit
            }
        },
        variant = GcButtonVariant.Secondary,
    )
}

/**
 * Revokes the consent [dto] names, then reloads [consents], as the grant does: a failed revoke is
 * swallowed and the reload shows the state the server kept; a failed reload keeps the list shown.
 */
private suspend fun runConsentCall(api: GcApi, dto: ConsentDto, consents: MutableState<List<ConsentDto>>) {
    runCatching { api.revokeConsent(dto.providerCode) }
    consents.value = runCatching { api.consents() }.getOrElse { consents.value }
}
