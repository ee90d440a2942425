/*
 * Runs the assistant, voice-note, notification and workspace flows end to end through GcApi, each
 * on a fresh account, and checks results only through the API's own reads. The chat test streams
 * events, undoes a tool call and turns a generated WAV into a transcript and then a chat. The
 * workspace test moves through prefs, devices, invites, roles and cost shares, and each step
 * relies on the state the one before left.
 */
package com.drarolix.core.net

import com.drarolix.core.model.ChatEvent
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Assistant, voice notes, notifications and workspace settings, against the stand-in backend. */
class GcApiAssistantTest {

    /** 16 kHz mono 16-bit WAV: silence and tones of (seconds, amplitude, Hz). */
    private fun wav(vararg parts: Triple<Double, Double, Double>): ByteArray {
        val pcm = ByteArrayOutputStream()
        // Each part lasts sec × 16000 samples, so 0.3 s is 4800 samples. An amplitude of 0 gives
        // silence, and amp ≤ 1 keeps amp × 32767 inside a 16-bit sample.
        for ((sec, amp, hz) in parts) for (i in 0 until (sec * 16000).toInt()) {
            val v = (amp * 32767 * sin(2 * PI * hz * i / 16000)).toInt()
            // Writes samples little-endian, low byte first. shr keeps the sign and each byte is
            // masked, so negative samples come out in two's complement.
            pcm.write(v and 0xFF); pcm.write(v shr 8 and 0xFF)
        }
        val data = pcm.toByteArray()
        // Builds a 44-byte header: RIFF size is 36 plus the data length, the fmt chunk is 16 bytes
        // (PCM 1, mono, 16000 Hz, byte rate 32000 = 16000 × 2, block align 2), and the data chunk
        // follows.
        return ByteBuffer.allocate(44 + data.size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + data.size)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size).put(data).array()
    }

    @Test
    fun chatStreamsToolsWithUndoAndVoiceNotesBecomeWords() = runBlocking {
        val (api, _) = StandIn.account()
        val car = api.createVehicle("Kia", "Ceed", 2019, null)
        val chat = api.createChat()
        val events = api.streamChat(chat.id, "Заправив 40 л за 2100 грн").toList()
        assertTrue(events.first() is ChatEvent.Started && events.last() == ChatEvent.Done)
        // A fuel purchase runs exactly one tool. The reply quotes 52.50 per litre, which is 2100 /
        // 40.
        val done = events.filterIsInstance<ChatEvent.ToolDone>().single()
        assertEquals("add_fuel_transaction" to "fuel_transaction", done.name to done.undo?.kind)
        assertTrue(events.filterIsInstance<ChatEvent.Delta>().joinToString("") { it.text }.contains("2100.00 грн (52.50 грн/л)"))
        assertEquals(1, api.fuel(car.id).size)
        // Undoing through the ToolDone's undo record removes the fuel entry that the tool added.
        api.undoTool(done.undo!!)
        assertTrue(api.fuel(car.id).isEmpty())

        // Anything else is answered from the stored data.
        val answer = api.streamChat(chat.id, "Що відомо про Ceed?").toList().filterIsInstance<ChatEvent.Delta>().joinToString("") { it.text }
        assertTrue(answer.contains("[1] Kia Ceed"))
        assertEquals(listOf("user", "assistant", "user", "assistant"), api.chatMessages(chat.id).map { it.role })
        api.renameChat(chat.id, "Заправки")
        assertEquals("Заправки", api.chats().single().title)

        // The parts are silence to 0.3 s, a tone to 0.7, silence to 1.0, a tone to 1.3 and silence
        // to 1.5. So the two expected word segments, rounded to a tenth, sit exactly on the tones.
        val audio = wav(Triple(0.3, 0.0, 0.0), Triple(0.4, 0.5, 440.0), Triple(0.3, 0.0, 0.0), Triple(0.3, 0.8, 1500.0), Triple(0.2, 0.0, 0.0))
        val note = api.transcribeVoice(Base64.getEncoder().encodeToString(audio), "audio/wav")
        assertEquals(listOf(0.3 to 0.7, 1.0 to 1.3), note.segments.map { Math.round(it.start * 10) / 10.0 to Math.round(it.end * 10) / 10.0 })
        assertEquals(note.segments.joinToString(" ") { it.word }, note.text)
        assertEquals(audio.size, api.fetchBytes(api.mediaDownloadUrl(note.mediaId!!)).size)
        val voiceChat = api.voiceSendToChat(note.id)
        assertEquals(note.text, api.chatMessages(voiceChat.id).single().content)
        api.deleteTranscript(note.id)
        api.deleteChat(chat.id)
        // After the transcript and the first chat are deleted, only the chat made from the voice
        // note remains across chats and transcripts.
        assertEquals(listOf(voiceChat.id), api.chats().map { it.id } + api.transcripts().map { it.id })
    }

    @Test
    fun workspaceMembersNotificationsDevicesAndShares() = runBlocking {
        val (owner, _) = StandIn.account("Olha Owner")
        val prefs = owner.notificationPrefs()
        assertTrue(prefs.pushEnabled && prefs.receiptUpdatesEnabled)
        assertFalse(owner.updateNotificationPref("receipt_updates_enabled", false).receiptUpdatesEnabled)
        owner.scanReceipt("Чек\nРазом 10.00\n".toByteArray(), "text/plain")
        owner.sendTestNotification()
        // With receipt updates switched off, the scan and the test send leave exactly one
        // notification.
        val n = owner.notifications().single()
        owner.markNotificationRead(n.id)
        assertFalse(owner.notifications().single().unread)

        val device = owner.devices().single()
        owner.testDevices()
        // Testing the devices adds a second notification.
        assertEquals(2, owner.notifications().size)
        owner.deleteDevice(device.id)
        assertTrue(owner.devices().isEmpty())

        // An invited email that registers joins the workspace.
        val email = StandIn.email()
        val invite = owner.createInvite(email, "member")
        // A second invite to the same email is refused.
        assertTrue(runCatching { owner.createInvite(email, "member") }.isFailure)
        val (member, memberSession) = StandIn.client()
        member.register(email, "password-123", "Max Member")
        // Registering with the invited email puts the new user in the owner's workspace and marks
        // the invite accepted, while the owner's own role cannot be changed.
        assertEquals(owner.workspaces().single().id, memberSession.workspaceId)
        assertEquals("accepted", owner.invites().single { it.id == invite.id }.status)
        val members = owner.members()
        val ownerRow = members.single { it.role == "owner" }
        assertTrue(runCatching { owner.updateMemberRole(ownerRow.id, "member") }.isFailure)

        val share = owner.createShare("oil", 1500f, "ТО на 30k")
        // With two members, a new share stands at progress 0.5, and its creator cannot join it
        // again.
        assertEquals(Triple("1500.00", "open", 0.5f), Triple(share.cost, share.status, share.progress))
        assertTrue(runCatching { owner.joinShare(share.id) }.isFailure)
        member.joinShare(share.id)
        member.comment(share.id, "скинув")
        assertTrue(runCatching { member.cancelShare(share.id) }.isFailure)
        owner.revokeShare(share.id)
        val after = owner.shares().single()
        // After the member joins, the share is funded at 1 and shows the comment prefixed with the
        // member's name. It stays so after revoke but is no longer active, and the member could
        // not cancel it.
        assertEquals(Triple("funded", 1f, listOf("Max Member: скинув")), Triple(after.status, after.progress, after.comments))
        assertFalse(after.active)

        owner.updateMemberRole(members.single { it.role == "member" }.id, "admin")
        owner.removeMember(owner.members().single { it.role == "admin" }.id)
        val later = owner.createInvite(StandIn.email(), "viewer")
        owner.revokeInvite(later.id)
        assertEquals(listOf("accepted", "revoked"), owner.invites().map { it.status })
        // Once removed, the member can no longer read shares.
        assertTrue(runCatching { member.shares() }.isFailure)
    }
}
