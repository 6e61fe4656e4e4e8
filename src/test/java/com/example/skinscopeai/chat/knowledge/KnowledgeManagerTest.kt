/*
 * Checks KnowledgeManager against a pack published by KnowledgePackFixture on a LocalServer. One
 * test covers download progress, search hits and misses, reinstalling while a search runs, refusal
 * of an empty zip with the old pack kept, and deletion.
 */
package com.example.skinscopeai.chat.knowledge

import com.example.skinscopeai.chat.KnowledgePackFixture
import java.io.File
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KnowledgeManagerTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun installSearchAndDelete() = runBlocking {
        val root = tmp.newFolder("server")
        KnowledgePackFixture.publish(root, tmp.newFolder("work"))
        LocalServer(root).use { server ->
            System.setProperty("skinscope.kb.url", server.url)
            val models = tmp.newFolder("models")
            // The manager gets its models directory through this lambda.
            val manager = KnowledgeManager { models }
            var done = 0L
            manager.install { bytes, _ -> done = bytes }
            assertTrue(manager.isInstalled())
            // The final byte count must cover the embedder plus the whole zip.
            assertEquals(KnowledgeManager.EMBEDDER_BYTES + File(root, "medkb-v1.zip").length(), done)

            val hits = manager.search("Apply broad spectrum sunscreen every morning")
            assertEquals(listOf("Sunscreen"), hits.map { it.title })
            assertEquals("DermNet", hits[0].source)
            // A query that is a chunk's own text must score at least 0.47, and an unrelated query
            // must return no hits.
            assertTrue(hits[0].score >= 0.47f)
            assertEquals(emptyList<KnowledgeHit>(), manager.search("zzz"))

            // A search while a new pack downloads doesn't keep the old index for the new files.
            KnowledgePackFixture.publish(root, tmp.newFolder("work2"), KnowledgePackFixture.chunks.map { it.copy(first = "New ${it.first}") })
            // The search runs inside install's progress callback, while the new files are
            // arriving. Afterwards, only the new titles may be returned.
            manager.install { _, _ -> runBlocking { manager.search("Apply broad spectrum sunscreen every morning") } }
            assertEquals(listOf("New Sunscreen"), manager.search("Apply broad spectrum sunscreen every morning").map { it.title })

            // A broken pack is refused and the installed one stays.
            ZipOutputStream(File(root, "medkb-v1.zip").outputStream()).close()
            val error = runCatching { manager.install { _, _ -> } }.exceptionOrNull()
            assertEquals("지식 팩 파일이 올바르지 않아요.", error?.message)
            // The earlier pack still answers, returning one hit.
            assertEquals(1, manager.search("Apply broad spectrum sunscreen every morning").size)

            manager.delete()
            assertFalse(manager.isInstalled())
            assertEquals(emptyList<KnowledgeHit>(), manager.search("Apply broad spectrum sunscreen every morning"))
        }
    }
}
