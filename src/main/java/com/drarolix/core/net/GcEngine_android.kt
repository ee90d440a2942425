package com.drarolix.core.net

import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.okhttp.OkHttp

/**
 * Android's actual for the expect in GcHttp; requests use the OkHttp engine.
 */
actual fun gcEngineFactory(): HttpClientEngineFactory<*> = OkHttp
