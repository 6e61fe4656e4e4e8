/*
 * Converts each LinkMessage into a Frame whose header is a JSON object carrying a "type"
 * discriminator, and converts such a Frame back into a LinkMessage. encode writes only the fields
 * each message kind needs; image bytes (PreviewFrame, ImagePayload) travel in the frame's blob,
 * and all other kinds get the empty default blob. decode reads "type" first and rebuilds the
 * matching message, with the analysis result nested as its own JSON object. Enum names that are
 * not recognized fall back to a default value, while missing required fields or an unknown type
 * make decoding throw.
 */
package com.example.skinscopeai.comms

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.example.skinscopeai.core.DeviceRole
import com.example.skinscopeai.model.CaptureMode
import com.example.skinscopeai.model.CareSolution
import com.example.skinscopeai.model.DetectionBox
import com.example.skinscopeai.model.SkinAnalysisResult
import com.example.skinscopeai.model.SkinMetric
import org.json.JSONArray
import org.json.JSONObject

/**
 * [LinkMessage]와 [Frame](JSON 헤더 + 바이너리 블롭) 사이를 변환합니다. 표준
 * `org.json`을 사용합니다.
 *
 * JPEG 같은 바이너리는 헤더에 넣지 않고 [Frame.blob]에 그대로 싣습니다.
 * 색은 ARGB 정수값으로 담습니다.
 */
object LinkCodec {

    /**
     * Key of the discriminator; the string written here by encode must match a branch in decode,
     * or decode throws.
     */
    private const val TYPE = "type"

    /**
     * The when is exhaustive over LinkMessage, so adding a message kind requires a new branch here
     * and a matching string case in decode.
     */
    fun encode(message: LinkMessage): Frame {
        val o = JSONObject()
        return when (message) {
            is LinkMessage.Handshake -> {
                o.put(TYPE, "handshake").put("protocol", message.protocol).put("version", message.version)
                Frame(o.toString())
            }

            is LinkMessage.Hello -> {
                o.put(TYPE, "hello").put("role", message.role.name)
                Frame(o.toString())
            }

            // These two messages have no fields, so the header is only {"type": ...} and the blob
            // stays empty.
            LinkMessage.OpenCamera -> Frame(o.put(TYPE, "openCamera").toString())
            LinkMessage.StopCamera -> Frame(o.put(TYPE, "stopCamera").toString())

            is LinkMessage.PreviewFrame -> {
                o.put(TYPE, "preview")
                // The JPEG bytes go into the blob as they are; decode reads them back from
                // frame.blob, not from the header.
                Frame(o.toString(), message.bytes)
            }

            is LinkMessage.Shutter -> {
                // Light modes are sent by enum name; on decode, any name the receiver does not
                // know becomes NORMAL rather than failing.
                o.put(TYPE, "shutter").put("lightModes", JSONArray(message.lightModes.map { it.name }))
                Frame(o.toString())
            }

            is LinkMessage.Trigger -> {
                o.put(TYPE, "trigger").put("lightModes", JSONArray(message.lightModes.map { it.name }))
                Frame(o.toString())
            }

            is LinkMessage.Status -> {
                // progress is a Float but org.json stores it as a number; decode reads it with
                // getDouble and narrows it back with toFloat.
                o.put(TYPE, "status").put("text", message.text).put("progress", message.progress)
                Frame(o.toString())
            }

            is LinkMessage.ResultMeta -> {
                o.put(TYPE, "resultMeta").put("imageCount", message.imageCount).put("result", resultToJson(message.result))
                Frame(o.toString())
            }

            is LinkMessage.ImagePayload -> {
                o.put(TYPE, "image").put("index", message.index).put("mode", message.mode.name)
                Frame(o.toString(), message.bytes)
            }

            is LinkMessage.Ack -> {
                o.put(TYPE, "ack").put("ref", message.ref)
                Frame(o.toString())
            }
        }
    }

    /**
     * Throws JSONException if the header is not valid JSON or "type" is absent, and
     * IllegalArgumentException for an unrecognized type; required fields read with get* also throw
     * when missing.
     */
    fun decode(frame: Frame): LinkMessage {
        val o = JSONObject(frame.header)
        return when (val type = o.getString(TYPE)) {
            "handshake" -> LinkMessage.Handshake(o.getString("protocol"), o.getInt("version"))
            "hello" -> LinkMessage.Hello(o.getString("role").enumOr<DeviceRole>(DeviceRole.UNSET))
            "openCamera" -> LinkMessage.OpenCamera
            "stopCamera" -> LinkMessage.StopCamera
            "preview" -> LinkMessage.PreviewFrame(frame.blob)
            "shutter" -> LinkMessage.Shutter(lightModes(o))
            "trigger" -> LinkMessage.Trigger(lightModes(o))
            "status" -> LinkMessage.Status(o.getString("text"), o.getDouble("progress").toFloat())
            "resultMeta" -> LinkMessage.ResultMeta(result = resultFromJson(o.getJSONObject("result")), imageCount = o.getInt("imageCount"))
            "image" -> LinkMessage.ImagePayload(index = o.getInt("index"), mode = o.getString("mode").enumOr(CaptureMode.NORMAL), bytes = frame.blob)
            "ack" -> LinkMessage.Ack(o.getString("ref"))
            else -> throw IllegalArgumentException("Unknown message type: $type")
        }
    }

    /** "lightModes" 배열을 [CaptureMode] 목록으로 읽습니다. 알 수 없는 값은 NORMAL이 됩니다. */
    private fun lightModes(o: JSONObject): List<CaptureMode> =
        o.getJSONArray("lightModes").toStringList().map { it.enumOr(CaptureMode.NORMAL) }

    // ── 분석 결과 ─────────────────────────────────────────────────────────────
    // 색은 ARGB 정수로 전송합니다.

    private fun resultToJson(r: SkinAnalysisResult): JSONObject = JSONObject().apply {
        // Required keys; resultFromJson reads each of them with a throwing getter.
        put("overallScore", r.overallScore)
        put("summary", r.summary)
        put(
            "metrics",
            JSONArray(r.metrics.map {
                JSONObject()
                    .put("label", it.label).put("value", it.value)
                    .put("statusText", it.statusText).put("accent", it.accent.toArgb())
            }),
        )
        put(
            "solutions",
            JSONArray(r.solutions.map { JSONObject().put("title", it.title).put("description", it.description) }),
        )
        put(
            "detections",
            JSONArray(
                r.detections.map {
                    JSONObject().put("left", it.left).put("top", it.top)
                        .put("width", it.width).put("height", it.height)
                },
            ),
        )
        // These three keys are optional on decode: a header without them gets confidenceScore 0,
        // confidenceText "참고용 분석" and an empty analysisBasis.
        put("confidenceScore", r.confidenceScore)
        put("confidenceText", r.confidenceText)
        put("analysisBasis", r.analysisBasis)
    }

    private fun resultFromJson(o: JSONObject): SkinAnalysisResult = SkinAnalysisResult(
        overallScore = o.getInt("overallScore"),
        summary = o.getString("summary"),
        metrics = o.getJSONArray("metrics").mapObjects {
            SkinMetric(it.getString("label"), it.getInt("value"), it.getString("statusText"), Color(it.getInt("accent")))
        },
        solutions = o.getJSONArray("solutions").mapObjects { CareSolution(it.getString("title"), it.getString("description")) },
        detections = o.getJSONArray("detections").mapObjects {
            // Box coordinates are written as Floats and read back through getDouble, so every
            // value is narrowed again with toFloat.
            DetectionBox(it.getDouble("left").toFloat(), it.getDouble("top").toFloat(), it.getDouble("width").toFloat(), it.getDouble("height").toFloat())
        },
        // 필드가 없으면 기본값을 씁니다.
        confidenceScore = o.optInt("confidenceScore", 0),
        confidenceText = o.optString("confidenceText", "참고용 분석"),
        analysisBasis = o.optString("analysisBasis", ""),
    )

    // ── JSON 보조 함수 ────────────────────────────────────────────────────────

    private fun JSONArray.toStringList(): List<String> = (0 until length()).map { getString(it) }

    /** 알 수 없는 enum 이름을 예외 없이 기본값으로 복원합니다. */
    private inline fun <reified T : Enum<T>> String.enumOr(default: T): T = try {
        // enumValueOf throws IllegalArgumentException for an unknown name; catching it returns the
        // default instead, e.g. a hello whose role is "FOO" decodes with DeviceRole.UNSET.
        enumValueOf<T>(this)
    } catch (_: Throwable) {
        default
    }

    /**
     * Visits indices 0 until length(); getJSONObject throws if an element is not a JSON object, so
     * a malformed list fails the whole decode rather than skipping the item.
     */
    private fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
        (0 until length()).map { transform(getJSONObject(it)) }
}
