package com.drarolix.core

/**
 * Build-time constants.
 */
object Env {
    /** Base URL of the backend API. */
    const val API_BASE_URL: String = "https://api.appbackend.example"

    /** Per-request header naming the workspace the user works in. */
    const val WORKSPACE_HEADER: String = "X-Workspace-Id"

    /** Application id. */
    const val APP_ID: String = "com.drarolix"

    /** Application version. */
    const val APP_VERSION: String = "1.0.0"
}
