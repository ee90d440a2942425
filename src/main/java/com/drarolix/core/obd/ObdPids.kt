/*
 * Catalogue of mode 01 PIDs: each entry pairs a two-character hex code with a label, a unit, a
 * display range, an optional seventh value and a lambda that turns the reply's data bytes into a
 * number. Each lambda returns null when too few bytes arrive. PID_BY_CODE indexes the catalogue by
 * code, and decodeSupportBitmap turns each support reply into the set of codes that follow its
 * base.
 */
package com.drarolix.core.obd

/**
 * Каталог стандартних PID режиму 01, які застосунок уміє декодувати.
 */
val OBD_PIDS: List<ObdPid> = listOf(
    ObdPid(PidKind.RPM, "0C", "Оберти", "об/хв", 0.0, 8000.0, 6500.0) { d -> if (d.size >= 2) (d[0] * 256 + d[1]) / 4.0 else null },
    ObdPid(PidKind.SPEED, "0D", "Швидкість", "км/год", 0.0, 260.0) { d -> d.getOrNull(0)?.toDouble() },
    ObdPid(PidKind.COOLANT, "05", "Охолодж.", "°C", -40.0, 150.0, 105.0) { d -> d.getOrNull(0)?.minus(40)?.toDouble() },
    ObdPid(PidKind.INTAKE_TEMP, "0F", "Впуск", "°C", -40.0, 150.0) { d -> d.getOrNull(0)?.minus(40)?.toDouble() },
    ObdPid(PidKind.THROTTLE, "11", "Дросель", "%", 0.0, 100.0) { d -> d.getOrNull(0)?.times(100.0)?.div(255.0) },
    ObdPid(PidKind.ENGINE_LOAD, "04", "Навантаж.", "%", 0.0, 100.0) { d -> d.getOrNull(0)?.times(100.0)?.div(255.0) },
    ObdPid(PidKind.MAF, "10", "MAF", "г/с", 0.0, 655.0) { d -> if (d.size >= 2) (d[0] * 256 + d[1]) / 100.0 else null },
    ObdPid(PidKind.MAP, "0B", "Тиск впуск", "кПа", 0.0, 255.0) { d -> d.getOrNull(0)?.toDouble() },
    ObdPid(PidKind.TIMING_ADV, "0E", "УОЗ", "°", -64.0, 64.0) { d -> d.getOrNull(0)?.toDouble()?.div(2.0)?.minus(64.0) },
    ObdPid(PidKind.FUEL_LEVEL, "2F", "Пальне", "%", 0.0, 100.0) { d -> d.getOrNull(0)?.times(100.0)?.div(255.0) },
    ObdPid(PidKind.SHORT_TRIM_1, "06", "STFT B1", "%", -100.0, 100.0) { d -> d.getOrNull(0)?.times(100.0)?.div(128.0)?.minus(100) },
    ObdPid(PidKind.LONG_TRIM_1, "07", "LTFT B1", "%", -100.0, 100.0) { d -> d.getOrNull(0)?.times(100.0)?.div(128.0)?.minus(100) },
    ObdPid(PidKind.SHORT_TRIM_2, "08", "STFT B2", "%", -100.0, 100.0) { d -> d.getOrNull(0)?.times(100.0)?.div(128.0)?.minus(100) },
    ObdPid(PidKind.LONG_TRIM_2, "09", "LTFT B2", "%", -100.0, 100.0) { d -> d.getOrNull(0)?.times(100.0)?.div(128.0)?.minus(100) },
    ObdPid(PidKind.O2_B1S1, "14", "O₂ B1S1", "В", 0.0, 1.275) { d -> d.getOrNull(0)?.toDouble()?.div(200.0) },
    ObdPid(PidKind.CONTROL_VOLTAGE, "42", "Напруга ЕБК", "В", 0.0, 65.0) { d -> if (d.size >= 2) (d[0] * 256 + d[1]) / 1000.0 else null },
    ObdPid(PidKind.AMBIENT_TEMP, "46", "Зовні", "°C", -40.0, 150.0) { d -> d.getOrNull(0)?.minus(40)?.toDouble() },
    ObdPid(PidKind.BARO, "33", "Барометр", "кПа", 0.0, 255.0) { d -> d.getOrNull(0)?.toDouble() },
    ObdPid(PidKind.FUEL_RAIL_PRESSURE, "23", "Тиск рампи", "кПа", 0.0, 655350.0) { d -> if (d.size >= 2) (d[0] * 256 + d[1]) * 10.0 else null },
    ObdPid(PidKind.OIL_TEMP, "5C", "Олива", "°C", -40.0, 210.0, 125.0) { d -> d.getOrNull(0)?.minus(40)?.toDouble() },
    ObdPid(PidKind.ACCEL_PEDAL, "49", "Педаль", "%", 0.0, 100.0) { d -> d.getOrNull(0)?.times(100.0)?.div(255.0) },
    ObdPid(PidKind.COMMANDED_EGR, "2C", "EGR", "%", 0.0, 100.0) { d -> d.getOrNull(0)?.times(100.0)?.div(255.0) },
    ObdPid(PidKind.EVAP_PURGE, "2E", "Продувка", "%", 0.0, 100.0) { d -> d.getOrNull(0)?.times(100.0)?.div(255.0) },
    ObdPid(PidKind.CATALYST_TEMP, "3C", "Каталізатор", "°C", -40.0, 6513.0) { d -> if (d.size >= 2) (d[0] * 256 + d[1]) / 10.0 - 40.0 else null },
    ObdPid(PidKind.DISTANCE_MIL, "21", "Пробіг з MIL", "км", 0.0, 65535.0) { d -> if (d.size >= 2) (d[0] * 256 + d[1]).toDouble() else null },
    ObdPid(PidKind.RUN_TIME, "1F", "Час роботи", "с", 0.0, 65535.0) { d -> if (d.size >= 2) (d[0] * 256 + d[1]).toDouble() else null },
    ObdPid(PidKind.TRANS_TEMP, "FE", "Коробка", "°C", -40.0, 200.0, 130.0) { d -> d.getOrNull(0)?.minus(40)?.toDouble() },
)

/**
 * Keys are the codes exactly as written, in uppercase (for example "0C" finds the RPM entry), so a
 * lowercase "0c" misses. associateBy keeps the last entry if a code repeats.
 */
val PID_BY_CODE: Map<String, ObdPid> = OBD_PIDS.associateBy { it.pid }

/**
 * Запити бітових масок підтримки PID режиму 01 (діапазони після 00, 20, 40 і 60).
 */
val SUPPORT_QUERIES: List<String> = listOf("0100", "0120", "0140", "0160")

/** Декодує 4-байтну бітову маску підтримки: біт i (від старшого) означає PID [base]+i+1. Повертає двозначні шістнадцяткові коди у верхньому регістрі. */
fun decodeSupportBitmap(dataBytes: IntArray, base: Int): Set<String> {
    // A short reply gives an empty set rather than a partial mask. Bytes after the fourth are
    // ignored.
    if (dataBytes.size < 4) return emptySet()
    // Each byte is expected in 0..255; a larger value would spill into the neighbouring byte's
    // bits.
    val bits = (dataBytes[0].toLong() shl 24) or (dataBytes[1].toLong() shl 16) or
        (dataBytes[2].toLong() shl 8) or dataBytes[3].toLong()
    // Insertion order keeps the codes ascending, because bits are scanned from the most
    // significant down.
    val out = LinkedHashSet<String>()
    for (i in 0 until 32) {
        // Bit i counts from the top, so it maps to PID base+i+1. With base 0 and a first byte 0xBE
        // (10111110), bits 0 and 2 through 6 are set, giving 01, 03, 04, 05, 06 and 07. padStart
        // only affects values below 16, turning "1" into "01".
        if ((bits shr (31 - i)) and 1L == 1L) out.add((base + i + 1).toString(16).uppercase().padStart(2, '0'))
    }
    return out
}

/** Перетворює байт з діапазону [0,255] на знакове число [-128,127]. */
private fun s8(b: Int): Int = if (b >= 128) b - 256 else b
