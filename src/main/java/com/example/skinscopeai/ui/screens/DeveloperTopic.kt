/*
 * Supplies the fixed text and colours for a set of developer explanation topics, one enum entry
 * per topic, with nothing computed at runtime. Each entry pairs a route key, a title, a subtitle
 * and a two-digit index label with a DeveloperContent. That content holds a summary, a
 * plain-language paragraph, an ordered list of diagram steps and a list of DeveloperSection
 * blocks. Each section and the content as a whole take an accent colour from the theme imports.
 * All numbers, file names and thresholds inside the strings are prose only, so they must be edited
 * by hand when the behaviour they describe changes.
 */
package com.example.skinscopeai.ui.screens

import com.example.skinscopeai.ui.theme.accentHighlight
import com.example.skinscopeai.ui.theme.accentPrimary
import com.example.skinscopeai.ui.theme.accentRose
import com.example.skinscopeai.ui.theme.detectionGreen
import com.example.skinscopeai.ui.theme.errorCoral
import com.example.skinscopeai.ui.theme.warningHoney

/**
 * The constructor parameters are read-only vals, and every entry passes named arguments. The six
 * route strings are all different. Keep any new route different too, because an entry is best told
 * apart by its route. The index is a display label and is not derived from the ordinal. Here "01"
 * to "06" follow declaration order, so moving an entry means renumbering the labels by hand. The
 * title, subtitle and content strings are Korean user-facing text.
 */
enum class DeveloperTopic(
    val route: String,
    val title: String,
    val subtitle: String,
    val index: String,
    val content: DeveloperContent
) {
    /**
     * The first topic, "01". Its content and its single section both use accentPrimary. The
     * checkpoints run from the screen down to the modules and back to state, so keep that order
     * when adding steps.
     */
    ARCHITECTURE(
        route = "developerArchitecture",
        title = "기술 아키텍처",
        subtitle = "앱 전체가 어떤 순서로 움직이는지",
        index = "01",
        content = DeveloperContent(
            summary = "이 앱은 촬영, 분석, 상담, 원격 연결을 한 앱 안에서 처리하는 온디바이스 피부 분석 앱입니다.",
            plainLanguage = "사용자가 버튼을 누르면 화면은 ViewModel에 일을 요청하고, ViewModel은 카메라/AI/연결 모듈을 호출합니다. 결과는 하나의 상태 값으로 다시 화면에 돌아와 표시됩니다.",
            diagramSteps = listOf(
                "Compose 화면에서 사용자가 촬영 또는 상담을 선택",
                "LogiScopeViewModel 또는 ChatViewModel이 작업 상태를 관리",
                "카메라, TFLite, LiteRT-LM, Wi-Fi 연결 모듈이 실제 일을 처리",
                "SkinAnalysisResult와 ChatUiState로 결과를 화면에 반영"
            ),
            sections = listOf(
                DeveloperSection(
                    title = "왜 이렇게 나눴나",
                    lines = listOf(
                        "화면 코드는 UI만 담당하고, 실제 분석과 연결 로직은 ViewModel과 별도 모듈로 분리했습니다.",
                        "두 기기 연결, 로컬 AI, OTA 업데이트처럼 실패 가능성이 큰 기능을 상태값으로 관리해 화면이 일관되게 반응하도록 했습니다.",
                        "피부 분석 결과를 SkinAnalysisResult 하나로 모아 PDF, 채팅, 원격 전송에서 같은 데이터를 재사용합니다."
                    ),
                    accent = accentPrimary
                )
            ),
            accent = accentPrimary
        )
    ),

    /**
     * The second topic, "02", has the most sections of any entry, four, and each uses a different
     * accent: accentHighlight, accentRose, warningHoney and detectionGreen. The content accent
     * repeats only the first of them. The model file names, the size of about 2.7MB, the seven
     * label codes and the FLOAT32/UINT8/INT8 tensor types are quoted text. This entry does not
     * read them from the assets, so if the label file or the model changes, these lines must be
     * updated to match. The five diagram steps run from finding the face to producing confidence
     * and a summary, so insert new steps in that order.
     */
    FACE_AI(
        route = "developerFaceAi",
        title = "페이스 AI 분석",
        subtitle = "얼굴 사진을 피부 지표로 바꾸는 과정",
        index = "02",
        content = DeveloperContent(
            summary = "얼굴 사진을 여러 영역으로 나눈 뒤, 각 영역의 색/밝기/질감 차이를 계산해 피부 지표로 바꿉니다.",
            plainLanguage = "사람이 피부를 볼 때 이마, 코, 볼, 눈가를 따로 보는 것처럼 앱도 얼굴을 여러 구역으로 나눕니다. 각 구역에서 붉은기, 어두운 점, 질감 차이를 수치로 계산합니다.",
            diagramSteps = listOf(
                "카메라 사진에서 얼굴 위치를 찾음",
                "이마, 코, 볼, 눈가, 턱 영역으로 나눔",
                "영역별 밝기, 붉은기, 색소 후보, 질감 변화를 계산",
                "수분, 민감도, 색소, 모공, 주름/탄력 점수로 변환",
                "TFLite 보조 모델 결과와 함께 신뢰도와 요약을 생성"
            ),
            sections = listOf(
                DeveloperSection(
                    title = "분석 지표가 만들어지는 방식",
                    lines = listOf(
                        "수분 지수: 밝기와 표면 질감 변화를 함께 봅니다. 너무 거칠거나 어두우면 낮게 나옵니다.",
                        "민감도: R 채널이 G/B보다 얼마나 강한지 계산해 붉은기 신호로 봅니다.",
                        "색소 침착: 주변 평균보다 어두운 픽셀 비율과 밝기 편차를 봅니다.",
                        "모공/주름: 가까운 픽셀끼리 밝기가 급격히 바뀌는 정도를 질감 신호로 봅니다."
                    ),
                    accent = accentHighlight
                ),
                DeveloperSection(
                    title = "TFLite 보조 모델 출처",
                    lines = listOf(
                        "사용 모델: Hugging Face example-user/skin_care_tflite 저장소의 skin_model_quantized.tflite 파일입니다.",
                        "모델 주소: https://huggingface.co/example-user/skin_care_tflite",
                        "앱 내 파일명: app/src/main/assets/skin_analyzer.tflite로 저장해 OnDeviceSkinAnalyzer가 로드합니다.",
                        "파일 크기: 약 2.7MB라 모바일 앱에 내장하기 적합한 경량 quantized TFLite 모델입니다.",
                        "라벨 매칭: skin_analyzer_labels.txt의 7개 라벨(nv, mel, bkl, bcc, akiec, vasc, df)과 연결해 보조 병변 분류 지표를 만듭니다."
                    ),
                    accent = accentRose
                ),
                DeveloperSection(
                    title = "이 모델을 쓰는 이유와 한계",
                    lines = listOf(
                        "장점: 앱 안에 넣어도 APK 크기 증가가 작고, 서버 없이 기기 안에서 빠르게 추론할 수 있습니다.",
                        "호환 처리: FLOAT32, UINT8, INT8 입력/출력 텐서를 모두 처리하도록 구현해 양자화 모델도 동작합니다.",
                        "역할: 전체 피부 점수를 결정하는 주 모델이 아니라, 사진에서 보이는 병변 가능성을 참고하는 보조 모델입니다.",
                        "주의: 출처 모델의 학습 데이터와 성능 검증이 의료기기 수준으로 보장된 것은 아니므로 결과 화면에서는 참고 지표로만 표시합니다."
                    ),
                    accent = warningHoney
                ),
                DeveloperSection(
                    title = "신뢰도 표시",
                    lines = listOf(
                        "신뢰도는 의학적 정확도가 아니라 촬영과 분석 근거가 얼마나 충분한지를 보여주는 값입니다.",
                        "얼굴 감지가 됐는지, 실제 다중 광원 프레임인지, TFLite 보조 결과가 있는지를 반영합니다.",
                        "단일 사진으로 광원을 시뮬레이션한 경우에는 실제 광원장비 촬영보다 신뢰도가 낮게 표시됩니다."
                    ),
                    accent = detectionGreen
                )
            ),
            accent = accentHighlight
        )
    ),

    /**
     * The figures in these strings are plain text, not values this enum computes with: the 72%
     * crop, nine class probabilities, the 90% sensitivity cutoff and the HIGH/MEDIUM/LOW/NONE
     * levels. Changing the screening behaviour leaves this text unchanged, so keep the two in step
     * by hand. The content accent (errorCoral) is set separately from each section's accent, which
     * here starts with accentHighlight.
     */
    SKIN_CANCER_AI(
        route = "developerSkinCancerAi",
        title = "피부암 AI 스크리닝",
        subtitle = "병변 사진을 위험도 참고 지표로 분류하는 과정",
        index = "03",
        content = DeveloperContent(
            summary = "카메라 촬영 또는 갤러리 사진을 가운데 정사각형으로 자르고, 피부 사진인지 확인한 뒤 lesion_classifier.tflite가 병변 8종과 정상 피부를 구분합니다.",
            plainLanguage = "앱이 바로 암이라고 판단하는 구조가 아닙니다. 사진이 피부인지 확인하고, 병변이 있는지·어떤 병변에 가까운지 모델이 계산한 뒤, 악성 가능성이 기준을 넘으면 1순위 결과와 관계없이 병원 확인을 안내합니다.",
            diagramSteps = listOf(
                "병변을 가이드 원 안에 맞춰 촬영하거나 갤러리에서 사진 선택",
                "EXIF 회전 보정 후 가운데 정사각형(촬영 시 짧은 변의 72%)으로 자르기",
                "SkinImageGate가 원 안이 피부인지 확인(YCrCb 피부색 범위)",
                "EfficientNet-B0 모델이 MEL·BCC·SCC·AK·NV·BKL·DF·VASC·정상 9개 확률 계산",
                "악성 합계·확신도 기준값으로 병변/정상/판단 불가와 위험도 결정",
                "결과를 챗봇 상담 컨텍스트로 넘길 수 있음"
            ),
            sections = listOf(
                DeveloperSection(
                    title = "모델과 데이터",
                    lines = listOf(
                        "ISIC Archive의 CC-0·CC-BY 이미지만으로 학습해 상업적 사용이 가능한 라이선스입니다(CC-BY 출처 표기: isic_attribution.txt).",
                        "정상 피부 클래스는 임상 근접 사진에서 병변 바깥 가장자리를 잘라 만들었습니다.",
                        "float16 가중치(약 8MB)로 휴대폰 CPU(XNNPACK)에서 실행됩니다. 학습 코드는 ml/train.py입니다.",
                        "라벨·기준값은 assets/lesion_classifier.json에서 읽으므로 재학습 시 코드 수정이 필요 없습니다."
                    ),
                    accent = accentHighlight
                ),
                DeveloperSection(
                    title = "안전장치",
                    lines = listOf(
                        "피부가 아닌 사진은 재촬영 안내로 돌려보냅니다.",
                        "흑색종·기저세포암·편평세포암 확률 합이 기준값(검증 세트 민감도 90%) 이상이면 1순위가 양성이어도 HIGH로 표시합니다.",
                        "최고 확률이 기준보다 낮으면 결과를 단정하지 않고 '판단 불가'로 안내합니다.",
                        "모델 초기화 때 입력 shape, 출력 shape, 라벨 수를 검증해 모델 파일 불일치를 화면에 표시합니다."
                    ),
                    accent = errorCoral
                ),
                DeveloperSection(
                    title = "결과 해석",
                    lines = listOf(
                        "HIGH: 악성 가능성이 기준 이상 — 피부과 진료 권장.",
                        "MEDIUM: 광선각화증(전암성) 또는 판단 불가 — 일반 진료 권장.",
                        "LOW: 양성 병변 — 변화 관찰, 필요 시 전문가 확인. NONE: 정상 피부.",
                        "학습 데이터는 밝은 피부톤 비중이 높아 어두운 피부톤에서는 정확도가 낮을 수 있습니다."
                    ),
                    accent = warningHoney
                )
            ),
            accent = errorCoral
        )
    ),

    /**
     * The fourth topic, "04", uses accentRose for its content and its first section, and
     * accentHighlight for the second. The model file name, the two search folders, the
     * GPU-then-CPU fallback and the 6GB memory note are descriptive strings only and configure
     * nothing. The diagram steps follow the order a chat takes: obtain the model, load it, choose
     * a backend, inject the diagnosis context and stream the reply. Keep that order when adding
     * steps.
     */
    LOCAL_LLM(
        route = "developerLocalLlm",
        title = "로컬 LLM",
        subtitle = "Gemma 4가 기기 안에서 상담하는 구조",
        index = "04",
        content = DeveloperContent(
            summary = "챗봇은 서버에 질문을 보내지 않고, 기기 안에 저장된 Gemma 4 모델로 답변을 만듭니다.",
            plainLanguage = "처음에는 모델 파일을 내려받아야 하지만, 모델이 기기에 있으면 상담 대화는 로컬에서 처리됩니다. 피부 분석 결과를 프롬프트에 넣어 사용자의 결과 기반으로 답하게 합니다.",
            diagramSteps = listOf(
                "사용자가 Gemma 4 E2B .litertlm 모델을 다운로드 또는 복사",
                "GemmaChatEngine이 LiteRT-LM 엔진으로 모델을 로드",
                "GPU backend를 먼저 시도하고 실패하면 CPU backend로 전환",
                "진단 결과를 system prompt와 groundingContext에 넣음",
                "스트리밍 답변을 ChatScreen에 실시간 표시"
            ),
            sections = listOf(
                DeveloperSection(
                    title = "모델과 런타임",
                    lines = listOf(
                        "기본 모델 파일명은 gemma-4-E2B-it.litertlm입니다.",
                        "LiteRT-LM은 .litertlm 번들을 직접 로드하는 Google AI Edge 런타임입니다.",
                        "모델 파일은 Download/skinscope_llm 또는 앱 전용 llm 폴더에서 찾습니다.",
                        "6GB 이하 저사양 기기에서는 모델 크기와 KV cache 때문에 메모리 부족이 발생할 수 있습니다."
                    ),
                    accent = accentRose
                ),
                DeveloperSection(
                    title = "진단 결과 기반 상담",
                    lines = listOf(
                        "얼굴 분석 결과 또는 피부암 스크리닝 결과를 diagnosisContext로 저장합니다.",
                        "첫 질문에는 전체 시스템 프롬프트와 진단 결과를 넣고, 이후 질문에도 결과 요약을 다시 넣어 답변이 일반론으로 흐르지 않게 합니다.",
                        "전문 리포트 생성은 별도 일회성 대화로 처리해 기존 상담 흐름을 망가뜨리지 않습니다."
                    ),
                    accent = accentHighlight
                )
            ),
            accent = accentRose
        )
    ),

    /**
     * The 1280px limit and JPEG quality 82 are quoted as text only and do not configure the
     * transfer. The checkpoint list is written in the order a session proceeds: advertise,
     * discover, handshake, command, result. New steps should keep that order. The content accent
     * (accentHighlight) matches neither section accent, because each accent is chosen
     * independently.
     */
    DEVICE_LINK(
        route = "developerDeviceLink",
        title = "기기 간 연결",
        subtitle = "촬영폰과 조작폰이 연결되고 이미지를 주고받는 방식",
        index = "05",
        content = DeveloperContent(
            summary = "두 기기는 같은 앱을 실행하고, 한쪽은 촬영기기, 다른 한쪽은 조작기기가 되어 사진과 결과를 주고받습니다.",
            plainLanguage = "조작 기기가 촬영 요청을 보내면 촬영 기기가 카메라를 열고 사진을 찍습니다. 분석 결과와 압축된 이미지를 다시 조작 기기로 보내 결과 화면을 보여줍니다.",
            diagramSteps = listOf(
                "촬영기기가 대기하면서 네트워크 서비스 광고",
                "조작기기가 mDNS 검색 또는 서브넷 sweep으로 촬영기기를 찾음",
                "서로 SkinScope 앱인지 handshake로 확인",
                "조작기기가 OpenCamera, Shutter 같은 명령 전송",
                "촬영기기가 ResultMeta와 압축 JPEG 이미지를 반환"
            ),
            sections = listOf(
                DeveloperSection(
                    title = "연결 방식",
                    lines = listOf(
                        "Wi-Fi LAN은 같은 공유기에 연결된 두 기기를 NSD/mDNS로 찾습니다.",
                        "mDNS가 막힌 현장 네트워크를 위해 고정 포트 서브넷 sweep도 함께 사용합니다.",
                        "Wi-Fi Direct 경로도 남아 있어 공유기 없이 직접 연결하는 설정을 지원합니다."
                    ),
                    accent = accentPrimary
                ),
                DeveloperSection(
                    title = "오작동 방지",
                    lines = listOf(
                        "같은 포트가 열려 있어도 바로 연결하지 않고 protocol/version handshake를 통과해야 CONNECTED가 됩니다.",
                        "원격 이미지는 전송 전 최대 1280px, JPEG 품질 82로 압축해 메모리 사용량을 낮춥니다.",
                        "프리뷰는 작은 JPEG 프레임으로 계속 보내고, 최종 결과는 ResultMeta와 ImagePayload로 분리해 보냅니다."
                    ),
                    accent = detectionGreen
                )
            ),
            accent = accentHighlight
        )
    ),

    /**
     * The text states that updates compare versionCode rather than versionName. If the update rule
     * changes, this string will not change with it. As in the other entries, the content accent
     * and the section accents are set separately; here all of them happen to be warningHoney
     * except the first section.
     */
    BUILD_DEPLOY(
        route = "developerBuildDeploy",
        title = "빌드와 배포",
        subtitle = "APK를 만들고 OTA 업데이트로 배포하는 구조",
        index = "06",
        content = DeveloperContent(
            summary = "앱은 ABI별 APK로 빌드되고, version.json을 기준으로 새 버전이 있는지 확인해 업데이트합니다.",
            plainLanguage = "새 기능을 넣으면 versionCode를 올리고 APK를 만든 뒤 서버에 올립니다. 앱은 서버의 version.json을 읽고 현재 앱보다 숫자가 높으면 업데이트 창을 보여줍니다.",
            diagramSteps = listOf(
                "Gradle assembleDebug로 ABI별 APK 생성",
                "arm64 APK를 skinScopeAI-debug.apk 이름으로 준비",
                "version.json에 latestVersionCode와 releaseNotes 갱신",
                "앱이 실행/복귀 시 version.json 확인",
                "새 버전이면 APK 다운로드 후 Android 설치 화면 실행"
            ),
            sections = listOf(
                DeveloperSection(
                    title = "빌드 구조",
                    lines = listOf(
                        "app/build.gradle.kts에서 versionName과 versionCode를 관리합니다.",
                        "arm64-v8a와 armeabi-v7a split APK를 생성해 다운로드 크기를 줄입니다.",
                        "TFLite 파일은 noCompress 설정으로 압축 없이 assets에 들어갑니다."
                    ),
                    accent = accentPrimary
                ),
                DeveloperSection(
                    title = "업데이트 안정성",
                    lines = listOf(
                        "UpdateManager는 redirect, content-type, 파일 크기, ZIP magic을 검사해 잘못된 APK 다운로드를 줄입니다.",
                        "설치 시 FileProvider를 사용해 Android 패키지 설치 화면으로 안전하게 넘깁니다.",
                        "업데이트 판단은 versionName이 아니라 versionCode 숫자로 합니다."
                    ),
                    accent = warningHoney
                )
            ),
            accent = warningHoney
        )
    )
}
