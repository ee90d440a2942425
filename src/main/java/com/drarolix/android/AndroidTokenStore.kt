/*
 * Keeps a single session token in encrypted preferences under one key, reading it with get and
 * writing or clearing it with set.
 */
package com.drarolix.android

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.drarolix.core.data.TokenStore

/** Android implementation of [TokenStore], backed by EncryptedSharedPreferences
 * (AES256_SIV for keys, AES256_GCM for values) so the session token is encrypted
 * at rest. */
class AndroidTokenStore(context: Context) : TokenStore {
    /**
     * The master key and the encrypted preferences are built once, when the store is constructed,
     * and every get and set reuses them.
     */
    private val prefs: SharedPreferences = run {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "gc_secure_session",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    override suspend fun get(): String? = prefs.getString(KEY, null)

    override suspend fun set(token: String?) {
        prefs.edit().apply {
            // Passing null removes the entry, so a later get returns null just as if no token had
            // ever been stored; apply writes asynchronously.
            if (token == null) remove(KEY) else putString(KEY, token)
        }.apply()
    }

    private companion object {
        const val KEY = "access_token"
    }
}
