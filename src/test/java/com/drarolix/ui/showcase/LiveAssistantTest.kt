/*
 * Drives LiveAssistant on a fresh StandIn account and checks both the screen and what the backend
 * stored. Each test seeds data through the api, and ask composes the screen around the question
 * held in this class. waitFor then polls the semantics tree until a text appears. Backend reads
 * run through runBlocking calls such as chat(), which expects exactly one conversation to exist.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.drarolix.core.net.StandIn
import com.drarolix.ui.theme.DraroLixTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The assistant screen against the stand-in backend: ask, stop, regenerate, undo, rename and delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveAssistantTest {
    @get:Rule val rule = createComposeRule()
    /**
     * There is one account per test instance. JUnit creates a new instance for each test method,
     * so chats and vehicles never carry over between tests.
     */
    private val api = runBlocking { StandIn.account().first }
    /**
     * This is snapshot state rather than a plain var. Writes from ask and from the screen's change
     * callback both recompose LiveAssistant.
     */
    private var question by mutableStateOf("")

    private fun ask(text: String) {
        // Composition happens first and the text is written afterwards. No test presses anything
        // to send the question; each one then waits for the answer, and the first test checks that
        // the question ends up empty again.
        rule.setContent { DraroLixTheme("dark") { LiveAssistant(api, question, { question = it }) } }
        question = text
    }

    /**
     * Matches substrings, so a label inside a longer streamed message counts. waitUntil fails the
     * test once ms passes, 8 s by default.
     */
    private fun waitFor(text: String, ms: Long = 8_000) =
        rule.waitUntil(ms) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * single() throws unless the account holds exactly one chat. That also checks that asking or
     * regenerating did not open a second conversation.
     */
    private fun chat() = runBlocking { api.chats().single() }

    @Test
    fun composerQuestionStreamsAnAnswer() {
        runBlocking { api.createVehicle("Kia", "Ceed", 2019, null) }
        ask("Що відомо про Ceed?")
        // The answer cites the seeded vehicle as source [1]. The regenerate label is awaited next,
        // before the stored chat is read.
        waitFor("[1] Kia Ceed")
        waitFor("Регенерувати відповідь")
        assertEquals("", question)
        assertEquals(listOf("user", "assistant"), runBlocking { api.chatMessages(chat().id) }.map { it.role })
    }

    @Test
    fun stopCutsTheAnswerShort() {
        // The 240 numbered words make a long answer, so the stop button can be pressed while it is
        // still streaming. The stored text must then begin with the echoed prompt and must not
        // contain the last word.
        val words = (1..240).joinToString(" ") { "слово$it" }
        ask(words)
        waitFor("Зупинити генерацію")
        rule.onNodeWithText("Зупинити генерацію").performClick()
        waitFor("Регенерувати відповідь")
        val stored = runBlocking { api.chatMessages(chat().id) }.last().content
        assertTrue(stored.startsWith("Про «слово1 "))
        assertFalse(stored.contains("слово240"))
    }

    @Test
    fun regenerateAnswersAgainFromTodaysData() {
        val car = runBlocking { api.createVehicle("Kia", "Ceed", 2019, null) }
        ask("Що відомо про Ceed?")
        waitFor("Регенерувати відповідь")
        // Fuel is added after the first answer, so only an answer regenerated from current data
        // can report one fill-up.
        runBlocking { api.addFuel(car.id, "petrol_95", "l", 40.0, 50.0, null, null, "UAH") }
        rule.onNodeWithText("Регенерувати відповідь").performClick()
        waitFor("Заправок: 1")
        val messages = runBlocking { api.chatMessages(chat().id) }
        // Regenerating replaces the last answer instead of adding to it, so there is still exactly
        // one user and one assistant message.
        assertEquals(listOf("user", "assistant"), messages.map { it.role })
        assertTrue(messages.last().content.contains("Заправок: 1"))
    }

    @Test
    fun toolActionIsUndone() {
        val car = runBlocking { api.createVehicle("Kia", "Ceed", 2019, null) }
        // This phrase makes the assistant add a fill-up. Pressing undo must then remove that row
        // from the backend.
        ask("Заправив 40 л за 2100 грн")
        waitFor("Заправку додано")
        assertEquals(1, runBlocking { api.fuel(car.id) }.size)
        rule.onNodeWithText("Скасувати").performClick()
        waitFor("Скасовано")
        assertTrue(runBlocking { api.fuel(car.id) }.isEmpty())
    }

    @Test
    fun openedChatBranchesFromAMessage() {
        ask("Коли міняти оливу?")
        waitFor("Регенерувати відповідь")
        val source = chat()
        // A second exchange is streamed straight through the api. collect {} drains it, so the
        // follow-up is stored before the history is opened.
        runBlocking { api.streamChat(source.id, "А фільтр?").collect {} }
        rule.onNodeWithContentDescription("Історія").performClick()
        waitFor("Коли міняти оливу?")
        rule.onNodeWithText("Коли міняти оливу?").performClick()
        waitFor("А фільтр?")
        // [0] takes the branch action under the first message. The branch therefore holds only the
        // first question and its answer.
        rule.onAllNodesWithText("Гілка звідси")[0].performClick()
        waitFor("· гілка")
        val branch = runBlocking { api.chats() }.first { it.id != source.id }
        assertEquals(listOf("Коли міняти оливу?", "assistant"), runBlocking { api.chatMessages(branch.id) }.map { if (it.role == "user") it.content else it.role })
    }

    @Test
    fun chatIsRenamedAndDeleted() {
        ask("Коли міняти оливу?")
        waitFor("Регенерувати відповідь")
        rule.onNodeWithContentDescription("Історія").performClick()
        waitFor("Коли міняти оливу?")
        rule.onNodeWithContentDescription("Перейменувати").performClick()
        // The rename field is found as the editable node that still holds the old title.
        rule.onNode(hasSetTextAction() and hasText("Коли міняти оливу?")).performTextReplacement("Олива")
        rule.onNodeWithText("Зберегти").performClick()
        // The wait ends once only one text field is left on screen, which is after the rename
        // field has closed.
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("Олива").assertExists()
        assertEquals("Олива", chat().title)
        rule.onNodeWithContentDescription("Видалити").performClick()
        // Deleting the only chat empties the history list. The backend check below confirms that
        // nothing is left.
        waitFor("Ще немає розмов")
        assertTrue(runBlocking { api.chats() }.isEmpty())
        // The open chat went with it: the conversation starts afresh.
        rule.onNodeWithContentDescription("Історія").performClick()
        waitFor("Запитай про своє авто")
    }
}
