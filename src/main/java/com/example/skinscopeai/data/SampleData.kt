/*
 * Supplies fixed sample data for use without real captures or analysis. It holds a capture set
 * with one image per capture mode, six normalized detection boxes, and one analysis result whose
 * detections field is that same detections list.
 */
package com.example.skinscopeai.data

import com.example.skinscopeai.model.CaptureMode
import com.example.skinscopeai.model.CapturedImage
import com.example.skinscopeai.model.CareSolution
import com.example.skinscopeai.model.DetectionBox
import com.example.skinscopeai.model.SkinAnalysisResult
import com.example.skinscopeai.model.SkinMetric
import com.example.skinscopeai.ui.theme.metricMoisture
import com.example.skinscopeai.ui.theme.metricWrinkle

/**
 * Property initializers run top to bottom, so detections must stay declared above
 * sampleAnalysisResult; placed below it, detections would still be null when the result reads it.
 * Each box is left, top, width and height as fractions of the image, so the first one spans x 0.46
 * to 0.55 and y 0.20 to 0.27.
 */
object SampleData {

    /** 4장의 촬영본 (일반광·편광·IR·자외선) */
    val captureSet: List<CapturedImage> = listOf(
        CapturedImage(0, CaptureMode.NORMAL, seed = 11),
        CapturedImage(1, CaptureMode.POLARIZED, seed = 23),
        CapturedImage(2, CaptureMode.IR, seed = 37),
        CapturedImage(3, CaptureMode.UV, seed = 53)
    )

    /** 피부 특징 감지 박스 (목업) */
    val detections: List<DetectionBox> = listOf(
        DetectionBox(0.46f, 0.20f, 0.09f, 0.07f),
        DetectionBox(0.30f, 0.34f, 0.07f, 0.06f),
        DetectionBox(0.58f, 0.36f, 0.08f, 0.06f),
        DetectionBox(0.42f, 0.50f, 0.10f, 0.08f),
        DetectionBox(0.66f, 0.52f, 0.06f, 0.05f),
        DetectionBox(0.36f, 0.66f, 0.08f, 0.06f)
    )

    /** 분석 결과 (목업) */
    val sampleAnalysisResult = SkinAnalysisResult(
        overallScore = 72,
        summary = "전반적으로 피부 탄력은 양호하나, T존 부위의 수분 부족(건조함)이 관찰됩니다. " +
            "특히 자외선 촬영 결과 눈가 주변에 잠재적인 색소 침착 가능성이 보이므로 집중 관리가 필요합니다.",
        metrics = listOf(
            SkinMetric("주름 지수", 75, "양호", metricWrinkle),
            SkinMetric("수분 지표", 42, "건조 주의", metricMoisture)
        ),
        solutions = listOf(
            CareSolution(
                title = "고보습 앰플",
                description = "히알루론산 성분이 포함된 고보습 앰플 사용 권장"
            )
        ),
        detections = detections
    )
}
