/*
 * Suspends until the deferred completes, then returns its Boolean result.
 */
package com.drarolix.android.obd

import kotlinx.coroutines.CompletableDeferred

suspend fun CompletableDeferred<Boolean>.awaitOk(): Boolean = await()
