package com.drarolix.core.net

/**
 * Model id in provider/model form.
 */
const val DEFAULT_CHAT_MODEL = "google/gemini-3.5-flash"
