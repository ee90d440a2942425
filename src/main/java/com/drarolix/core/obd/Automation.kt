/*
 * Turns an automation, a trigger plus an ordered list of steps, into one text line and back.
 * serialize joins header fields with F, adds R, then joins steps with S and each step's fields
 * with F. parse splits in that same order and fills absent trailing fields with defaults.
 */
package com.drarolix.core.obd

/**
 * Именованная автоматизация: trigger + цепочка шагов.
 * Сериализуется в одну строку со служебными разделителями.
 */
data class Automation(
    val id: String,
    val name: String,
    val enabled: Boolean = false,
    val trigger: Trigger = Trigger.Manual,
    val steps: List<RuleStep> = emptyList(),
    val guardSpeedKbps: Int? = null,
    val requiresActive: Boolean = true,
) {
    fun serialize(): String {
        // Header order is fixed and parse reads it by index: id, name, enabled flag, trigger,
        // guard speed (empty when null), requiresActive flag.
        val head = listOf(
            id, name, if (enabled) "1" else "0", triggerStr(trigger),
            guardSpeedKbps?.toString().orEmpty(), if (requiresActive) "1" else "0",
        ).joinToString(F)
        // Step fields keep the positions parse reads; rawId is written as hex, e.g. 0x7E8 as
        // "7e8", or empty when null.
        val stepsStr = steps.joinToString(S) { s ->
            listOf(
                s.buttonSlug,
                s.count.toString(),
                s.gapMs.toString(),
                s.preDelayMs.toString(),
                s.rawId?.toString(16).orEmpty(),
                s.rawHex,
                s.label,
            ).joinToString(F)
        }
        return head + R + stepsStr
    }

    companion object {
        // Управляющие символы-разделители.
        private const val F = "\u001F" // unit separator — поля автоматизации
        private const val S = "\u001E" // record separator — шаги
        private const val R = "\u001D" // group separator — шаги отдельно от шапки

        private fun triggerStr(t: Trigger): String = when (t) {
            is Trigger.FrameMatch -> "F:${t.canId.toString(16)}:${t.prefix}"
            Trigger.Manual -> "M"
        }

        private fun parseTrigger(s: String): Trigger {
            if (s == "M" || s.isEmpty()) return Trigger.Manual
            val p = s.split(":")
            return if (p.size >= 2 && p[0] == "F") {
                // For "F:7e8:41" this gives canId 2024 and prefix "41"; a non-hex id makes the
                // trigger Manual instead.
                Trigger.FrameMatch(p[1].toIntOrNull(16) ?: return Trigger.Manual, p.getOrNull(2).orEmpty())
            } else Trigger.Manual
        }

        fun parse(s: String): Automation? {
            val parts = s.split(R)
            val head = parts.getOrNull(0) ?: return null
            val f = head.split(F)
            // Fewer than four header fields rejects the line; fields 4 and 5 are optional and
            // default to no guard and requiresActive true.
            if (f.size < 4) return null
            val steps = parts.getOrNull(1).orEmpty().let { if (it.isEmpty()) emptyList() else it.split(S) }
                .mapNotNull { st ->
                    val sp = st.split(F)
                    // Steps with fewer than four fields are dropped; unreadable numbers fall back
                    // to count 20, gap 100 ms, pre-delay 0.
                    if (sp.size < 4) null else RuleStep(
                        buttonSlug = sp[0],
                        count = sp[1].toIntOrNull() ?: 20,
                        gapMs = sp[2].toIntOrNull() ?: 100,
                        preDelayMs = sp[3].toIntOrNull() ?: 0,
                        rawId = sp.getOrNull(4)?.takeIf { it.isNotBlank() }?.toIntOrNull(16),
                        rawHex = sp.getOrNull(5).orEmpty(),
                        label = sp.getOrNull(6).orEmpty(),
                    )
                }
            return Automation(
                id = f[0], name = f[1], enabled = f[2] == "1",
                trigger = parseTrigger(f[3]),
                guardSpeedKbps = f.getOrNull(4)?.toIntOrNull(),
                requiresActive = f.getOrNull(5) != "0",
                steps = steps,
            )
        }
    }
}
