package com.drarolix.core.obd

/**
 * Контракт для мостовой линии CAN-тапа.
 */
interface CanTapLink {
    val isOpen: Boolean

    suspend fun open()
    suspend fun close()

    /** Отправить строку-команду. */
    suspend fun send(cmd: String)

    /**
     * The default ignores the callback, so overriding it is optional.
     */
    fun onDisconnect(cb: () -> Unit) {}

    /** Колбэк на каждую принятую строку. */
    fun onLine(cb: (String) -> Unit)
}
