/*
 * Stand-in backend, assistant side (test scope; see StubBackend.kt): chats and their messages, and
 * the chat model. An answer is streamed as server-sent events (stream.started, tool.started,
 * tool.completed with an undo handle, delta) and built from the message and the stored data: a
 * refuel, an odometer reading or a dated reminder in the message is recorded by a tool the client
 * can undo; anything else is answered from a search over the workspace's documents, media, cars and
 * fuel. A stop request cuts the stream short.
 */
package com.drarolix.stubs.backend

private val DATE = Regex("""\b(\d{2})\.(\d{2})\.(\d{4})\b|\b(\d{4}-\d{2}-\d{2})\b""")

private fun num(s: String) = s.replace(',', '.').filter { it.isDigit() || it == '.' }.toDouble()

private class Answer(val text: String, val tools: List<Triple<String, Boolean, Map<String, Any?>?>>, val citations: List<Map<String, Any?>>)

/** What the assistant does with [text]: a tool that writes, or a search that reads. */
private fun Call.answer(text: String): Answer {
    val t = text.lowercase()
    val v = activeVehicle()
    val label = v?.let { it.s("nickname") ?: "${it["make"]} ${it["model"]}" }
    val liters = Regex("""(\d+(?:[.,]\d+)?)\s*(?:л\b|l\b|літр)""").find(t)
    val paid = Regex("""(\d+(?:[.,]\d+)?)\s*(?:грн|uah|₴)""").find(t)
    val odo = Regex("""(?:пробіг|одометр|odometer)\D{0,10}(\d[\d \u00A0]{2,})""").find(t)
    val due = DATE.find(t)
    return when {
        v != null && liters != null -> {
            if (paid == null) return Answer("Скільки коштувала заправка на ${liters.groupValues[1]} л? Без суми не запишу.", listOf(Triple("add_fuel_transaction", false, null)), emptyList())
            val q = num(liters.groupValues[1])
            val f = addFuel(v, if (Regex("дизел|diesel").containsMatchIn(t)) "diesel" else "petrol_95", "l", q, num(paid.groupValues[1]), null, null, "UAH")
            Answer("Записав заправку для $label: ${f["quantity"]} л за ${f["total_amount"]} грн (${f["unit_price"]} грн/л).",
                listOf(Triple("add_fuel_transaction", true, mapOf("kind" to "fuel_transaction", "id" to f["id"]))), emptyList())
        }
        v != null && odo != null -> {
            val prev = v.l("odometer_km")
            val km = odo.groupValues[1].filter(Char::isDigit).toLong()
            v["odometer_km"] = km
            Answer("Оновив пробіг $label: ${prev ?: "—"} → $km км.",
                listOf(Triple("update_odometer", true, mapOf("kind" to "odometer", "vehicle_id" to v["id"], "previous_km" to prev))), emptyList())
        }
        v != null && due != null && Regex("нагадай|дедлайн|remind|deadline").containsMatchIn(t) -> {
            val iso = due.groupValues[4].ifEmpty { "${due.groupValues[3]}-${due.groupValues[2]}-${due.groupValues[1]}" }
            val type = listOf("insurance" to "страх|поліс", "inspection" to "техогляд", "tax" to "податок", "fine" to "штраф")
                .firstOrNull { Regex(it.second).containsMatchIn(t) }?.first ?: "other"
            val title = text.replace(DATE, "").replace(Regex("(?iu)нагадай( мені)?|дедлайн|remind me|про|about"), "").trim(' ', ',', '.', ':').ifBlank { null }
            val d = add("deadlines", "vehicle_id" to v["id"], "deadline_type" to type, "title" to title, "due_date" to iso, "status" to "active", "source" to "assistant")
            Answer("Додав дедлайн «${title ?: type}» на $iso для $label.", listOf(Triple("create_deadline", true, mapOf("kind" to "deadline", "id" to d["id"]))), emptyList())
        }
        else -> {
            val hits = searchHits(text).take(3)
            val facts = listOfNotNull(
                v?.let { "Активне авто — $label" + (it.l("odometer_km")?.let { km -> ", пробіг $km км" } ?: "") + "." },
                rows("fuel").takeIf { it.isNotEmpty() }?.let { f -> "Заправок: ${f.size}, на ${money(f.sumOf { it.d("total_amount")!! })} грн." },
            )
            val found = if (hits.isEmpty()) "Про «${text.trim()}» у твоїх даних нічого не знайшов."
            else "Знайшов ${hits.size}: " + hits.mapIndexed { i, h -> "[${i + 1}] ${h["title"]} — ${h["snippet"]}" }.joinToString("; ") + "."
            Answer((listOf(found) + facts).joinToString(" "), listOf(Triple("search_documents", true, null)),
                hits.mapIndexed { i, h -> mapOf("label" to "[${i + 1}]", "title" to h["title"], "snippet" to h["snippet"]) })
        }
    }
}

internal fun StubBackend.chatRoutes() {
    on("GET", "/api/chats") { rows("chats").sortedByDescending { it.s("updated_at") } }
    on("POST", "/api/chats") { add("chats", "title" to (s("title") ?: "Нова розмова"), "updated_at" to now(), "model" to s("model"), "persona" to null) }
    on("PATCH", "/api/chats/{id}") { row("chats", p()).also { it["title"] = req("title"); it["updated_at"] = now() } }
    on("DELETE", "/api/chats/{id}") {
        del("chats", p())
        b.tab("messages").removeIf { it["chat_id"] == p() }
        mapOf("removed" to p())
    }
    on("GET", "/api/chats/{id}/messages") { row("chats", p()); rows("messages").filter { it["chat_id"] == p() } }
    on("POST", "/api/chats/{id}/stream") {
        val chat = row("chats", p())
        val text = req("content")
        add("messages", "chat_id" to chat["id"], "role" to "user", "content" to text, "citations" to emptyList<Any>())
        if (chat["title"] == "Нова розмова") chat["title"] = text.take(40)
        val a = answer(text)
        val stream = add("streams", "chat_id" to chat["id"])
        val events = listOf("stream.started" to mapOf<String, Any?>("stream_id" to stream["id"])) +
            a.tools.flatMap { (name, ok, undo) -> listOf("tool.started" to mapOf("name" to name), "tool.completed" to mapOf("name" to name, "ok" to ok, "undo" to undo)) } +
            Regex("""\S+\s*""").findAll(a.text).map { it.value }.chunked(2).map { "delta" to mapOf("content" to it.joinToString("")) }
        val ws = wsId
        Sse(stream["id"] as String, events) { sent ->
            b.add("messages", "_ws" to ws, "chat_id" to chat["id"], "role" to "assistant", "content" to sent, "citations" to a.citations)
            chat["updated_at"] = now()
            b.tab("streams").remove(stream)
            b.stopped.remove(stream["id"])
        }
    }
    on("POST", "/api/chat-streams/{id}/stop") {
        row("streams", p())
        b.stopped += p()
        mapOf("stopping" to p())
    }
    on("POST", "/api/undo") {
        when (val kind = req("kind")) {
            "fuel_transaction" -> del("fuel", req("id"))
            "deadline" -> del("deadlines", req("id"))
            "calendar_event" -> del("events", req("id"))
            "odometer" -> vehicle(req("vehicle_id"))["odometer_km"] = n("previous_km")?.toLong()
            else -> fail(422, "cannot undo $kind")
        }
        mapOf("undone" to s("kind"))
    }
    // Regenerate: the answers after the last question make way for a new one.
    on("POST", "/api/chats/{id}/regenerate") {
        val chat = row("chats", p())
        val msgs = rows("messages").filter { it["chat_id"] == chat["id"] }
        val q = msgs.lastOrNull { it["role"] == "user" } ?: fail(409, "no question to answer")
        b.tab("messages").removeAll(msgs.drop(msgs.indexOf(q) + 1))
        val a = answer(q.s("content")!!)
        chat["updated_at"] = now()
        add("messages", "chat_id" to chat["id"], "role" to "assistant", "content" to a.text, "citations" to a.citations)
    }
    // Branch: a new chat with the messages up to and including the given one.
    on("POST", "/api/chats/{id}/branch") {
        val chat = row("chats", p())
        val msgs = rows("messages").filter { it["chat_id"] == chat["id"] }
        val upTo = msgs.indexOfFirst { it["id"] == req("message_id") }.takeIf { it >= 0 } ?: fail(404, "message ${req("message_id")}")
        val copy = add("chats", "title" to "${chat["title"]} · гілка", "updated_at" to now(), "model" to chat["model"], "persona" to chat["persona"])
        msgs.take(upTo + 1).forEach { add("messages", "chat_id" to copy["id"], "role" to it["role"], "content" to it["content"], "citations" to it["citations"]) }
        copy
    }
}
