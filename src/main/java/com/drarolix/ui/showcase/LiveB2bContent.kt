/*
 * Exposes B2bScreen as a composable lambda that takes partner, lead and license data bundled as
 * one triple.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.Composable
import com.drarolix.core.model.B2bLeadDto
import com.drarolix.core.model.B2bLicenseDto
import com.drarolix.core.model.B2bPartnerDto

/**
 * The triple is destructured into B2bScreen's three arguments, and the second parameter, a
 * callback, is ignored.
 */
internal val LiveB2bContent: @Composable (Triple<List<B2bPartnerDto>, List<B2bLeadDto>, B2bLicenseDto>, () -> Unit) -> Unit =
    { (partners, leads, license), _ ->
        B2bScreen(partners, leads, license)
    }
