package com.drarolix.core.net

import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.okhttp.OkHttp

/**
 * Engine factory for GcHttp; requests use the OkHttp engine.
 */
fun gcEngineFactory(): HttpClientEngineFactory<*> = OkHttp
