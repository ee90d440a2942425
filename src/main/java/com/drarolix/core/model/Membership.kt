package com.drarolix.core.model

import kotlinx.serialization.Serializable

/** The role a user holds in a workspace. */
@Serializable data class Membership(val role: String = "owner")
