package com.drarolix.core.obd

import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

class ObdEngine(private val transport: ObdTransport) {

    private val _state = MutableStateFlow(ObdLiveState())

    @Volatile
    private var liveSignals: List<SignalDef> = emptyList()

    private companion object

    /**
     * Stores one block's raw record as hex and feeds every live signal defined on that
     * block, then lets the scout look at the record against the current engine speed.
     */
    private fun ingestBlock(
        blockRaw: LinkedHashMap<String, String>,
        scout: SignalScout,
        pidByKind: Map<PidKind, ObdPid>,
        block: String,
        rec: IntArray,
    ) {
        // Each value becomes two uppercase hex digits, e.g. [10, 255] gives "0AFF".
        blockRaw[block] = rec.joinToString("") { it.toString(16).uppercase(Locale.ROOT).padStart(2, '0') }
        liveSignals.filter { it.block == block }.forEach { def ->
            val v = def.extract(rec) ?: return@forEach
            val builtin = pidByKind[def.kind]
            if (builtin != null) {
                ingest(builtin, v)
            } else {
                ingestCustom(def, v)
            }
        }
        // Engine speed is 0.0 until an RPM reading exists.
        scout.observe(block, rec, _state.value.readings[PidKind.RPM]?.value ?: 0.0)
    }

    private suspend fun refreshMercedesIdentity() {
        val vinRaw = runCatching { transport.command("1A88", 3000L) }.getOrNull()
        val vin = vinRaw?.let { MercedesKwp.decodeVin(it) }

        val runs = mutableListOf<String>()
        for (rec in MercedesKwp.ID_RECORDS) {
            val r = runCatching { transport.command(rec, 2000L) }.getOrNull()
            if (r != null) {
                // positive reply to 1A xx starts with 5A xx
                val bytes = MercedesKwp.recordAfter(r, "5A" + rec.substring(2))
                if (bytes != null) {
                    runs += MercedesKwp.asciiRuns(bytes)
                }
            }
        }

        // Trimmed runs are kept only at 3 to 24 characters and deduplicated, so short noise and
        // long junk never reach the passport fields.
        val cleaned = runs.map { it.trim() }.filter { it.length in 3 until 25 }.distinct()
        val partNumber = cleaned.firstOrNull {
            Regex("A?\\d{9,12}").matches(it.replace(" ", "")) || it.replace(" ", "").startsWith("A27")
        }
        val software = cleaned.firstOrNull {
            it.contains("SW", ignoreCase = true) || (Regex(".*\\d{4}.*").matches(it) && it != partNumber)
        }
        val supplier = cleaned.firstOrNull {
            it.contains("BOSCH", ignoreCase = true) ||
                it.contains("SIEMENS", ignoreCase = true) ||
                it.contains("CONTI", ignoreCase = true)
        }

        val passport = EcuPassport(
            vin = vin,
            partNumber = partNumber,
            software = software,
            supplier = supplier,
            records = cleaned.take(8),
        )
        // A failed VIN read keeps the VIN already in state instead of clearing it.
        _state.value = _state.value.copy(vin = vin ?: _state.value.vin, ecuPassport = passport)
    }

    private suspend fun refreshMercedesDtcs() {
        // A failed or null reply returns early, leaving the previous DTC lists untouched.
        val raw = runCatching { transport.command("1800FF00", 2500L) }.getOrNull() ?: return
        val dtcs = MercedesKwp.decodeDtcs(raw)
        _state.value = _state.value.copy(dtcs = dtcs.map { it.hex }, pendingDtcs = emptyList())
    }

    private suspend fun initAdapter() {
        // reset, echo off, linefeeds off, spaces off, headers off, automatic protocol
        listOf("ATZ", "ATE0", "ATL0", "ATS0", "ATH0", "ATSP0").forEach {
            // A rejected command is ignored so the rest of the setup still runs.
            runCatching { transport.command(it, 3000L) }
            delay(60L)
        }
    }
}
