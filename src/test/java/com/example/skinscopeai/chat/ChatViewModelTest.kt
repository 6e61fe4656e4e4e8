/*
 * Exercises ChatViewModel with the model file and knowledge pack in the engine's model directory.
 * Without a model, the status becomes MISSING and messages are dropped. With a model and a pack,
 * initModel reaches READY and shows a greeting, and a question streams a reply that cites the
 * matching chunk's title and source. Clearing the ViewModelStore then releases the engine's loaded
 * model. The last test shows that generateProfessionalReport loads the model itself from IDLE.
 */
package com.example.skinscopeai.chat

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.example.skinscopeai.data.SampleData
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun storage() = addPrimaryStorage()

    @Test fun withoutAModelTheStatusIsMissing() {
        val vm = ChatViewModel(app)
        vm.initModel()
        // No model file exists here, so initialisation ends at MISSING and sendMessage adds
        // nothing.
        waitFor("MISSING") { vm.uiState.value.status == ModelStatus.MISSING }
        vm.sendMessage("hello")
        assertTrue(vm.uiState.value.messages.isEmpty())
    }

    @Test fun aMessageStreamsAReplyGroundedOnTheKnowledgePack() {
        val dir = GemmaChatEngine(app).modelDir()
        File(dir, "test.litertlm").writeText("stand-in model")
        // The pack goes in the "kb" subdirectory beside the model file.
        KnowledgePackFixture.build(File(dir, "kb"))
        val store = ViewModelStore()
        // The view model is created through a ViewModelStore so that store.clear() later runs its
        // clearing path.
        val vm = ViewModelProvider.create(store, ViewModelProvider.AndroidViewModelFactory(app))[ChatViewModel::class.java]
        vm.initModel()
        waitFor("READY") { vm.uiState.value.status == ModelStatus.READY }
        // Once READY, the greeting is the only message.
        assertEquals(listOf(vm.readyGreeting()), vm.uiState.value.messages.map { it.text })

        val question = "Apply broad spectrum sunscreen every morning"
        vm.sendMessage(question)
        var partial = false
        waitFor("reply") {
            val last = vm.uiState.value.messages.last()
            // This becomes true if any poll saw the last message still streaming with some text
            // already in it.
            partial = partial || (last.streaming && last.text.isNotEmpty())
            !vm.uiState.value.isGenerating
        }
        val (user, reply) = vm.uiState.value.messages.takeLast(2)
        assertEquals(question, user.text)
        assertTrue("streamed in pieces", partial)
        // The reply must echo the question first, then contain the matching chunk's title in bold
        // with its source in parentheses.
        assertTrue(reply.text, reply.text.startsWith("You asked: $question") && reply.text.contains("**Sunscreen (DermNet)**"))
        assertEquals(listOf("Sunscreen (DermNet)"), reply.sources)

        vm.clearConversation()
        // Clearing keeps a single message, the greeting.
        waitFor("cleared") { vm.uiState.value.messages.size == 1 }

        // Leaving for good releases the loaded model.
        val engine = privateField(vm, "engine") as GemmaChatEngine
        // The inner engine field is set while the model is loaded, and store.clear() must set it
        // back to null.
        assertNotNull(privateField(engine, "engine"))
        store.clear()
        waitFor("model released") { privateField(engine, "engine") == null }
    }

    @Test fun theProfessionalReportLoadsTheModelAndIsWritten() {
        File(GemmaChatEngine(app).modelDir(), "test.litertlm").writeText("stand-in model")
        val vm = ChatViewModel(app)
        // Nothing is loaded yet, so the report call has to load the model itself, which is why
        // READY is expected afterwards.
        assertEquals(ModelStatus.IDLE, vm.uiState.value.status)
        vm.generateProfessionalReport(SampleData.sampleAnalysisResult)
        waitFor("report") { !vm.uiState.value.isGeneratingReport }
        assertEquals(ModelStatus.READY, vm.uiState.value.status)
        assertTrue(vm.uiState.value.professionalReport.orEmpty().startsWith("You asked:"))
        assertEquals(null, vm.uiState.value.reportErrorText)
    }
}
