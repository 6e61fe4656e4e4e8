/*
 * Round-trips every LinkMessage variant through LinkCodec and LinkFraming using in-memory streams.
 * It also checks that LinkFraming.read returns null for zero, negative or oversized header lengths
 * and for a negative blob length.
 */
package com.example.skinscopeai.comms

import androidx.compose.ui.graphics.Color
import com.example.skinscopeai.core.DeviceRole
import com.example.skinscopeai.model.CaptureMode
import com.example.skinscopeai.model.CareSolution
import com.example.skinscopeai.model.DetectionBox
import com.example.skinscopeai.model.SkinAnalysisResult
import com.example.skinscopeai.model.SkinMetric
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkCodecTest {

    /**
     * Non-ASCII text, a colour and a detection box check that these fields survive encoding.
     */
    private val result = SkinAnalysisResult(
        overallScore = 71,
        summary = "수분 부족 · dry",
        metrics = listOf(SkinMetric("수분", 64, "보통", Color(0xFF2E7D32))),
        solutions = listOf(CareSolution("보습", "하루 두 번")),
        detections = listOf(DetectionBox(0.25f, 0.1f, 0.5f, 0.6f)),
        confidenceScore = 83,
        confidenceText = "높음",
        analysisBasis = "4장",
    )

    /**
     * Encode, frame, read the frame back and decode. read returns null for bad input, hence the
     * !!.
     */
    private fun roundTrip(message: LinkMessage): LinkMessage {
        val out = ByteArrayOutputStream()
        LinkFraming.write(DataOutputStream(out), LinkCodec.encode(message))
        val frame = LinkFraming.read(DataInputStream(ByteArrayInputStream(out.toByteArray())))!!
        return LinkCodec.decode(frame)
    }

    @Test
    fun everyVariantSurvivesEncodeAndDecode() {
        val plain = listOf(
            LinkMessage.Handshake(WifiLanLink.PROTOCOL_MAGIC, WifiLanLink.PROTOCOL_VERSION),
            LinkMessage.Hello(DeviceRole.CAPTURE),
            LinkMessage.OpenCamera,
            LinkMessage.StopCamera,
            LinkMessage.Shutter(listOf(CaptureMode.NORMAL, CaptureMode.UV)),
            LinkMessage.Trigger(CaptureMode.entries.toList()),
            LinkMessage.Status("AI 분석 중…", 0.6f),
            LinkMessage.ResultMeta(result, 4),
            LinkMessage.Ack("img-3"),
        )
        // Messages without byte arrays are compared whole with equals.
        plain.forEach { assertEquals(it, roundTrip(it)) }

        // ByteArray contents are checked with assertArrayEquals instead of comparing the messages.
        val jpeg = byteArrayOf(-1, -40, 1, 2, 3, -1, -39)
        assertArrayEquals(jpeg, (roundTrip(LinkMessage.PreviewFrame(jpeg)) as LinkMessage.PreviewFrame).bytes)
        val image = roundTrip(LinkMessage.ImagePayload(2, CaptureMode.IR, jpeg)) as LinkMessage.ImagePayload
        assertEquals(2, image.index)
        assertEquals(CaptureMode.IR, image.mode)
        assertArrayEquals(jpeg, image.bytes)
    }

    @Test
    fun badLengthGivesNull() {
        // The given ints are written big-endian to form the start of a frame.
        fun read(vararg ints: Int): Frame? {
            val out = ByteArrayOutputStream()
            DataOutputStream(out).apply { ints.forEach { writeInt(it) } }
            return LinkFraming.read(DataInputStream(ByteArrayInputStream(out.toByteArray())))
        }
        assertNull(read(0))
        assertNull(read(-5))
        // One past MAX_HEADER is the smallest header length that must be rejected.
        assertNull(read(LinkFraming.MAX_HEADER + 1))
        // A valid two-byte header followed by a negative blob length.
        val out = ByteArrayOutputStream()
        // A two-byte header length, the bytes "{}", then a blob length of -1.
        DataOutputStream(out).apply { writeInt(2); write("{}".toByteArray()); writeInt(-1) }
        assertNull(LinkFraming.read(DataInputStream(ByteArrayInputStream(out.toByteArray()))))
    }
}
