/*
 * Turns a raw diagnostic response, given as an IntArray of byte values, into a list of fault
 * records. Each record holds a four-hex-digit code and a status value, and can look up a readable
 * description of its code. `parseFaults` reads the response's header and then its three-value
 * records. `Fault.text` passes the code to `describe`, which looks it up in the read-only table
 * `ALL`; `Fault.present` tests one bit of the status. Nothing here is mutable after the object is
 * set up, so the functions can be called in any order and from any thread.
 */
package com.drarolix.core.obd

import java.util.Locale

/**
 * A singleton with no mutable state. `ALL` is built once, when the object is first touched.
 * Because of that, by the time outside code calls `parseFaults`, `describe` or a `Fault` getter,
 * the table is already fully filled.
 */
object N51Dtc {

    /**
     * One decoded record from `parseFaults`. `code` is an uppercase hex string of at least four
     * digits, such as "5203", and `status` is the raw status value. Only `code` and `status` are
     * constructor properties, so only they take part in `equals`, `hashCode`, `copy` and
     * `toString`. The two getters below are worked out again on every access.
     */
    data class Fault(val code: String, val status: Int) {
        /**
         * True when bit 7 of `status` is set. For example, 0x80 or 0x88 give true, and 0x08 or
         * 0x00 give false. No other bit of `status` is read anywhere in this object.
         */
        val present: Boolean get() = (status and 0x80) != 0
        /**
         * Not stored: each access calls `describe(code)` again and looks it up in `ALL`. A code
         * that is not in the table gives the fallback text rather than null, so callers always get
         * a string.
         */
        val text: String get() = describe(code)
    }

    /**
     * A table row that pairs a code with two description texts, `ua` and `de`. In `ALL`, the map
     * key repeats the `code` value. `describe` looks entries up by the key and reads only `ua`,
     * never `Entry.code`.
     */
    data class Entry(val code: String, val ua: String, val de: String)

    /**
     * Reads a response laid out as a 0x58 marker, then a fault count, then records of three values
     * each: code high byte, code low byte, status. Every element must hold a byte value from 0 to
     * 255 for the two code bytes to combine cleanly. Example: [0x58, 0x02, 0x52, 0x03, 0x80, 0x50,
     * 0x10, 0x00] gives Fault("5203", 0x80) with `present` true, and Fault("5010", 0x00) with
     * `present` false. The result is always a new list, and an empty one when nothing can be read.
     */
    fun parseFaults(payload: IntArray): List<Fault> {
        /**
         * The header check comes before any indexing. An array shorter than two elements,
         * including an empty one, or one that does not start with 0x58, returns an empty list
         * without throwing. A check of `size < 2` is enough here because the loop below checks
         * bounds on its own.
         */
        if (payload.size < 2 || payload[0] != 0x58) return emptyList()
        /**
         * The count is taken as given and compared with no value but the loop's `res.size <
         * count`. A count of zero, or a negative count, yields an empty list even when records
         * follow. A count larger than the number of records present only lets the loop run until
         * the data ends.
         */
        val count = payload[1]
        /**
         * Filled in the order the records appear. Nothing is sorted or de-duplicated here, so a
         * code that appears twice in the payload gives two `Fault` entries.
         */
        val res = mutableListOf<Fault>()
        /**
         * Records start right after the two header values, at index 2.
         */
        var i = 2
        /**
         * `i + 2 < payload.size` makes sure that index `i + 2`, the record's status value, exists
         * before the record is read. A trailing record cut short to one or two values is silently
         * dropped. For example, with size 7 the second record at i = 5 needs index 7, so the loop
         * stops with one fault. The `res.size < count` test stops reading once the announced
         * number of faults is collected, and any values after that point are ignored.
         */
        while (i + 2 < payload.size && res.size < count) {
            // Combines the two bytes into one number and formats it as hex. The format is
            // uppercased with `Locale.ROOT` and left-padded with '0' to four characters, so it
            // matches the table's key form, such as "500A", whatever the device locale. Example:
            // bytes 0x00, 0x1A give 0x1A, then "1a", then "1A", then "001A". `padStart` only pads
            // and never truncates, so a longer hex string is kept whole.
            val code = ((payload[i] shl 8) or payload[i + 1]).toString(16)
                .uppercase(Locale.ROOT).padStart(4, '0')
            // The third value of the record is stored as-is as `status`. Its bits are read later
            // only by `Fault.present`.
            res.add(Fault(code, payload[i + 2]))
            // Moves to the next three-value record. The step must stay equal to the record width
            // assumed by the bounds test above.
            i += 3
        }
        /**
         * The mutable list is returned through its read-only `List` type. It may hold fewer faults
         * than the announced count, but never more.
         */
        return res
    }

    /**
     * Uppercases the input with `Locale.ROOT` before the lookup, so "500a" and "500A" both find
     * the same entry. Only exact key matches count: a code without leading zeros, such as "1A"
     * instead of "001A", will not match. A code absent from `ALL` returns a fallback message with
     * the caller's original, unchanged text appended. For example, "5201" is not a key (the 520x
     * group jumps from 5200 to 5203), so it gets the fallback. No input makes this return null.
     */
    fun describe(code: String): String =
        ALL[code.uppercase(Locale.ROOT)]?.ua ?: "Невідомий код $code"

    /**
     * A read-only lookup from four-hex-digit code to `Entry`, built once with `mapOf`. `mapOf`
     * keeps insertion order when iterated, and if a key were listed twice the later pair would
     * replace the earlier one. Keys are written in the uppercase, zero-padded form that
     * `parseFaults` produces, so parsed codes can be looked up directly. Codes are grouped by
     * leading digits, and some groups have gaps; any code not listed falls through to `describe`'s
     * fallback text. A new row needs its key in that same uppercase four-character form, or
     * lookups will miss it.
     */
    val ALL: Map<String, Entry> = mapOf(
        "5000" to Entry("5000", "Блок керування несправний: несправний верхній ключ / захист від переполюсування", "Steuergerät defekt: Highsideschalter/Verpolschutz defekt"),
        "5001" to Entry("5001", "Блок керування несправний: помилка тесту RAM", "Steuergerät defekt: RAM-Test fehlerhaft"),
        "5002" to Entry("5002", "Блок керування несправний: помилка контрольної суми ROM", "Steuergerät defekt: ROM-Test CRC-Prüfsummenfehler"),
        "5003" to Entry("5003", "Блок керування несправний: переповнення стека", "Steuergerät defekt: Stacküberlauf"),
        "5004" to Entry("5004", "Блок керування несправний: несправний EEPROM", "Steuergerät defekt: EEPROM defekt"),
        "5005" to Entry("5005", "Блок керування несправний: несправний watchdog", "Steuergerät defekt: Watchdog defekt"),
        "5006" to Entry("5006", "Блок керування несправний: несправне керування довибігом", "Steuergerät defekt: Nachlaufaufschaltung defekt"),
        "5007" to Entry("5007", "Блок керування несправний: недостовірне керування клапанами", "Steuergerät defekt: unplausible Ventilansteuerung"),
        "5008" to Entry("5008", "Блок керування несправний: несправний АЦП", "Steuergerät defekt: ADC defekt"),
        "5009" to Entry("5009", "Блок керування несправний: переповнення часового кванта", "Steuergerät defekt: Zeitscheibenüberlauf"),
        "500A" to Entry("500A", "Блок керування несправний: несправний вхідний фільтр", "Steuergerät defekt: Eingangsfilter fehlerhaft"),
        "500B" to Entry("500B", "Блок керування несправний: несправна зарядна помпа", "Steuergerät defekt: Ladungspumpe defekt"),
        "500C" to Entry("500C", "Блок керування несправний: несправний нижній ключ", "Steuergerät defekt: Lowsideschalter defekt"),

        "5010" to Entry("5010", "Занижена напруга клеми 30 (двигун не працює)", "Unterspannung Klemme 30 ohne Motorlauf"),
        "5011" to Entry("5011", "Занижена напруга клеми 30 (двигун працює)", "Unterspannung Klemme 30 mit Motorlauf"),
        "5020" to Entry("5020", "Підвищена напруга клеми 30", "Überspannung Klemme 30"),

        "5030" to Entry("5030", "Помилка зв'язку CAN: шина відключена (bus-off)", "CAN Kommunikationsfehler: Bus off"),
        "5031" to Entry("5031", "Помилка зв'язку CAN: нема повідомлень від блоку АКПП", "CAN Kommunikationsfehler: Botschaftsausfall vom Getriebe-SG"),
        "5032" to Entry("5032", "Помилка зв'язку CAN: нема повідомлень від щитка приладів", "CAN Kommunikationsfehler: Botschaftsausfall vom Kombiinstrument"),
        "5033" to Entry("5033", "Помилка зв'язку CAN: нема повідомлень від ESP", "CAN Kommunikationsfehler: Botschaftsausfall vom ESP"),
        "5034" to Entry("5034", "Помилка зв'язку CAN: нема повідомлень від модуля рульової колонки", "CAN Kommunikationsfehler: Botschaftsausfall vom Mantelrohrmodul"),
        "5035" to Entry("5035", "Помилка зв'язку CAN: нема повідомлень від блоку двигуна", "CAN Kommunikationsfehler: Botschaftsausfall vom Motorsteuerung"),
        "5036" to Entry("5036", "Помилка зв'язку CAN: нема повідомлень від центрального шлюзу", "CAN Kommunikationsfehler: Botschaftsausfall vom ZGW"),
        "5037" to Entry("5037", "Зарезервований код (не використовується)", "Reservierter Fehlercode (unbenutzt)"),

        "5040" to Entry("5040", "Помилка сигналу CAN: недостовірні дані ESP (оберти або напрямок)", "CAN Signalfehler: CAN-Daten von ESP ungültig (Drehzahl oder Drehrichtung)"),
        "5041" to Entry("5041", "Помилка сигналу CAN: недостовірний сигнал кута руля", "CAN Signalfehler: CAN-Daten vom MRM/LW-Signal ungültig"),
        "5042" to Entry("5042", "Помилка сигналу CAN: датчик кута руля не ініціалізований", "CAN Signalfehler: CAN-Daten vom Mantelrohrmodul: LWS nicht initialisiert"),
        "5043" to Entry("5043", "Помилка сигналу CAN: недостовірні дані блоку двигуна / код авто", "CAN Signalfehler: CAN-Daten vom Motor-SG/Fahrzeugcode ungültig"),
        "5044" to Entry("5044", "Помилка сигналу CAN: недостовірні дані ESP (оберти або напрямок)", "CAN Signalfehler: CAN-Daten von ESP ungültig (Drehzahl oder Drehrichtung)"),
        "5045" to Entry("5045", "Помилка сигналу CAN: недостовірні дані ESP (оберти/напрямок перед лівого)", "CAN Signalfehler: CAN-Daten von ESP nur Drehzahl oder -Richtung VL ungültig"),
        "5046" to Entry("5046", "Помилка сигналу CAN: недостовірний код країни від шлюзу", "CAN Signalfehler: CAN-Daten von ZGW-Ländercode ungültig"),
        "5047" to Entry("5047", "Помилка сигналу CAN: недостовірна інфо про перемикачі від шлюзу", "CAN Signalfehler: CAN-Daten von ZGW-Schalterinfo ungültig"),

        "5100" to Entry("5100", "Датчик прискорення перед лівий: пропав сигнал", "Beschleunigungssensor VA links: Signalausfall"),
        "5101" to Entry("5101", "Датчик прискорення перед лівий: нуль поза допуском", "Beschleunigungssensor VA links: Nullpunkt außerhalb Toleranz"),
        "5110" to Entry("5110", "Датчик прискорення перед правий: пропав сигнал", "Beschleunigungssensor VA rechts: Signalausfall"),
        "5111" to Entry("5111", "Датчик прискорення перед правий: нуль поза допуском", "Beschleunigungssensor VA rechts: Nullpunkt außerhalb Toleranz"),
        "5120" to Entry("5120", "Датчик прискорення зад правий: пропав сигнал", "Beschleunigungssensor HA rechts: Signalausfall"),
        "5121" to Entry("5121", "Датчик прискорення зад правий: нуль поза допуском", "Beschleunigungssensor HA rechts: Nullpunkt außerhalb Toleranz"),

        "5130" to Entry("5130", "Датчик рівня перед лівий: пропали обидва сигнали", "Niveausensor VA links: Signalausfall (beide Signale)"),
        "5131" to Entry("5131", "Датчик рівня перед лівий: недостовірний сигнал", "Niveausensor VA links: Signal unplausibel"),
        "5132" to Entry("5132", "Датчик рівня перед лівий: пропав один сигнал", "Niveausensor VA links: Signalausfall (ein Signal)"),
        "5140" to Entry("5140", "Датчик рівня перед правий: пропали обидва сигнали", "Niveausensor VA rechts: Signalausfall (beide Signale)"),
        "5141" to Entry("5141", "Датчик рівня перед правий: недостовірний сигнал", "Niveausensor VA rechts: Signal unplausibel"),
        "5142" to Entry("5142", "Датчик рівня перед правий: пропав один сигнал", "Niveausensor VA rechts: Signalausfall (ein Signal)"),
        "5150" to Entry("5150", "Датчик рівня зад центральний: пропали обидва сигнали", "Niveausensor HA Mitte: Signalausfall (beide Signale)"),
        "5151" to Entry("5151", "Датчик рівня зад центральний: недостовірний сигнал", "Niveausensor HA Mitte: Signal unplausibel"),
        "5152" to Entry("5152", "Датчик рівня зад центральний: пропав один сигнал", "Niveausensor HA Mitte: Signalausfall (ein Signal)"),

        "5170" to Entry("5170", "Датчик тиску ресивера: пропав сигнал", "Drucksensor Zentralspeicher: Signalausfall"),
        "5171" to Entry("5171", "Датчик тиску ресивера: недостовірний сигнал", "Drucksensor Zentralspeicher: Signal unplausibel"),

        "5190" to Entry("5190", "КЗ центрального живлення на плюс", "Kurzschluß zentrale Highside-Versorgung nach U_Batt"),
        "5191" to Entry("5191", "КЗ центрального живлення на масу", "Kurzschluß zentrale Highside-Versorgung nach Masse"),
        "5192" to Entry("5192", "КЗ живлення датчиків на плюс", "Kurzschluß Sensorversorgung nach U_Batt"),
        "5193" to Entry("5193", "КЗ живлення датчиків на масу", "Kurzschluß Sensorversorgung nach Masse"),
        "5194" to Entry("5194", "М'яке КЗ центрального живлення або низької сторони клапанів на масу", "Weicher Kurzschluß zentrale Highside-Versorgung oder Ventile Lowside nach Masse"),

        "5200" to Entry("5200", "Клапан демпфера перед лівий 1: обрив або замалий струм клапана демпфера", "Dämpfventil VA1 links: Unterbrechung oder zu kleiner Dämpfventilstrom"),
        "5203" to Entry("5203", "Клапан демпфера перед лівий 1: КЗ низької сторони клапана на масу", "Dämpfventil VA1 links: Kurzschluß Ventil Lowside nach Masse"),
        "5204" to Entry("5204", "Клапан демпфера перед лівий 1: КЗ низької сторони клапана на плюс", "Dämpfventil VA1 links: Kurzschluß Ventil Lowside nach UBatt"),
        "5205" to Entry("5205", "Клапан демпфера перед лівий 1: міжвиткове замикання", "Dämpfventil VA1 links: Windungsschluß"),
        "5206" to Entry("5206", "Клапан демпфера перед лівий 1: КЗ низької сторони клапана 1 з клапаном 2", "Dämpfventil VA1 links: Kurzschluß von Ventil 1 Lowside mit Ventil 2 Lowside"),
        "5207" to Entry("5207", "Клапан демпфера перед лівий 1: плаваюча несправність клапана (поганий контакт)", "Dämpfventil VA1 links: zufälliger Ventilfehler (Wackelkontakt)"),
        "5208" to Entry("5208", "Клапан демпфера перед лівий 1: струм поза допуском", "Dämpfventil VA1 links: Stromregelung ausser Toleranz"),

        "5210" to Entry("5210", "Клапан демпфера перед лівий 2: обрив або замалий струм клапана демпфера", "Dämpfventil VA2 links: Unterbrechung oder zu kleiner Dämpfventilstrom"),
        "5213" to Entry("5213", "Клапан демпфера перед лівий 2: КЗ низької сторони клапана на масу", "Dämpfventil VA2 links: Kurzschluß Ventil Lowside nach Masse"),
        "5214" to Entry("5214", "Клапан демпфера перед лівий 2: КЗ низької сторони клапана на плюс", "Dämpfventil VA2 links: Kurzschluß Ventil Lowside nach UBatt"),
        "5215" to Entry("5215", "Клапан демпфера перед лівий 2: міжвиткове замикання", "Dämpfventil VA2 links: Windungsschluß"),
        "5217" to Entry("5217", "Клапан демпфера перед лівий 2: плаваюча несправність клапана (поганий контакт)", "Dämpfventil VA2 links: zufälliger Ventilfehler (Wackelkontakt)"),
        "5218" to Entry("5218", "Клапан демпфера перед лівий 2: струм поза допуском", "Dämpfventil VA2 links: Stromregelung ausser Toleranz"),

        "5220" to Entry("5220", "Клапан демпфера перед правий 1: обрив або замалий струм клапана демпфера", "Dämpfventil VA1 rechts: Unterbrechung oder zu kleiner Dämpfventilstrom"),
        "5223" to Entry("5223", "Клапан демпфера перед правий 1: КЗ низької сторони клапана на масу", "Dämpfventil VA1 rechts: Kurzschluß Ventil Lowside nach Masse"),
        "5224" to Entry("5224", "Клапан демпфера перед правий 1: КЗ низької сторони клапана на плюс", "Dämpfventil VA1 rechts: Kurzschluß Ventil Lowside nach UBatt"),
        "5225" to Entry("5225", "Клапан демпфера перед правий 1: міжвиткове замикання", "Dämpfventil VA1 rechts: Windungsschluß"),
        "5226" to Entry("5226", "Клапан демпфера перед правий 1: КЗ низької сторони клапана 1 з клапаном 2", "Dämpfventil VA1 rechts: Kurzschluß von Ventil 1 Lowside mit Ventil 2 Lowside"),
        "5227" to Entry("5227", "Клапан демпфера перед правий 1: плаваюча несправність клапана (поганий контакт)", "Dämpfventil VA1 rechts: zufälliger Ventilfehler (Wackelkontakt)"),
        "5228" to Entry("5228", "Клапан демпфера перед правий 1: струм поза допуском", "Dämpfventil VA1 rechts: Stromregelung ausser Toleranz"),

        "5230" to Entry("5230", "Клапан демпфера перед правий 2: обрив або замалий струм клапана демпфера", "Dämpfventil VA2 rechts: Unterbrechung oder zu kleiner Dämpfventilstrom"),
        "5233" to Entry("5233", "Клапан демпфера перед правий 2: КЗ низької сторони клапана на масу", "Dämpfventil VA2 rechts: Kurzschluß Ventil Lowside nach Masse"),
        "5234" to Entry("5234", "Клапан демпфера перед правий 2: КЗ низької сторони клапана на плюс", "Dämpfventil VA2 rechts: Kurzschluß Ventil Lowside nach UBatt"),
        "5235" to Entry("5235", "Клапан демпфера перед правий 2: міжвиткове замикання", "Dämpfventil VA2 rechts: Windungsschluß"),
        "5237" to Entry("5237", "Клапан демпфера перед правий 2: плаваюча несправність клапана (поганий контакт)", "Dämpfventil VA2 rechts: zufälliger Ventilfehler (Wackelkontakt)"),
        "5238" to Entry("5238", "Клапан демпфера перед правий 2: струм поза допуском", "Dämpfventil VA2 rechts: Stromregelung ausser Toleranz"),

        "5240" to Entry("5240", "Клапан демпфера зад лівий 1: обрив або замалий струм клапана демпфера", "Dämpfventil HA1 links: Unterbrechung oder zu kleiner Dämpfventilstrom"),
        "5243" to Entry("5243", "Клапан демпфера зад лівий 1: КЗ низької сторони клапана на масу", "Dämpfventil HA1 links: Kurzschluß Ventil Lowside nach Masse"),
        "5244" to Entry("5244", "Клапан демпфера зад лівий 1: КЗ низької сторони клапана на плюс", "Dämpfventil HA1 links: Kurzschluß Ventil Lowside nach UBatt"),
        "5245" to Entry("5245", "Клапан демпфера зад лівий 1: міжвиткове замикання", "Dämpfventil HA1 links: Windungsschluß"),
        "5246" to Entry("5246", "Клапан демпфера зад лівий 1: КЗ низької сторони клапана 1 з клапаном 2", "Dämpfventil HA1 links: Kurzschluß von Ventil 1 Lowside mit Ventil 2 Lowside"),
        "5247" to Entry("5247", "Клапан демпфера зад лівий 1: плаваюча несправність клапана (поганий контакт)", "Dämpfventil HA1 links: zufälliger Ventilfehler (Wackelkontakt)"),
        "5248" to Entry("5248", "Клапан демпфера зад лівий 1: струм поза допуском", "Dämpfventil HA1 links: Stromregelung ausser Toleranz"),

        "5250" to Entry("5250", "Клапан демпфера зад лівий 2: обрив або замалий струм клапана демпфера", "Dämpfventil HA2 links: Unterbrechung oder zu kleiner Dämpfventilstrom"),
        "5253" to Entry("5253", "Клапан демпфера зад лівий 2: КЗ низької сторони клапана на масу", "Dämpfventil HA2 links: Kurzschluß Ventil Lowside nach Masse"),
        "5254" to Entry("5254", "Клапан демпфера зад лівий 2: КЗ низької сторони клапана на плюс", "Dämpfventil HA2 links: Kurzschluß Ventil Lowside nach UBatt"),
        "5255" to Entry("5255", "Клапан демпфера зад лівий 2: міжвиткове замикання", "Dämpfventil HA2 links: Windungsschluß"),
        "5257" to Entry("5257", "Клапан демпфера зад лівий 2: плаваюча несправність клапана (поганий контакт)", "Dämpfventil HA2 links: zufälliger Ventilfehler (Wackelkontakt)"),
        "5258" to Entry("5258", "Клапан демпфера зад лівий 2: струм поза допуском", "Dämpfventil HA2 links: Stromregelung ausser Toleranz"),

        "5260" to Entry("5260", "Клапан демпфера зад правий 1: обрив або замалий струм клапана демпфера", "Dämpfventil HA1 rechts: Unterbrechung oder zu kleiner Dämpfventilstrom"),
        "5263" to Entry("5263", "Клапан демпфера зад правий 1: КЗ низької сторони клапана на масу", "Dämpfventil HA1 rechts: Kurzschluß Ventil Lowside nach Masse"),
        "5264" to Entry("5264", "Клапан демпфера зад правий 1: КЗ низької сторони клапана на плюс", "Dämpfventil HA1 rechts: Kurzschluß Ventil Lowside nach UBatt"),
        "5265" to Entry("5265", "Клапан демпфера зад правий 1: міжвиткове замикання", "Dämpfventil HA1 rechts: Windungsschluß"),
        "5266" to Entry("5266", "Клапан демпфера зад правий 1: КЗ низької сторони клапана 1 з клапаном 2", "Dämpfventil HA1 rechts: Kurzschluß von Ventil 1 Lowside mit Ventil 2 Lowside"),
        "5267" to Entry("5267", "Клапан демпфера зад правий 1: плаваюча несправність клапана (поганий контакт)", "Dämpfventil HA1 rechts: zufälliger Ventilfehler (Wackelkontakt)"),
        "5268" to Entry("5268", "Клапан демпфера зад правий 1: струм поза допуском", "Dämpfventil HA1 rechts: Stromregelung ausser Toleranz"),

        "5270" to Entry("5270", "Клапан демпфера зад правий 2: обрив або замалий струм клапана демпфера", "Dämpfventil HA2 rechts: Unterbrechung oder zu kleiner Dämpfventilstrom"),
        "5273" to Entry("5273", "Клапан демпфера зад правий 2: КЗ низької сторони клапана на масу", "Dämpfventil HA2 rechts: Kurzschluß Ventil Lowside nach Masse"),
        "5274" to Entry("5274", "Клапан демпфера зад правий 2: КЗ низької сторони клапана на плюс", "Dämpfventil HA2 rechts: Kurzschluß Ventil Lowside nach UBatt"),
        "5275" to Entry("5275", "Клапан демпфера зад правий 2: міжвиткове замикання", "Dämpfventil HA2 rechts: Windungsschluß"),
        "5277" to Entry("5277", "Клапан демпфера зад правий 2: плаваюча несправність клапана (поганий контакт)", "Dämpfventil HA2 rechts: zufälliger Ventilfehler (Wackelkontakt)"),
        "5278" to Entry("5278", "Клапан демпфера зад правий 2: струм поза допуском", "Dämpfventil HA2 rechts: Stromregelung ausser Toleranz"),

        "5300" to Entry("5300", "Клапан заряду ресивера: обрив або замалий струм клапана", "Zentralspeicherladeventil: Unterbrechung oder zu kleiner Ventilstrom"),
        "5303" to Entry("5303", "Клапан заряду ресивера: КЗ низької сторони клапана на масу", "Zentralspeicherladeventil: Kurzschluß Ventil Lowside nach Masse"),
        "5304" to Entry("5304", "Клапан заряду ресивера: КЗ низької сторони клапана на плюс", "Zentralspeicherladeventil: Kurzschluß Ventil Lowside nach UBatt"),
        "5305" to Entry("5305", "Клапан заряду ресивера: міжвиткове замикання", "Zentralspeicherladeventil: Windungsschluß"),
        "5306" to Entry("5306", "Клапан заряду ресивера: плаваюча несправність клапана (поганий контакт)", "Zentralspeicherladeventil: zufälliger Ventilfehler (Wackelkontakt)"),
        "5307" to Entry("5307", "Клапан заряду ресивера: струм поза допуском", "Zentralspeicherladeventil: Stromregelung ausser Toleranz"),

        "5310" to Entry("5310", "Рівневий клапан перед лівий: обрив або замалий струм клапана", "Niveauventil VA links: Unterbrechung oder zu kleiner Ventilstrom"),
        "5313" to Entry("5313", "Рівневий клапан перед лівий: КЗ низької сторони клапана на масу", "Niveauventil VA links: Kurzschluß Ventil Lowside nach Masse"),
        "5314" to Entry("5314", "Рівневий клапан перед лівий: КЗ низької сторони клапана на плюс", "Niveauventil VA links: Kurzschluß Ventil Lowside nach UBatt"),
        "5315" to Entry("5315", "Рівневий клапан перед лівий: міжвиткове замикання", "Niveauventil VA links: Windungsschluß"),
        "5316" to Entry("5316", "Рівневий клапан перед лівий: КЗ рівневого клапана ПЛ з клапаном дод. об'єму ПЛ", "Niveauventil VA links: Kurzschluß von Niveauventil VAL Lowside mit ZVV VAL Lowside"),
        "5317" to Entry("5317", "Рівневий клапан перед лівий: плаваюча несправність клапана (поганий контакт)", "Niveauventil VA links: zufälliger Ventilfehler (Wackelkontakt)"),
        "5318" to Entry("5318", "Рівневий клапан перед лівий: струм поза допуском", "Niveauventil VA links: Stromregelung ausser Toleranz"),

        "5320" to Entry("5320", "Рівневий клапан перед правий: обрив або замалий струм клапана", "Niveauventil VA rechts: Unterbrechung oder zu kleiner Ventilstrom"),
        "5323" to Entry("5323", "Рівневий клапан перед правий: КЗ низької сторони клапана на масу", "Niveauventil VA rechts: Kurzschluß Ventil Lowside nach Masse"),
        "5324" to Entry("5324", "Рівневий клапан перед правий: КЗ низької сторони клапана на плюс", "Niveauventil VA rechts: Kurzschluß Ventil Lowside nach UBatt"),
        "5325" to Entry("5325", "Рівневий клапан перед правий: міжвиткове замикання", "Niveauventil VA rechts: Windungsschluß"),
        "5326" to Entry("5326", "Рівневий клапан перед правий: КЗ рівневого клапана ПП з клапаном дод. об'єму ПП", "Niveauventil VA rechts: Kurzschluß von Niveauventil VAR Lowside mit ZVV VAR Lowside"),
        "5327" to Entry("5327", "Рівневий клапан перед правий: плаваюча несправність клапана (поганий контакт)", "Niveauventil VA rechts: zufälliger Ventilfehler (Wackelkontakt)"),
        "5328" to Entry("5328", "Рівневий клапан перед правий: струм поза допуском", "Niveauventil VA rechts: Stromregelung ausser Toleranz"),

        "5330" to Entry("5330", "Рівневий клапан зад лівий: обрив або замалий струм клапана", "Niveauventil HA links: Unterbrechung oder zu kleiner Ventilstrom"),
        "5333" to Entry("5333", "Рівневий клапан зад лівий: КЗ низької сторони клапана на масу", "Niveauventil HA links: Kurzschluß Ventil Lowside nach Masse"),
        "5334" to Entry("5334", "Рівневий клапан зад лівий: КЗ низької сторони клапана на плюс", "Niveauventil HA links: Kurzschluß Ventil Lowside nach UBatt"),
        "5335" to Entry("5335", "Рівневий клапан зад лівий: міжвиткове замикання", "Niveauventil HA links: Windungsschluß"),
        "5336" to Entry("5336", "Рівневий клапан зад лівий: КЗ рівневого клапана ЗЛ з клапаном дод. об'єму ЗЛ", "Niveauventil HA links: Kurzschluß von Niveauventil HAL Lowside mit ZVV HAL Lowside"),
        "5337" to Entry("5337", "Рівневий клапан зад лівий: плаваюча несправність клапана (поганий контакт)", "Niveauventil HA links: zufälliger Ventilfehler (Wackelkontakt)"),
        "5338" to Entry("5338", "Рівневий клапан зад лівий: струм поза допуском", "Niveauventil HA links: Stromregelung ausser Toleranz"),

        "5340" to Entry("5340", "Рівневий клапан зад правий: обрив або замалий струм клапана", "Niveauventil HA rechts: Unterbrechung oder zu kleiner Ventilstrom"),
        "5343" to Entry("5343", "Рівневий клапан зад правий: КЗ низької сторони клапана на масу", "Niveauventil HA rechts: Kurzschluß Ventil Lowside nach Masse"),
        "5344" to Entry("5344", "Рівневий клапан зад правий: КЗ низької сторони клапана на плюс", "Niveauventil HA rechts: Kurzschluß Ventil Lowside nach UBatt"),
        "5345" to Entry("5345", "Рівневий клапан зад правий: міжвиткове замикання", "Niveauventil HA rechts: Windungsschluß"),
        "5346" to Entry("5346", "Рівневий клапан зад правий: КЗ рівневого клапана ЗП з клапаном дод. об'єму ЗП", "Niveauventil HA rechts: Kurzschluß von Niveauventil HAR Lowside mit ZVV HAR Lowside"),
        "5347" to Entry("5347", "Рівневий клапан зад правий: плаваюча несправність клапана (поганий контакт)", "Niveauventil HA rechts: zufälliger Ventilfehler (Wackelkontakt)"),
        "5348" to Entry("5348", "Рівневий клапан зад правий: струм поза допуском", "Niveauventil HA rechts: Stromregelung ausser Toleranz"),

        "5350" to Entry("5350", "Випускний клапан: обрив або замалий струм клапана", "Ablaßventil: Unterbrechung oder zu kleiner Ventilstrom"),
        "5353" to Entry("5353", "Випускний клапан: КЗ низької сторони клапана на масу", "Ablaßventil: Kurzschluß Ventil Lowside nach Masse"),
        "5354" to Entry("5354", "Випускний клапан: КЗ низької сторони клапана на плюс", "Ablaßventil: Kurzschluß Ventil Lowside nach UBatt"),
        "5355" to Entry("5355", "Випускний клапан: міжвиткове замикання", "Ablaßventil: Windungsschluß"),
        "5356" to Entry("5356", "Випускний клапан: плаваюча несправність клапана (поганий контакт)", "Ablaßventil: zufälliger Ventilfehler (Wackelkontakt)"),
        "5357" to Entry("5357", "Випускний клапан: струм поза допуском", "Ablaßventil: Stromregelung ausser Toleranz"),

        "5360" to Entry("5360", "Клапан дод. об'єму перед лівий: обрив або замалий струм клапана", "Ventil Zusatzvolumen VA links: Unterbrechung oder zu kleiner Ventilstrom"),
        "5363" to Entry("5363", "Клапан дод. об'єму перед лівий: КЗ низької сторони клапана на масу", "Ventil Zusatzvolumen VA links: Kurzschluß Ventil Lowside nach Masse"),
        "5364" to Entry("5364", "Клапан дод. об'єму перед лівий: КЗ низької сторони клапана на плюс", "Ventil Zusatzvolumen VA links: Kurzschluß Ventil Lowside nach UBatt"),
        "5365" to Entry("5365", "Клапан дод. об'єму перед лівий: міжвиткове замикання", "Ventil Zusatzvolumen VA links: Windungsschluß"),
        "5367" to Entry("5367", "Клапан дод. об'єму перед лівий: плаваюча несправність клапана (поганий контакт)", "Ventil Zusatzvolumen VA links: zufälliger Ventilfehler (Wackelkontakt)"),
        "5368" to Entry("5368", "Клапан дод. об'єму перед лівий: струм поза допуском", "Ventil Zusatzvolumen VA links: Stromregelung ausser Toleranz"),

        "5370" to Entry("5370", "Клапан дод. об'єму перед правий: обрив або замалий струм клапана", "Ventil Zusatzvolumen VA rechts: Unterbrechung oder zu kleiner Ventilstrom"),
        "5373" to Entry("5373", "Клапан дод. об'єму перед правий: КЗ низької сторони клапана на масу", "Ventil Zusatzvolumen VA rechts: Kurzschluß Ventil Lowside nach Masse"),
        "5374" to Entry("5374", "Клапан дод. об'єму перед правий: КЗ низької сторони клапана на плюс", "Ventil Zusatzvolumen VA rechts: Kurzschluß Ventil Lowside nach UBatt"),
        "5375" to Entry("5375", "Клапан дод. об'єму перед правий: міжвиткове замикання", "Ventil Zusatzvolumen VA rechts: Windungsschluß"),
        "5377" to Entry("5377", "Клапан дод. об'єму перед правий: плаваюча несправність клапана (поганий контакт)", "Ventil Zusatzvolumen VA rechts: zufälliger Ventilfehler (Wackelkontakt)"),
        "5378" to Entry("5378", "Клапан дод. об'єму перед правий: струм поза допуском", "Ventil Zusatzvolumen VA rechts: Stromregelung ausser Toleranz"),

        "5380" to Entry("5380", "Клапан дод. об'єму зад лівий: обрив або замалий струм клапана", "Ventil Zusatzvolumen HA links: Unterbrechung oder zu kleiner Ventilstrom"),
        "5383" to Entry("5383", "Клапан дод. об'єму зад лівий: КЗ низької сторони клапана на масу", "Ventil Zusatzvolumen HA links: Kurzschluß Ventil Lowside nach Masse"),
        "5384" to Entry("5384", "Клапан дод. об'єму зад лівий: КЗ низької сторони клапана на плюс", "Ventil Zusatzvolumen HA links: Kurzschluß Ventil Lowside nach UBatt"),
        "5385" to Entry("5385", "Клапан дод. об'єму зад лівий: міжвиткове замикання", "Ventil Zusatzvolumen HA links: Windungsschluß"),
        "5387" to Entry("5387", "Клапан дод. об'єму зад лівий: плаваюча несправність клапана (поганий контакт)", "Ventil Zusatzvolumen HA links: zufälliger Ventilfehler (Wackelkontakt)"),
        "5388" to Entry("5388", "Клапан дод. об'єму зад лівий: струм поза допуском", "Ventil Zusatzvolumen HA links: Stromregelung ausser Toleranz"),

        "5390" to Entry("5390", "Клапан дод. об'єму зад правий: обрив або замалий струм клапана", "Ventil Zusatzvolumen HA rechts: Unterbrechung oder zu kleiner Ventilstrom"),
        "5393" to Entry("5393", "Клапан дод. об'єму зад правий: КЗ низької сторони клапана на масу", "Ventil Zusatzvolumen HA rechts: Kurzschluß Ventil Lowside nach Masse"),
        "5394" to Entry("5394", "Клапан дод. об'єму зад правий: КЗ низької сторони клапана на плюс", "Ventil Zusatzvolumen HA rechts: Kurzschluß Ventil Lowside nach UBatt"),
        "5395" to Entry("5395", "Клапан дод. об'єму зад правий: міжвиткове замикання", "Ventil Zusatzvolumen HA rechts: Windungsschluß"),
        "5397" to Entry("5397", "Клапан дод. об'єму зад правий: плаваюча несправність клапана (поганий контакт)", "Ventil Zusatzvolumen HA rechts: zufälliger Ventilfehler (Wackelkontakt)"),
        "5398" to Entry("5398", "Клапан дод. об'єму зад правий: струм поза допуском", "Ventil Zusatzvolumen HA rechts: Stromregelung ausser Toleranz"),

        "5400" to Entry("5400", "Несправне реле компресора", "Kompressorrelais fehlerhaft"),

        "5500" to Entry("5500", "Системна помилка: критична висота передньої осі", "Systemfehler: kritisches Fahrzeugniveau VA"),
        "5501" to Entry("5501", "Системна помилка: критична висота задньої осі", "Systemfehler: kritisches Fahrzeugniveau HA"),
        "5502" to Entry("5502", "Системна помилка: калібрування рівня не виконано (або невдале)", "Systemfehler: Niveaueichung nicht (erfolgreich) durchgeführt"),
        "5503" to Entry("5503", "Системна помилка: заряд ресивера нижче допуску", "Systemfehler: ZSP-Füllen - Unterschreitung untere Toleranzbandgrenze"),
        "5504" to Entry("5504", "Системна помилка: заряд ресивера вище допуску", "Systemfehler: ZSP-Füllen - Überschreitung obere Toleranzbandgrenze"),
        "5505" to Entry("5505", "Системна помилка: завеликий час підйому", "Systemfehler: Ausregelzeiten beim Füllen zu groß"),
        "5506" to Entry("5506", "Системна помилка: завеликий час опускання", "Systemfehler: Ausregelzeiten beim Leeren zu groß"),
        "5507" to Entry("5507", "Системна помилка: недостовірний тиск у стійці", "Systemfehler: Federbeindruck unplausibel"),
        "5508" to Entry("5508", "Системна помилка: негерметичність пневмосистеми", "Systemfehler: Dichtheitsprüfung Druckleitungssystem"),
        "5509" to Entry("5509", "Системна помилка: статистика тиску ресивера", "Systemfehler: Zentralspeicherdruck-Statistik"),
        "550A" to Entry("550A", "Системна помилка: КЗ живлення датчиків на плюс", "Systemfehler: Kurzschluss Sensorversorgung nach U(Batt)"),
        "550B" to Entry("550B", "Системна помилка: КЗ живлення датчиків на масу", "Systemfehler: Kurzschluss Sensorversorgung nach Masse")
    )
}
