package com.drarolix.core.model

import kotlinx.serialization.Serializable

/** A workspace the user is a member of, with the user's role in it. */
@Serializable
data class MyWorkspace(
    val id: String = "",
    val name: String? = null,
    val slug: String? = null,
    val role: String = "owner",
)
