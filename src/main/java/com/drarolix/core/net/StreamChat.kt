/*
 * Turns the chat endpoint's server-sent events into ChatEvents. readChatStream collects the
 * non-blank lines into a buffer. flushChatEvents parses that buffer and clears it at each blank
 * line and at the stream's end. A tool's undo handle is read through GcApi.undoFrom.
 */
package com.drarolix.core.net

import com.drarolix.core.model.ChatEvent
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads a server-sent event stream from [response] line by line and forwards `stream.started`,
 * `delta`, `tool.started` and `tool.completed` events to [out] as [ChatEvent]s.
 * A blank line ends an event; whatever is left when the stream closes is flushed as well.
 */
suspend fun readChatStream(response: HttpResponse, flow: FlowCollector<ChatEvent>, out: FlowCollector<ChatEvent>, api: GcApi) {
    val channel = response.bodyAsChannel()
    val lines = ArrayList<String>()
    while (!channel.isClosedForRead) {
        val line = channel.readUTF8Line() ?: break
        if (line.isEmpty()) {
            // A blank line ends one event; the flush also clears the buffer, so the next event
            // starts empty.
            flushChatEvents(lines, flow, out, api)
        } else {
            lines += line
        }
    }
    // Handles a final event that has no trailing blank line; an empty buffer returns at once.
    flushChatEvents(lines, flow, out, api)
}

private suspend fun flushChatEvents(lines: ArrayList<String>, flow: FlowCollector<ChatEvent>, out: FlowCollector<ChatEvent>, api: GcApi) {
    if (lines.isEmpty()) return
    // An event without an event: line stays "message", matches no branch below and is dropped.
    var ev = "message"
    val data = StringBuilder()
    for (l in lines) {
        when {
            l.startsWith("event:") -> ev = l.substring(6).trim()
            // Several data lines join with no separator: "data: {\"a\"" then "data: :1}" give
            // {"a":1}.
            l.startsWith("data:") -> data.append(l.substring(5).trim())
        }
    }
    lines.clear()
    // Data that is not a JSON object gives null, which skips delta and tool events but still emits
    // Started(null).
    val obj = runCatching { GcJson.parseToJsonElement(data.toString()) as? JsonObject }.getOrNull()
    when (ev) {
        "stream.started" -> out.emit(ChatEvent.Started(obj?.get("stream_id")?.jsonPrimitive?.contentOrNull))
        "delta" -> obj?.get("content")?.jsonPrimitive?.contentOrNull?.let { out.emit(ChatEvent.Delta(it)) }
        "tool.started" -> obj?.get("name")?.jsonPrimitive?.contentOrNull?.let { out.emit(ChatEvent.ToolStarted(it)) }
        "tool.completed" -> obj?.get("name")?.jsonPrimitive?.contentOrNull?.let {
            // A missing or non-boolean ok counts as success.
            val ok = obj["ok"]?.jsonPrimitive?.booleanOrNull ?: true
            out.emit(ChatEvent.ToolDone(it, ok, api.undoFrom(obj["undo"] as? JsonObject)))
        }
    }
}
