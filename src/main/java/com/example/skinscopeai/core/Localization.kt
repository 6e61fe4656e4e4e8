/*
 * Holds every UI string in a fixed in-memory table keyed by string id, where each id maps the
 * AppLanguage values to their text, and resolves a key and language to one display string.
 * LocalAppLanguage carries the current language down the Compose tree with KO as the default when
 * no provider is set. Screens read that language and pass it to Localization.get with a key.
 * Because LocalAppLanguage is a staticCompositionLocalOf, changing the provided value recomposes
 * the whole subtree under the provider rather than only the readers. Strings such as the ones
 * containing {model} and {size} come back from get with the braces untouched, so any substitution
 * happens after the lookup.
 */
package com.example.skinscopeai.core

import androidx.compose.runtime.staticCompositionLocalOf

/** Composition-local carrying the currently selected language. */
val LocalAppLanguage = staticCompositionLocalOf { AppLanguage.KO }

/**
 * 다국어 UI 문자열 저장소.
 *
 * 5개 국어(ko/en/ja/zh/vi) 번역을 키별로 보관합니다.
 */
object Localization {

    /**
     * Outer map goes from key to a per-language map, and it is built once, on the object's first
     * access. With mapOf, a repeated key silently keeps only its last pair, so a new entry must
     * use a key that is not already present or it replaces the earlier one. An entry does not need
     * all five languages, because get falls back for any language that is missing.
     */
    private val strings = mapOf(
        // ---- Onboarding ----
        "onboarding_skip" to mapOf(
            AppLanguage.KO to "건너뛰기",
            AppLanguage.EN to "Skip",
            AppLanguage.JA to "スキップ",
            AppLanguage.ZH to "跳过",
            AppLanguage.VI to "Bỏ qua"
        ),
        "onboarding_title_1" to mapOf(
            AppLanguage.KO to "폰 하나로 피부 체크",
            AppLanguage.EN to "Check Your Skin with One Phone",
            AppLanguage.JA to "スマホひとつで肌チェック",
            AppLanguage.ZH to "一部手机即可检测皮肤",
            AppLanguage.VI to "Kiểm tra da chỉ với một chiếc điện thoại"
        ),
        "onboarding_desc_1" to mapOf(
            AppLanguage.KO to "얼굴을 비추기만 하면 7개 부위를 나눠 피부결, 붉은기, 잡티, 톤 등 6가지 지표를 측정합니다.",
            AppLanguage.EN to "Just frame your face — seven regions are measured across six indices including texture, redness, spots and tone.",
            AppLanguage.JA to "顔を映すだけで7つの部位に分け、肌のキメ・赤み・シミ・トーンなど6つの指標を測定します。",
            AppLanguage.ZH to "只需对准面部，即可分7个区域测量肤质、泛红、色斑、肤色等6项指标。",
            AppLanguage.VI to "Chỉ cần đưa khuôn mặt vào khung hình — 7 vùng da được đo theo 6 chỉ số như kết cấu, mẩn đỏ, đốm nám và tông da."
        ),
        "onboarding_title_2" to mapOf(
            AppLanguage.KO to "사진은 기기 밖으로 나가지 않아요",
            AppLanguage.EN to "Your Photos Never Leave the Device",
            AppLanguage.JA to "写真は端末の外に出ません",
            AppLanguage.ZH to "照片不会离开设备",
            AppLanguage.VI to "Ảnh không bao giờ rời khỏi thiết bị"
        ),
        "onboarding_desc_2" to mapOf(
            AppLanguage.KO to "모든 분석은 인터넷 연결 없이 이 기기 안에서 처리됩니다. 서버로 전송되는 얼굴 사진은 없습니다.",
            AppLanguage.EN to "All analysis runs on this device with no internet connection. No face photo is ever sent to a server.",
            AppLanguage.JA to "すべての分析はインターネット接続なしでこの端末内で処理されます。顔写真がサーバーに送信されることはありません。",
            AppLanguage.ZH to "所有分析均在本设备上离线完成，不会向服务器发送任何面部照片。",
            AppLanguage.VI to "Mọi phân tích đều chạy ngay trên thiết bị này, không cần internet. Không có ảnh khuôn mặt nào được gửi lên máy chủ."
        ),
        "onboarding_title_3" to mapOf(
            AppLanguage.KO to "AI가 결과를 설명해드려요",
            AppLanguage.EN to "AI Explains Your Results",
            AppLanguage.JA to "AIが結果を説明します",
            AppLanguage.ZH to "AI为您解读结果",
            AppLanguage.VI to "AI giải thích kết quả cho bạn"
        ),
        "onboarding_desc_3" to mapOf(
            AppLanguage.KO to "온디바이스 AI가 측정 결과를 바탕으로 관리 방법을 상담해드립니다. 의료 진단을 대신하지는 않습니다.",
            AppLanguage.EN to "On-device AI talks you through care tips based on your results. It does not replace a medical diagnosis.",
            AppLanguage.JA to "オンデバイスAIが測定結果をもとにケア方法をご案内します。医療診断の代わりにはなりません。",
            AppLanguage.ZH to "端侧AI根据测量结果为您提供护理建议，但不能替代医疗诊断。",
            AppLanguage.VI to "AI trên thiết bị tư vấn cách chăm sóc dựa trên kết quả đo. Đây không thay thế cho chẩn đoán y khoa."
        ),
        "onboarding_next" to mapOf(
            AppLanguage.KO to "다음", AppLanguage.EN to "Next", AppLanguage.JA to "次へ",
            AppLanguage.ZH to "下一步", AppLanguage.VI to "Tiếp"
        ),
        "onboarding_start" to mapOf(
            AppLanguage.KO to "시작하기", AppLanguage.EN to "Get Started", AppLanguage.JA to "スタート",
            AppLanguage.ZH to "开始", AppLanguage.VI to "Bắt đầu"
        ),
        "onboarding_patch" to mapOf(
            AppLanguage.KO to "라파스 패치", AppLanguage.EN to "Raphas Patch",
            AppLanguage.JA to "ラパス パッチ", AppLanguage.ZH to "雷帕斯贴片",
            AppLanguage.VI to "Miếng dán Raphas"
        ),

        // ---- Role Selection ----
        "role_select_title" to mapOf(
            AppLanguage.KO to "이 기기의 역할을 선택하세요",
            AppLanguage.EN to "Select this device's role",
            AppLanguage.JA to "このデバイスの役割を選択してください",
            AppLanguage.ZH to "选择此设备的角色",
            AppLanguage.VI to "Chọn vai trò cho thiết bị này"
        ),
        "link_type_title" to mapOf(
            AppLanguage.KO to "연결 방식 선택",
            AppLanguage.EN to "Connection Method",
            AppLanguage.JA to "接続方式の選択",
            AppLanguage.ZH to "选择连接方式",
            AppLanguage.VI to "Phương thức kết nối"
        ),
        "link_type_desc" to mapOf(
            AppLanguage.KO to "공유기 연결이 실패할 경우 다이렉트 연결을 사용하세요.",
            AppLanguage.EN to "Use direct connection if the router link fails.",
            AppLanguage.JA to "共有ルーター接続が失敗する場合、ダイレクト接続を使用してください。",
            AppLanguage.ZH to "如果路由器连接失败，请使用直连模式。",
            AppLanguage.VI to "Hãy dùng kết nối trực tiếp nếu kết nối qua bộ định tuyến không thành công."
        ),
        "role_select_desc" to mapOf(
            AppLanguage.KO to "두 안드로이드 기기에 같은 앱을 설치하고 각각 역할을 지정하면 자동으로 연결됩니다.",
            AppLanguage.EN to "Install the same app on two Android devices and assign roles to connect.",
            AppLanguage.JA to "2台のAndroid機器に同じアプリをインストールし、それぞれ役割を指定すると自動で接続されます。",
            AppLanguage.ZH to "在两部安卓设备上安装相同应用，并分别指定其角色，即可实现自动连接。",
            AppLanguage.VI to "Cài cùng một ứng dụng trên hai thiết bị Android và chọn vai trò cho mỗi máy để tự động kết nối."
        ),
        "role_solo_title" to mapOf(
            AppLanguage.KO to "혼자 사용",
            AppLanguage.EN to "Use on This Phone Only",
            AppLanguage.JA to "この端末だけで使う",
            AppLanguage.ZH to "单机使用",
            AppLanguage.VI to "Chỉ dùng trên điện thoại này"
        ),
        "role_solo_desc" to mapOf(
            AppLanguage.KO to "다른 기기와 연결하지 않고 이 폰 하나로 촬영부터 분석까지 진행합니다.",
            AppLanguage.EN to "No pairing — capture and analysis both happen on this phone.",
            AppLanguage.JA to "他の端末と接続せず、このスマホだけで撮影から分析まで行います。",
            AppLanguage.ZH to "无需连接其他设备，在这部手机上完成拍摄到分析的全部流程。",
            AppLanguage.VI to "Không cần ghép nối — chụp và phân tích đều thực hiện trên chiếc điện thoại này."
        ),
        "role_capture_title" to mapOf(
            AppLanguage.KO to "촬영·분석 기기",
            AppLanguage.EN to "Capture & Analysis Device",
            AppLanguage.JA to "撮影・分析機器",
            AppLanguage.ZH to "拍摄与分析设备",
            AppLanguage.VI to "Thiết bị chụp & phân tích"
        ),
        "role_capture_desc" to mapOf(
            AppLanguage.KO to "고객을 향함 · 광원/카메라 구동 · AI 분석 후 결과 전송",
            AppLanguage.EN to "Faces customer · controls light/camera · runs AI & sends result",
            AppLanguage.JA to "顧客に向ける・光源/カメラ駆動・AI分析後に結果を送信",
            AppLanguage.ZH to "面向顾客 · 驱动光源/相机 · 进行AI分析并发送结果",
            AppLanguage.VI to "Hướng về khách hàng · điều khiển đèn/camera · chạy AI và gửi kết quả"
        ),
        "role_console_title" to mapOf(
            AppLanguage.KO to "조작·전달 기기",
            AppLanguage.EN to "Console & Control Device",
            AppLanguage.JA to "操作・伝達機器",
            AppLanguage.ZH to "操作与控制设备",
            AppLanguage.VI to "Thiết bị điều khiển"
        ),
        "role_console_desc" to mapOf(
            AppLanguage.KO to "점원이 조작 · 촬영 요청 · 결과 표시 · 처방전 전송",
            AppLanguage.EN to "Staff controls · requests capture · displays results · sends prescription",
            AppLanguage.JA to "店員が操作・撮影要求・結果表示・処方箋を送信",
            AppLanguage.ZH to "店员操作 · 发送拍摄请求 · 显示结果 · 发送处方",
            AppLanguage.VI to "Nhân viên thao tác · yêu cầu chụp · hiển thị kết quả · gửi đơn chăm sóc"
        ),

        // ---- Main Home (dashboard) ----
        "home_title" to mapOf(
            AppLanguage.KO to "스킨 체크 AI 큐레이터",
            AppLanguage.EN to "SKIN CHECK AI Curator",
            AppLanguage.JA to "スキンチェック AIキュレーター",
            AppLanguage.ZH to "SKIN CHECK 皮肤AI顾问",
            AppLanguage.VI to "SKIN CHECK AI Curator"
        ),
        "home_btn_start_check" to mapOf(
            AppLanguage.KO to "피부 체크 시작",
            AppLanguage.EN to "Start Skin Check",
            AppLanguage.JA to "肌チェックを始める",
            AppLanguage.ZH to "开始皮肤检测",
            AppLanguage.VI to "Bắt đầu kiểm tra da"
        ),
        "home_btn_link_mode" to mapOf(
            AppLanguage.KO to "2대 연결 모드 (촬영폰 · 조작폰)",
            AppLanguage.EN to "Two-device mode (capture · console)",
            AppLanguage.JA to "2台連携モード（撮影・操作）",
            AppLanguage.ZH to "双设备模式（拍摄 · 操作）",
            AppLanguage.VI to "Chế độ hai thiết bị (chụp · điều khiển)"
        ),
        "home_desc" to mapOf(
            AppLanguage.KO to "얼굴을 촬영하면 7개 부위의 피부 상태를 이 기기 안에서 바로 분석합니다. 사진은 서버로 전송되지 않습니다.",
            AppLanguage.EN to "Take a photo of your face and seven regions are analyzed right on this device. Photos are never sent to a server.",
            AppLanguage.JA to "顔を撮影すると、7つの部位の肌状態をこの端末内ですぐに分析します。写真がサーバーに送信されることはありません。",
            AppLanguage.ZH to "拍摄面部后，即可在本设备上分析7个区域的皮肤状态。照片不会发送到服务器。",
            AppLanguage.VI to "Chụp ảnh khuôn mặt và 7 vùng da sẽ được phân tích ngay trên thiết bị này. Ảnh không bao giờ được gửi lên máy chủ."
        ),
        "home_link_status" to mapOf(
            AppLanguage.KO to "기기 연결 상태",
            AppLanguage.EN to "Device Link Status",
            AppLanguage.JA to "デバイス接続状態",
            AppLanguage.ZH to "设备连接状态",
            AppLanguage.VI to "Trạng thái kết nối thiết bị"
        ),
        "home_status_connected" to mapOf(
            AppLanguage.KO to "● 촬영기 연결됨",
            AppLanguage.EN to "● Camera Connected",
            AppLanguage.JA to "● 撮影機に接続中",
            AppLanguage.ZH to "● 拍摄端已连接",
            AppLanguage.VI to "● Đã kết nối máy chụp"
        ),
        "home_status_searching_fail" to mapOf(
            AppLanguage.KO to "○ 촬영기를 찾는 중… (아직 못 찾음)",
            AppLanguage.EN to "○ Searching for camera... (not found)",
            AppLanguage.JA to "○ 撮影機を探しています… (未検出)",
            AppLanguage.ZH to "○ 正在寻找拍摄端… (未找到)",
            AppLanguage.VI to "○ Đang tìm máy chụp... (chưa tìm thấy)"
        ),
        "home_status_connecting" to mapOf(
            AppLanguage.KO to "○ 촬영기 연결 중…",
            AppLanguage.EN to "○ Connecting to camera...",
            AppLanguage.JA to "○ 撮影機に接続中…",
            AppLanguage.ZH to "○ 正在连接拍摄端…",
            AppLanguage.VI to "○ Đang kết nối máy chụp..."
        ),
        "home_status_error" to mapOf(
            AppLanguage.KO to "○ 연결 오류 — 다시 시도",
            AppLanguage.EN to "○ Connection Error - Retry",
            AppLanguage.JA to "○ 接続エラー — 再試行",
            AppLanguage.ZH to "○ 连接错误 — 请重试",
            AppLanguage.VI to "○ Lỗi kết nối - Thử lại"
        ),
        "home_status_idle" to mapOf(
            AppLanguage.KO to "○ 촬영기 미연결",
            AppLanguage.EN to "○ Camera Not Connected",
            AppLanguage.JA to "○ 撮影機未接続",
            AppLanguage.ZH to "○ 拍摄端未连接",
            AppLanguage.VI to "○ Chưa kết nối máy chụp"
        ),
        "home_guide_timeout" to mapOf(
            AppLanguage.KO to "상대 기기를 찾지 못했어요. 두 번째 기기에 같은 앱을 설치하고 ‘촬영·분석 기기’로 설정해 대기 화면에 둔 뒤, 두 기기의 Wi-Fi를 켜 주세요.",
            AppLanguage.EN to "Could not find peer. Install the app on a second device, set as 'Capture & Analysis Device', place on standby, and turn on Wi-Fi for both.",
            AppLanguage.JA to "相手機器が見つかりませんでした。2台目の機器に同じアプリをインストールして「撮影・分析機器」に設定し待機画面にした後、両方のWi-Fiをオンにしてください。",
            AppLanguage.ZH to "未找到对方设备。请在第二台设备上安装相同应用，设为“拍摄与分析设备”并保持在待机画面，然后开启两台设备的Wi-Fi。",
            AppLanguage.VI to "Không tìm thấy thiết bị kia. Hãy cài ứng dụng trên thiết bị thứ hai, chọn ‘Thiết bị chụp & phân tích’, để ở màn hình chờ và bật Wi-Fi trên cả hai máy."
        ),
        "home_guide_searching" to mapOf(
            AppLanguage.KO to "두 번째 기기가 ‘촬영·분석 기기’로 대기 중이어야 연결됩니다.",
            AppLanguage.EN to "The second device must be on the standby screen as 'Capture & Analysis Device' to link.",
            AppLanguage.JA to "2台目の機器が「撮影・分析機器」で待機中である必要があります。",
            AppLanguage.ZH to "需要第二台设备在“拍摄与分析设备”下处于待机状态方可连接。",
            AppLanguage.VI to "Thiết bị thứ hai phải ở màn hình chờ với vai trò ‘Thiết bị chụp & phân tích’ để kết nối."
        ),
        "home_guide_error" to mapOf(
            AppLanguage.KO to "연결에 실패했어요. 두 기기의 Wi-Fi·위치 권한을 확인하고 다시 시도하세요.",
            AppLanguage.EN to "Connection failed. Check Wi-Fi & location permissions on both devices and retry.",
            AppLanguage.JA to "接続に失敗しました。両方のWi-Fi・位置情報の権限を確認し、再試行してください。",
            AppLanguage.ZH to "连接失败。请检查两台设备的Wi-Fi及定位权限并重试。",
            AppLanguage.VI to "Kết nối thất bại. Hãy kiểm tra quyền Wi-Fi và vị trí trên cả hai thiết bị rồi thử lại."
        ),
        "home_guide_idle" to mapOf(
            AppLanguage.KO to "원격 진단은 두 번째 기기(촬영·분석 기기)가 필요해요. 한 대로 시험하려면 아래 ‘이 기기 카메라로 진단’을 사용하세요.",
            AppLanguage.EN to "Remote diagnosis requires a second device (Capture). To test on one device, use 'Diagnose with this Camera' below.",
            AppLanguage.JA to "遠隔診断には2台目の機器(撮影・分析機器)が必要です。1台で試す場合は下の「この機器のカメラで診断」を使用してください。",
            AppLanguage.ZH to "远程诊断需要第二台设备（拍摄与分析设备）。若单设备测试，请使用下方的“利用此设备相机诊断”。",
            AppLanguage.VI to "Chẩn đoán từ xa cần thiết bị thứ hai (chụp). Để thử trên một máy, hãy dùng ‘Chẩn đoán bằng camera này’ bên dưới."
        ),
        "home_btn_remote_start" to mapOf(
            AppLanguage.KO to "스마트 피부 스캔 시작",
            AppLanguage.EN to "Start Remote Diagnosis",
            AppLanguage.JA to "遠隔診断を開始する",
            AppLanguage.ZH to "开始远程诊断",
            AppLanguage.VI to "Bắt đầu chẩn đoán từ xa"
        ),
        "home_btn_connect" to mapOf(
            AppLanguage.KO to "촬영 장비 연동하기",
            AppLanguage.EN to "Connect Camera",
            AppLanguage.JA to "撮影機を接続",
            AppLanguage.ZH to "连接拍摄端",
            AppLanguage.VI to "Kết nối máy chụp"
        ),
        "home_btn_connecting" to mapOf(
            AppLanguage.KO to "연결 중…",
            AppLanguage.EN to "Connecting...",
            AppLanguage.JA to "接続中…",
            AppLanguage.ZH to "连接中…",
            AppLanguage.VI to "Đang kết nối..."
        ),
        "home_btn_local" to mapOf(
            AppLanguage.KO to "이 기기 카메라로 진단 (로컬)",
            AppLanguage.EN to "Diagnose with this Camera (Local)",
            AppLanguage.JA to "この機器のカメラで診断 (ローカル)",
            AppLanguage.ZH to "使用此设备相机诊断 (本地)",
            AppLanguage.VI to "Chẩn đoán bằng camera này"
        ),
        "home_btn_chat" to mapOf(
            AppLanguage.KO to "AI 뷰티 큐레이터 대화",
            AppLanguage.EN to "Skin Consulting (AI Chatbot)",
            AppLanguage.JA to "肌の悩み相談 (AIチャットボット)",
            AppLanguage.ZH to "皮肤问题咨询 (AI聊天机器人)",
            AppLanguage.VI to "Tư vấn da (AI Chatbot)"
        ),
        "home_btn_change_role" to mapOf(
            AppLanguage.KO to "역할 변경", AppLanguage.EN to "Change Role", AppLanguage.JA to "役割変更",
            AppLanguage.ZH to "更改角色", AppLanguage.VI to "Đổi vai trò"
        ),
        "standby_ready_desc" to mapOf(
            AppLanguage.KO to "✓ 결과 전송 완료 — 다음 촬영 대기 중",
            AppLanguage.EN to "✓ Transfer complete - Waiting for next capture",
            AppLanguage.JA to "✓ 結果送信完了 — 次の撮影待機中",
            AppLanguage.ZH to "✓ 结果传输完毕 — 等待下一次拍摄",
            AppLanguage.VI to "✓ Đã gửi xong - Chờ lượt chụp tiếp theo"
        ),
        "standby_connected_desc" to mapOf(
            AppLanguage.KO to "연결됨 · 조작 기기의 촬영 요청을 기다립니다.",
            AppLanguage.EN to "Connected · Waiting for capture request from console.",
            AppLanguage.JA to "接続済み · 操作機器の撮影要求を待機しています。",
            AppLanguage.ZH to "已连接 · 正在等待操作端的拍摄请求。",
            AppLanguage.VI to "Đã kết nối · Đang chờ yêu cầu chụp từ thiết bị điều khiển."
        ),
        "standby_connect_console" to mapOf(
            AppLanguage.KO to "메인 컨트롤러(탭) 연동",
            AppLanguage.EN to "Connect to Console",
            AppLanguage.JA to "操作機器と接続",
            AppLanguage.ZH to "连接操作端",
            AppLanguage.VI to "Kết nối thiết bị điều khiển"
        ),
        "standby_local_capture" to mapOf(
            AppLanguage.KO to "이 기기로 바로 촬영·진단",
            AppLanguage.EN to "Capture & Diagnose on This Device",
            AppLanguage.JA to "この機器で撮影・診断",
            AppLanguage.ZH to "用此设备拍摄·诊断",
            AppLanguage.VI to "Chụp & chẩn đoán trên thiết bị này"
        ),
        "standby_local_capture_hint" to mapOf(
            AppLanguage.KO to "조작 기기 없이 이 기기 한 대로 진행",
            AppLanguage.EN to "Run on this device alone, no console needed",
            AppLanguage.JA to "操作機器なしで、この機器1台で実行",
            AppLanguage.ZH to "无需操作端，仅用此设备运行",
            AppLanguage.VI to "Chạy trên một thiết bị, không cần máy điều khiển"
        ),

        // ---- Connection labels ----
        "label_idle"        to mapOf(AppLanguage.KO to "연결 대기", AppLanguage.EN to "Waiting...", AppLanguage.JA to "接続待機", AppLanguage.ZH to "等待连接", AppLanguage.VI to "Đang chờ..."),
        "label_discovering" to mapOf(AppLanguage.KO to "기기 검색 중…", AppLanguage.EN to "Searching...", AppLanguage.JA to "機器検索中…", AppLanguage.ZH to "正在搜索设备…", AppLanguage.VI to "Đang tìm kiếm..."),
        "label_connecting"  to mapOf(AppLanguage.KO to "연결 중…", AppLanguage.EN to "Connecting...", AppLanguage.JA to "接続中…", AppLanguage.ZH to "连接中…", AppLanguage.VI to "Đang kết nối..."),
        "label_connected"   to mapOf(AppLanguage.KO to "연결됨", AppLanguage.EN to "Connected", AppLanguage.JA to "接続済み", AppLanguage.ZH to "已连接", AppLanguage.VI to "Đã kết nối"),
        "label_error"       to mapOf(AppLanguage.KO to "연결 오류 — 다시 시도", AppLanguage.EN to "Connection Error - Retry", AppLanguage.JA to "接続エラー — 再試行", AppLanguage.ZH to "连接错误 — 请重试", AppLanguage.VI to "Lỗi kết nối - Thử lại"),

        // ---- Capture ----
        "capture_title" to mapOf(AppLanguage.KO to "피부 촬영", AppLanguage.EN to "Skin Photo", AppLanguage.JA to "肌の撮影", AppLanguage.ZH to "皮肤拍摄", AppLanguage.VI to "Chụp ảnh da"),
        "capture_searching" to mapOf(AppLanguage.KO to "얼굴을 타원 안에 맞춰주세요", AppLanguage.EN to "Fit your face inside the oval", AppLanguage.JA to "顔を楕円の中に合わせてください", AppLanguage.ZH to "请将面部置于椭圆框内", AppLanguage.VI to "Hãy đặt khuôn mặt vào trong khung bầu dục"),
        "capture_locked" to mapOf(AppLanguage.KO to "좋아요, 그대로 촬영하세요", AppLanguage.EN to "Great — hold still and shoot", AppLanguage.JA to "いいですね、そのまま撮影してください", AppLanguage.ZH to "很好，保持不动并拍摄", AppLanguage.VI to "Tốt lắm — giữ yên và chụp"),
        "capture_in_progress" to mapOf(AppLanguage.KO to "촬영 중이에요… 움직이지 마세요", AppLanguage.EN to "Capturing… please hold still", AppLanguage.JA to "撮影中です…動かないでください", AppLanguage.ZH to "正在拍摄…请保持不动", AppLanguage.VI to "Đang chụp… vui lòng giữ yên"),
        "capture_permission_btn" to mapOf(AppLanguage.KO to "카메라 권한 허용", AppLanguage.EN to "Allow camera access", AppLanguage.JA to "カメラを許可", AppLanguage.ZH to "允许相机权限", AppLanguage.VI to "Cho phép dùng camera"),
        "capture_rig_connected" to mapOf(AppLanguage.KO to "광원 장비 연결됨", AppLanguage.EN to "Light rig connected", AppLanguage.JA to "光源機器 接続済み", AppLanguage.ZH to "光源设备已连接", AppLanguage.VI to "Đã kết nối thiết bị đèn"),
        "capture_scanning" to mapOf(AppLanguage.KO to "피부를 스캔하고 있어요 · 움직이지 마세요", AppLanguage.EN to "Scanning your skin · hold still", AppLanguage.JA to "肌をスキャン中 · 動かないでください", AppLanguage.ZH to "正在扫描皮肤 · 请保持不动", AppLanguage.VI to "Đang quét da · vui lòng giữ yên"),
        "capture_permission_denied" to mapOf(AppLanguage.KO to "카메라 권한이 필요합니다.", AppLanguage.EN to "Camera permission is required.", AppLanguage.JA to "カメラの権限が必要です。", AppLanguage.ZH to "需要相机权限。", AppLanguage.VI to "Cần quyền truy cập camera."),
        "capture_permission_guide" to mapOf(
            AppLanguage.KO to "SKIN CHECK가 얼굴을 촬영하려면 카메라 권한이 필요해요. 사진은 이 기기 밖으로 나가지 않습니다.",
            AppLanguage.EN to "SKIN CHECK needs camera access to photograph your face. Photos never leave this device.",
            AppLanguage.JA to "顔を撮影するためにカメラの権限が必要です。写真がこの端末の外に出ることはありません。",
            AppLanguage.ZH to "SKIN CHECK 需要相机权限来拍摄面部。照片不会离开本设备。",
            AppLanguage.VI to "SKIN CHECK cần quyền camera để chụp khuôn mặt bạn. Ảnh không bao giờ rời khỏi thiết bị này."
        ),
        "capture_loading" to mapOf(AppLanguage.KO to "멀티스펙트럼 촬영 중…", AppLanguage.EN to "Multi-spectral capturing...", AppLanguage.JA to "マルチスペクトル撮影中…", AppLanguage.ZH to "多光谱拍摄中…", AppLanguage.VI to "Đang chụp đa phổ..."),
        "capture_instruction" to mapOf(
            AppLanguage.KO to "밝은 곳에서 정면을 바라보고, 얼굴을 타원 안에 맞춰주세요.",
            AppLanguage.EN to "Face the camera in good light and fit your face inside the oval.",
            AppLanguage.JA to "明るい場所で正面を向き、顔を楕円の中に合わせてください。",
            AppLanguage.ZH to "请在光线充足处正对镜头，将面部置于椭圆框内。",
            AppLanguage.VI to "Hãy nhìn thẳng vào camera ở nơi đủ sáng và đặt khuôn mặt vào trong khung bầu dục."
        ),
        "capture_failed" to mapOf(AppLanguage.KO to "사진 촬영 실패", AppLanguage.EN to "Photo capture failed", AppLanguage.JA to "写真撮影失敗", AppLanguage.ZH to "拍摄照片失败", AppLanguage.VI to "Chụp ảnh thất bại"),
        "capture_cam_to_front" to mapOf(AppLanguage.KO to "전면 카메라", AppLanguage.EN to "Front camera", AppLanguage.JA to "インカメラ", AppLanguage.ZH to "前置摄像头", AppLanguage.VI to "Camera trước"),
        "capture_cam_to_back" to mapOf(AppLanguage.KO to "후면 카메라", AppLanguage.EN to "Rear camera", AppLanguage.JA to "アウトカメラ", AppLanguage.ZH to "后置摄像头", AppLanguage.VI to "Camera sau"),
        "capture_light_on" to mapOf(AppLanguage.KO to "💡 광원 ON (측정용 LED)", AppLanguage.EN to "💡 Light ON (measurement LED)", AppLanguage.JA to "💡 光源 ON (測定用LED)", AppLanguage.ZH to "💡 光源 ON (测量LED)", AppLanguage.VI to "💡 Bật đèn (LED đo)"),
        "capture_light_off" to mapOf(AppLanguage.KO to "💡 광원 OFF", AppLanguage.EN to "💡 Light OFF", AppLanguage.JA to "💡 光源 OFF", AppLanguage.ZH to "💡 光源 OFF", AppLanguage.VI to "💡 Tắt đèn"),
        "capture_start_failed" to mapOf(AppLanguage.KO to "카메라 시작 실패", AppLanguage.EN to "Camera start failed", AppLanguage.JA to "カメラ開始失敗", AppLanguage.ZH to "启动相机失败", AppLanguage.VI to "Không khởi động được camera"),

        // ---- Image view / analysis progress ----
        "image_view_mode" to mapOf(AppLanguage.KO to "스펙트럼 모드", AppLanguage.EN to "Spectrum Mode", AppLanguage.JA to "スペクトルモード", AppLanguage.ZH to "光谱模式", AppLanguage.VI to "Chế độ phổ"),
        "image_view_analyze" to mapOf(AppLanguage.KO to "AI 정밀 스킨 분석 시작", AppLanguage.EN to "AI Skin Analysis", AppLanguage.JA to "AI肌分析", AppLanguage.ZH to "AI皮肤分析", AppLanguage.VI to "Phân tích da bằng AI"),
        "image_view_desc" to mapOf(
            AppLanguage.KO to "촬영된 멀티스펙트럼 이미지를 정밀 AI 엔진이 분석합니다.",
            AppLanguage.EN to "Precise AI engine analyzes captured multi-spectral images.",
            AppLanguage.JA to "撮影されたマルチスペクトル画像を精密AIエンジンが分析します。",
            AppLanguage.ZH to "精准AI引擎将分析已拍摄的多光谱图像。",
            AppLanguage.VI to "Công cụ AI phân tích chi tiết các ảnh đa phổ đã chụp."
        ),
        "mode_normal"   to mapOf(AppLanguage.KO to "일반광",  AppLanguage.EN to "Normal Light",    AppLanguage.JA to "一般光",     AppLanguage.ZH to "一般光",   AppLanguage.VI to "Ánh sáng thường"),
        "mode_polarized" to mapOf(AppLanguage.KO to "편광",    AppLanguage.EN to "Polarized Light", AppLanguage.JA to "偏光",       AppLanguage.ZH to "偏光",     AppLanguage.VI to "Ánh sáng phân cực"),
        "mode_parallel" to mapOf(AppLanguage.KO to "IR",       AppLanguage.EN to "IR",              AppLanguage.JA to "IR",         AppLanguage.ZH to "IR",       AppLanguage.VI to "IR"),
        "mode_ir"       to mapOf(AppLanguage.KO to "IR",       AppLanguage.EN to "IR",              AppLanguage.JA to "IR",         AppLanguage.ZH to "IR",       AppLanguage.VI to "IR"),
        "mode_uv"       to mapOf(AppLanguage.KO to "자외선(UV)", AppLanguage.EN to "UV Light",         AppLanguage.JA to "紫外線(UV)",   AppLanguage.ZH to "紫外光(UV)", AppLanguage.VI to "Tia UV"),

        // ---- Analysis reveal stages ----
        "reveal_stage_regions" to mapOf(AppLanguage.KO to "얼굴 7개 부위를 측정하고 있어요", AppLanguage.EN to "Measuring 7 areas of your face", AppLanguage.JA to "顔の7つの部位を測定しています", AppLanguage.ZH to "正在测量面部7个区域", AppLanguage.VI to "Đang đo 7 vùng trên khuôn mặt"),
        "reveal_stage_model" to mapOf(AppLanguage.KO to "AI 병변 분류 모델을 실행하고 있어요", AppLanguage.EN to "Running the AI lesion classifier", AppLanguage.JA to "AI病変分類モデルを実行しています", AppLanguage.ZH to "正在运行AI病变分类模型", AppLanguage.VI to "Đang chạy mô hình AI phân loại tổn thương"),
        "reveal_stage_done" to mapOf(AppLanguage.KO to "부위별 측정 결과", AppLanguage.EN to "Results by area", AppLanguage.JA to "部位別の測定結果", AppLanguage.ZH to "各区域测量结果", AppLanguage.VI to "Kết quả theo từng vùng"),
        "reveal_on_device" to mapOf(AppLanguage.KO to "모든 분석은 이 기기 안에서 진행됩니다", AppLanguage.EN to "All analysis runs on this device", AppLanguage.JA to "すべての分析はこの端末内で行われます", AppLanguage.ZH to "所有分析均在本设备上进行", AppLanguage.VI to "Mọi phân tích đều chạy trên thiết bị này"),

        // ---- Heatmap / recommendations / result ----
        "heat_title" to mapOf(AppLanguage.KO to "피부 상태 지도", AppLanguage.EN to "Skin Map", AppLanguage.JA to "肌状態マップ", AppLanguage.ZH to "皮肤状态地图", AppLanguage.VI to "Bản đồ da"),
        "heat_redness" to mapOf(AppLanguage.KO to "붉은기", AppLanguage.EN to "Redness", AppLanguage.JA to "赤み", AppLanguage.ZH to "泛红", AppLanguage.VI to "Mẩn đỏ"),
        "heat_pigment" to mapOf(AppLanguage.KO to "색소", AppLanguage.EN to "Pigment", AppLanguage.JA to "色素", AppLanguage.ZH to "色素", AppLanguage.VI to "Sắc tố"),
        "heat_texture" to mapOf(AppLanguage.KO to "피부결", AppLanguage.EN to "Texture", AppLanguage.JA to "キメ", AppLanguage.ZH to "肤质", AppLanguage.VI to "Kết cấu"),
        "heat_low" to mapOf(AppLanguage.KO to "적음", AppLanguage.EN to "Low", AppLanguage.JA to "少", AppLanguage.ZH to "少", AppLanguage.VI to "Thấp"),
        "heat_high" to mapOf(AppLanguage.KO to "많음", AppLanguage.EN to "High", AppLanguage.JA to "多", AppLanguage.ZH to "多", AppLanguage.VI to "Cao"),
        "heat_note" to mapOf(
            AppLanguage.KO to "측정한 부위에만 표시됩니다 · 의료 진단이 아닌 참고용",
            AppLanguage.EN to "Shown only on measured areas · for reference, not a diagnosis",
            AppLanguage.JA to "測定した部位のみ表示 · 医療診断ではなく参考用",
            AppLanguage.ZH to "仅显示已测量区域 · 仅供参考，并非诊断",
            AppLanguage.VI to "Chỉ hiển thị vùng đã đo · để tham khảo, không phải chẩn đoán"
        ),
        // 결과 카드 공유
        "share_btn_open" to mapOf(AppLanguage.KO to "결과 카드 공유", AppLanguage.EN to "Share Result Card", AppLanguage.JA to "結果カードを共有", AppLanguage.ZH to "分享结果卡片", AppLanguage.VI to "Chia sẻ thẻ kết quả"),
        "share_card_title" to mapOf(AppLanguage.KO to "나의 피부 체크", AppLanguage.EN to "My Skin Check", AppLanguage.JA to "私の肌チェック", AppLanguage.ZH to "我的皮肤检测", AppLanguage.VI to "Kiểm tra da của tôi"),
        "share_score_label" to mapOf(AppLanguage.KO to "종합 점수", AppLanguage.EN to "Overall score", AppLanguage.JA to "総合スコア", AppLanguage.ZH to "综合得分", AppLanguage.VI to "Điểm tổng"),
        "share_card_footer" to mapOf(
            AppLanguage.KO to "이 기기 안에서 AI가 분석 · 의료 진단이 아닌 참고용",
            AppLanguage.EN to "Analyzed on-device by AI · for reference, not a diagnosis",
            AppLanguage.JA to "端末内でAIが分析 · 医療診断ではなく参考用",
            AppLanguage.ZH to "由AI在本设备分析 · 仅供参考，并非诊断",
            AppLanguage.VI to "AI phân tích trên thiết bị · để tham khảo, không phải chẩn đoán"
        ),
        "share_btn_share" to mapOf(AppLanguage.KO to "공유하기", AppLanguage.EN to "Share", AppLanguage.JA to "共有する", AppLanguage.ZH to "分享", AppLanguage.VI to "Chia sẻ"),
        "share_btn_save" to mapOf(AppLanguage.KO to "이미지 저장", AppLanguage.EN to "Save Image", AppLanguage.JA to "画像を保存", AppLanguage.ZH to "保存图片", AppLanguage.VI to "Lưu ảnh"),
        "share_saved" to mapOf(AppLanguage.KO to "사진첩에 저장했어요", AppLanguage.EN to "Saved to your gallery", AppLanguage.JA to "ギャラリーに保存しました", AppLanguage.ZH to "已保存到相册", AppLanguage.VI to "Đã lưu vào thư viện ảnh"),
        "share_save_failed" to mapOf(AppLanguage.KO to "저장하지 못했어요", AppLanguage.EN to "Could not save the image", AppLanguage.JA to "保存できませんでした", AppLanguage.ZH to "保存失败", AppLanguage.VI to "Không lưu được ảnh"),
        "share_close" to mapOf(AppLanguage.KO to "닫기", AppLanguage.EN to "Close", AppLanguage.JA to "閉じる", AppLanguage.ZH to "关闭", AppLanguage.VI to "Đóng"),
        "share_no_photo" to mapOf(AppLanguage.KO to "얼굴 사진은 카드에 포함되지 않아요", AppLanguage.EN to "Your face photo is not included", AppLanguage.JA to "顔写真はカードに含まれません", AppLanguage.ZH to "卡片不包含面部照片", AppLanguage.VI to "Ảnh khuôn mặt không có trong thẻ"),
        "result_visual_title" to mapOf(
            AppLanguage.KO to "AI 피부 정밀 분석 지도",
            AppLanguage.EN to "AI Skin Precision Map",
            AppLanguage.JA to "AI皮膚精密分析マップ",
            AppLanguage.ZH to "AI皮肤精密分析图",
            AppLanguage.VI to "Bản đồ phân tích da AI"
        ),
        "result_title" to mapOf(AppLanguage.KO to "피부진단 분석 결과", AppLanguage.EN to "Skin Diagnosis Results", AppLanguage.JA to "肌診断の分析結果", AppLanguage.ZH to "皮肤诊断分析结果", AppLanguage.VI to "Kết quả chẩn đoán da"),
        "result_care_title" to mapOf(AppLanguage.KO to "추천 케어 솔루션", AppLanguage.EN to "Recommended Care Solutions", AppLanguage.JA to "おすすめのケアソリューション", AppLanguage.ZH to "推荐护肤方案", AppLanguage.VI to "Giải pháp chăm sóc đề xuất"),
        "result_product_title" to mapOf(AppLanguage.KO to "로지큐어 고보습 앰플", AppLanguage.EN to "LogiCure Hydro Ampoule", AppLanguage.JA to "ロジキュア高保湿アンプル", AppLanguage.ZH to "LogiCure 高保湿安瓶", AppLanguage.VI to "LogiCure Hydro Ampoule"),
        "result_product_desc" to mapOf(AppLanguage.KO to "피부 장벽 리커버리 및 수분 공급 특화", AppLanguage.EN to "Specialized in skin barrier recovery & hydration", AppLanguage.JA to "肌バリアの回復および水分供給に特化", AppLanguage.ZH to "专注于皮肤屏障修复与深层补水", AppLanguage.VI to "Chuyên phục hồi hàng rào bảo vệ da & cấp ẩm"),
        "result_pdf_download" to mapOf(
            AppLanguage.KO to "PDF 리포트 다운로드",
            AppLanguage.EN to "Download PDF Report",
            AppLanguage.JA to "PDFレポートをダウンロード",
            AppLanguage.ZH to "下载PDF报告",
            AppLanguage.VI to "Tải báo cáo PDF"
        ),
        "result_chat_prompt" to mapOf(
            AppLanguage.KO to "💬  AI 스킨 멘토 피드백 받기",
            AppLanguage.EN to "💬 Consult AI with these results",
            AppLanguage.JA to "💬 この結果でAI相談する",
            AppLanguage.ZH to "💬 基于此结果进行AI咨询",
            AppLanguage.VI to "💬 Tư vấn AI với kết quả này"
        ),
        "result_summary" to mapOf(
            AppLanguage.KO to "전반적으로 피부 탄력은 양호하나, T존 부위의 수분 부족(건조함)이 관찰됩니다. 특히 자외선 촬영 결과 눈가 주변에 잠재적인 색소 침착 가능성이 보이므로 집중 관리가 필요합니다.",
            AppLanguage.EN to "Overall skin elasticity is good, but moisture deficiency (dryness) is observed in the T-zone. Potential pigmentation near the eyes is detected in the UV scan, so intensive care is recommended.",
            AppLanguage.JA to "全体的に肌の弾力は良好ですが、Tゾーンの水分不足(乾燥)が観察されます。特にUV撮影の結果、目元周りに潜在的な色素沈着の可能性が見られるため、集中ケアが必要です。",
            AppLanguage.ZH to "整体皮肤弹性良好，但T区水分不足（干燥）。紫外线扫描结果显示眼周存在潜在色素沉着，建议进行集中护理。",
            AppLanguage.VI to "Độ đàn hồi tổng thể của da tốt, nhưng vùng chữ T có dấu hiệu thiếu ẩm (khô). Ảnh chụp UV cho thấy khả năng tăng sắc tố quanh mắt, nên cần chăm sóc chuyên sâu."
        ),
        "metric_wrinkle" to mapOf(AppLanguage.KO to "주름 지수", AppLanguage.EN to "Wrinkles", AppLanguage.JA to "シワ指数", AppLanguage.ZH to "皱纹指数", AppLanguage.VI to "Nếp nhăn"),
        "metric_moisture" to mapOf(AppLanguage.KO to "수분 지표", AppLanguage.EN to "Moisture", AppLanguage.JA to "水分指標", AppLanguage.ZH to "水分指标", AppLanguage.VI to "Độ ẩm"),
        "status_good" to mapOf(AppLanguage.KO to "양호", AppLanguage.EN to "Good", AppLanguage.JA to "良好", AppLanguage.ZH to "良好", AppLanguage.VI to "Tốt"),
        "status_dry_warning" to mapOf(AppLanguage.KO to "건조 주의", AppLanguage.EN to "Dry Warning", AppLanguage.JA to "乾燥注意", AppLanguage.ZH to "干燥警告", AppLanguage.VI to "Cảnh báo khô"),
        "solution_moisture_title" to mapOf(AppLanguage.KO to "고보습 앰플", AppLanguage.EN to "Hydration Ampoule", AppLanguage.JA to "高保湿アンプル", AppLanguage.ZH to "高保湿安瓶", AppLanguage.VI to "Ampoule cấp ẩm"),
        "solution_moisture_desc" to mapOf(AppLanguage.KO to "히알루론산 성분이 포함된 고보습 앰플 사용 권장", AppLanguage.EN to "Recommended to use a hydration ampoule with Hyaluronic acid", AppLanguage.JA to "ヒアルロン酸成分配合の高保湿アンプルの使用を推奨", AppLanguage.ZH to "建议使用含有玻尿酸成分的高保湿安瓶", AppLanguage.VI to "Nên dùng ampoule cấp ẩm có chứa axit hyaluronic"),

        // ---- AI Chatbot ----
        "chat_loading_model" to mapOf(
            AppLanguage.KO to "온디바이스 AI 모델을 불러오는 중…",
            AppLanguage.EN to "Loading on-device AI model...",
            AppLanguage.JA to "オンデバイスAIモデルを読み込み中…",
            AppLanguage.ZH to "正在加载本地AI模型…",
            AppLanguage.VI to "Đang tải mô hình AI trên thiết bị..."
        ),
        "chat_load_failed" to mapOf(
            AppLanguage.KO to "모델을 불러오지 못했어요.",
            AppLanguage.EN to "Failed to load model.",
            AppLanguage.JA to "モデルを読み込めませんでした。",
            AppLanguage.ZH to "未能加载模型。",
            AppLanguage.VI to "Không tải được mô hình."
        ),
        "chat_clear_delete" to mapOf(
            AppLanguage.KO to "모델 삭제 후 다시 받기",
            AppLanguage.EN to "Delete Model & Redownload",
            AppLanguage.JA to "モデル削除後に再取得",
            AppLanguage.ZH to "删除模型并重新下载",
            AppLanguage.VI to "Xóa mô hình & tải lại"
        ),
        "chat_retry" to mapOf(AppLanguage.KO to "다시 시도", AppLanguage.EN to "Retry", AppLanguage.JA to "再試行", AppLanguage.ZH to "重试", AppLanguage.VI to "Thử lại"),
        "chat_placeholder" to mapOf(
            AppLanguage.KO to "피부 고민을 입력하세요…",
            AppLanguage.EN to "Type your skin concerns here...",
            AppLanguage.JA to "肌の悩みを入力してください…",
            AppLanguage.ZH to "请输入您的皮肤问题…",
            AppLanguage.VI to "Nhập vấn đề về da của bạn..."
        ),
        "chat_downloading" to mapOf(
            AppLanguage.KO to "AI 모델 다운로드 중…",
            AppLanguage.EN to "Downloading AI Model...",
            AppLanguage.JA to "AIモデルダウンロード中…",
            AppLanguage.ZH to "正在下载AI模型…",
            AppLanguage.VI to "Đang tải mô hình AI..."
        ),
        "chat_download_desc" to mapOf(
            AppLanguage.KO to "허깅페이스에서 온디바이스 모델을 받고 있어요.\n처음 한 번만 받으면 다음부터는 바로 대화할 수 있어요.",
            AppLanguage.EN to "Downloading on-device model from Hugging Face.\nOnly needed once, then conversation runs fully offline.",
            AppLanguage.JA to "Hugging Faceからオンデバイスモデルを取得しています。\n初回のみダウンロードが必要で、次回からはすぐに会話できます。",
            AppLanguage.ZH to "正在从Hugging Face下载本地模型。\n仅需在首次下载，之后即可直接开启对话。",
            AppLanguage.VI to "Đang tải mô hình trên thiết bị từ Hugging Face.\nChỉ cần tải một lần, sau đó trò chuyện hoàn toàn ngoại tuyến."
        ),
        "chat_title_download" to mapOf(AppLanguage.KO to "AI 모델 다운로드", AppLanguage.EN to "Download AI Model", AppLanguage.JA to "AIモデルダウンロード", AppLanguage.ZH to "下载AI模型", AppLanguage.VI to "Tải mô hình AI"),
        "chat_setup_desc" to mapOf(
            AppLanguage.KO to "기기 안에서 직접 동작하는 Gemma 4 모델을 한 번만 받아 둡니다.\n게이트 모델이라 허깅페이스 토큰이 필요해요. 받으면 바로 대화할 수 있어요.",
            AppLanguage.EN to "Download the Gemma 4 model to run completely on-device. Gated model, Hugging Face token required.",
            AppLanguage.JA to "端末内で直接動作するGemma 4モデルを1度だけ取得します。ゲート付きモデルのためHugging Faceのトークンが必要です。",
            AppLanguage.ZH to "下载可在设备端直接运行的Gemma 4模型（仅需一次）。该模型为受限访问模型，需要输入Hugging Face Token。",
            AppLanguage.VI to "Tải mô hình Gemma 4 để chạy hoàn toàn trên thiết bị. Đây là mô hình có kiểm soát, cần token Hugging Face."
        ),
        "chat_url_label" to mapOf(AppLanguage.KO to "모델 URL (.task / .litertlm)", AppLanguage.EN to "Model URL (.task / .litertlm)", AppLanguage.JA to "モデルURL (.task / .litertlm)", AppLanguage.ZH to "模型 URL (.task / .litertlm)", AppLanguage.VI to "URL mô hình (.task / .litertlm)"),
        "chat_token_label" to mapOf(AppLanguage.KO to "허깅페이스 토큰 (hf_…)", AppLanguage.EN to "Hugging Face Token (hf_...)", AppLanguage.JA to "Hugging Faceトークン (hf_…)", AppLanguage.ZH to "Hugging Face Token (hf_…)", AppLanguage.VI to "Token Hugging Face (hf_...)"),
        "chat_btn_download" to mapOf(
            AppLanguage.KO to "다운로드 & 설치",
            AppLanguage.EN to "Download & Install",
            AppLanguage.JA to "ダウンロード & インストール",
            AppLanguage.ZH to "下载并安装",
            AppLanguage.VI to "Tải về & cài đặt"
        ),
        "chat_adb_push_guide_v2" to mapOf(
            AppLanguage.KO to "※ 인터넷이 연결되었을 때 한 번 받아두면, 모든 파일 접근 권한을 통해 앱을 지웠다 다시 설치해도 다시 다운로드받을 필요가 없습니다.",
            AppLanguage.EN to "※ Download once while online. All files access ensures the model remains safe and doesn't need to be redownloaded if the app is reinstalled.",
            AppLanguage.JA to "※ オンライン時に一度ダウンロードしておけば、すべてのファイルへのアクセス権限によりアプリの再インストール時にもモデルが保持され、再ダウンロードが不要になります。",
            AppLanguage.ZH to "※ 在联网时下载一次即可。通过“所有文件访问权限”，即使重新安装应用，模型也会保留，无需再次下载。",
            AppLanguage.VI to "※ Chỉ cần tải một lần khi có mạng. Quyền truy cập mọi tệp giúp giữ mô hình, không phải tải lại khi cài lại ứng dụng."
        ),
        "chat_permission_title_v2" to mapOf(
            AppLanguage.KO to "앱 재설치 시 AI 모델 자동 유지 설정",
            AppLanguage.EN to "Persist AI Model Across Reinstalls",
            AppLanguage.JA to "再インストール時のAIモデル自動保持設定",
            AppLanguage.ZH to "重新安装时自动保留AI模型",
            AppLanguage.VI to "Giữ mô hình AI khi cài lại ứng dụng"
        ),
        "chat_permission_desc_v2" to mapOf(
            AppLanguage.KO to "앱을 재설치하더라도 수백 MB의 대용량 AI 모델을 다시 다운로드받지 않고 바로 불러오려면 모든 파일 접근 권한이 필요합니다.",
            AppLanguage.EN to "Grant all files access to prevent redownloading the heavy AI model every time you reinstall the app.",
            AppLanguage.JA to "アプリを再インストールしても大容量のAIモデルを再ダウンロードせずにすぐ読み込むには、すべてのファイルへのアクセス権限が必要です。",
            AppLanguage.ZH to "重新安装应用时无需再次下载数百MB的超大AI模型，即可立即加载，需要“所有文件访问权限”。",
            AppLanguage.VI to "Cấp quyền truy cập mọi tệp để không phải tải lại mô hình AI dung lượng lớn mỗi lần cài lại ứng dụng."
        ),
        "chat_adb_push_guide" to mapOf(
            AppLanguage.KO to "직접 넣기: PC에서 USB로 기기의 Download/skinscope_llm/ 폴더에 모델(.litertlm)을 복사해 넣은 후 ‘다시 시도’를 누르세요. (모든 파일 접근 권한 필요)",
            AppLanguage.EN to "Manual: Copy model (.litertlm) to 'Download/skinscope_llm/' folder via USB and tap retry. (Requires All Files Access)",
            AppLanguage.JA to "直接配置: PCからUSBで端末の Download/skinscope_llm/ フォルダにモデル(.litertlm)をコピーし「再試行」をタップします。（すべてのファイルへのアクセス権限が必要）",
            AppLanguage.ZH to "手动传输: 通过USB将模型（.litertlm）复制到设备的 Download/skinscope_llm/ 文件夹中，然后点击“重试”。（需要“所有文件访问权限”）",
            AppLanguage.VI to "Thủ công: Sao chép mô hình (.litertlm) vào thư mục ‘Download/skinscope_llm/’ qua USB rồi nhấn thử lại. (Cần quyền truy cập mọi tệp)"
        ),
        "chat_permission_title" to mapOf(AppLanguage.KO to "오프라인/persistency 모드 설정", AppLanguage.EN to "Configure Offline/Persistency Mode", AppLanguage.JA to "オフライン/継続性モード設定", AppLanguage.ZH to "配置离线/持久化模式", AppLanguage.VI to "Thiết lập chế độ ngoại tuyến/lưu giữ"),
        "chat_permission_desc" to mapOf(
            AppLanguage.KO to "앱을 재설치해도 AI 모델을 유지하고, 인터넷 연결 없이 USB 복사만으로 로컬 대화를 구동하려면 모든 파일 접근 권한이 필요합니다.",
            AppLanguage.EN to "Requires all files access to persist the model across reinstalls and allow offline USB transfer.",
            AppLanguage.JA to "アプリを再インストールしてもAIモデルを維持し、オフラインUSBコピーのみで会話を駆動するにはすべてのファイルへのアクセス権限が必要です。",
            AppLanguage.ZH to "在重新安装应用后保留AI模型，以及在无网环境下通过USB传输运行本地对话，需要“所有文件访问权限”。",
            AppLanguage.VI to "Cần quyền truy cập mọi tệp để giữ mô hình khi cài lại và cho phép chép qua USB khi không có mạng."
        ),
        "chat_permission_btn" to mapOf(
            AppLanguage.KO to "모든 파일 접근 권한 설정하러 가기",
            AppLanguage.EN to "Grant All Files Access",
            AppLanguage.JA to "すべてのファイルへのアクセス権限を設定する",
            AppLanguage.ZH to "去设置“所有文件访问权限”",
            AppLanguage.VI to "Cấp quyền truy cập mọi tệp"
        ),

        // ---- Home Screen ----
        "home_greeting" to mapOf(
            AppLanguage.KO to "좋은 하루예요 👋",
            AppLanguage.EN to "Have a good day 👋",
            AppLanguage.JA to "良い一日を 👋",
            AppLanguage.ZH to "祝您今天愉快 👋",
            AppLanguage.VI to "Chúc một ngày tốt lành 👋"
        ),
        "home_score_label" to mapOf(
            AppLanguage.KO to "내 피부 점수",
            AppLanguage.EN to "My skin score",
            AppLanguage.JA to "肌スコア",
            AppLanguage.ZH to "我的皮肤分数",
            AppLanguage.VI to "Điểm da của tôi"
        ),
        "home_score_empty" to mapOf(
            AppLanguage.KO to "AI 피부 체크로 첫 점수를 받아 보세요. 3분이면 끝나요.",
            AppLanguage.EN to "Get your first score with an AI skin check — it takes 3 minutes.",
            AppLanguage.JA to "AI肌チェックで最初のスコアを。3分で完了します。",
            AppLanguage.ZH to "用 AI 皮肤检测获取首个分数，只需 3 分钟。",
            AppLanguage.VI to "Nhận điểm đầu tiên với AI kiểm tra da — chỉ 3 phút."
        ),
        "home_score_has" to mapOf(
            AppLanguage.KO to "최근 분석 결과예요. 다시 체크해 변화를 확인해 보세요.",
            AppLanguage.EN to "From your latest analysis. Check again to track changes.",
            AppLanguage.JA to "最新の分析結果です。再チェックで変化を確認。",
            AppLanguage.ZH to "这是最近的分析结果，再次检测可查看变化。",
            AppLanguage.VI to "Kết quả phân tích gần nhất. Kiểm tra lại để theo dõi."
        ),
        "home_recent_title" to mapOf(
            AppLanguage.KO to "최근 피부 지표",
            AppLanguage.EN to "Latest skin indices",
            AppLanguage.JA to "最新の肌指標",
            AppLanguage.ZH to "最近的皮肤指标",
            AppLanguage.VI to "Chỉ số da gần nhất"
        ),
        "home_hero_cta" to mapOf(
            AppLanguage.KO to "AI 피부 체크",
            AppLanguage.EN to "AI skin check",
            AppLanguage.JA to "AI肌チェック",
            AppLanguage.ZH to "AI 皮肤检测",
            AppLanguage.VI to "AI kiểm tra da"
        ),
        "standby_tile_solo" to mapOf(
            AppLanguage.KO to "이 기기 한 대로 촬영",
            AppLanguage.EN to "Capture on this phone",
            AppLanguage.JA to "この端末だけで撮影",
            AppLanguage.ZH to "仅用本机拍摄",
            AppLanguage.VI to "Chụp bằng máy này"
        ),
        "standby_tile_result" to mapOf(
            AppLanguage.KO to "분석 결과 보기",
            AppLanguage.EN to "View the analysis",
            AppLanguage.JA to "分析結果を見る",
            AppLanguage.ZH to "查看分析结果",
            AppLanguage.VI to "Xem kết quả"
        ),
        "home_quick_title" to mapOf(
            AppLanguage.KO to "바로가기",
            AppLanguage.EN to "Quick start",
            AppLanguage.JA to "クイックスタート",
            AppLanguage.ZH to "快捷入口",
            AppLanguage.VI to "Truy cập nhanh"
        ),
        "home_tile_face" to mapOf(
            AppLanguage.KO to "얼굴 피부 체크",
            AppLanguage.EN to "Face skin check",
            AppLanguage.JA to "顔の肌チェック",
            AppLanguage.ZH to "面部皮肤检测",
            AppLanguage.VI to "Kiểm tra da mặt"
        ),
        "home_tile_face_sub" to mapOf(
            AppLanguage.KO to "7개 부위 · 6개 지표",
            AppLanguage.EN to "7 areas · 6 indices",
            AppLanguage.JA to "7部位・6指標",
            AppLanguage.ZH to "7 个部位 · 6 项指标",
            AppLanguage.VI to "7 vùng · 6 chỉ số"
        ),
        "home_tile_lesion" to mapOf(
            AppLanguage.KO to "피부 병변 스캔",
            AppLanguage.EN to "Lesion scan",
            AppLanguage.JA to "皮膚病変スキャン",
            AppLanguage.ZH to "皮肤病变扫描",
            AppLanguage.VI to "Quét tổn thương da"
        ),
        "home_tile_lesion_sub" to mapOf(
            AppLanguage.KO to "점·병변 위험도",
            AppLanguage.EN to "Mole & lesion risk",
            AppLanguage.JA to "ほくろ・病変リスク",
            AppLanguage.ZH to "痣与病变风险",
            AppLanguage.VI to "Nguy cơ nốt ruồi"
        ),
        "home_tile_chat_sub" to mapOf(
            AppLanguage.KO to "오프라인 AI 상담",
            AppLanguage.EN to "Offline AI chat",
            AppLanguage.JA to "オフラインAI相談",
            AppLanguage.ZH to "离线 AI 咨询",
            AppLanguage.VI to "Tư vấn AI ngoại tuyến"
        ),
        "home_tile_link" to mapOf(
            AppLanguage.KO to "두 기기 연결",
            AppLanguage.EN to "Link two phones",
            AppLanguage.JA to "2台を接続",
            AppLanguage.ZH to "连接两台设备",
            AppLanguage.VI to "Kết nối 2 máy"
        ),
        "home_tile_role" to mapOf(
            AppLanguage.KO to "역할 변경", AppLanguage.EN to "Change role",
            AppLanguage.JA to "役割を変更", AppLanguage.ZH to "更改角色", AppLanguage.VI to "Đổi vai trò"
        ),
        "home_tile_link_sub" to mapOf(
            AppLanguage.KO to "촬영폰 ↔ 콘솔",
            AppLanguage.EN to "Camera ↔ console",
            AppLanguage.JA to "撮影端末 ↔ コンソール",
            AppLanguage.ZH to "拍摄机 ↔ 控制台",
            AppLanguage.VI to "Máy chụp ↔ điều khiển"
        ),
        "home_chat_title" to mapOf(
            AppLanguage.KO to "AI 멘토 상담",
            AppLanguage.EN to "Chatbot Consultation",
            AppLanguage.JA to "チャットボット相談",
            AppLanguage.ZH to "聊天机器人咨询",
            AppLanguage.VI to "Tư vấn chatbot"
        ),
        "home_chat_cta" to mapOf(
            AppLanguage.KO to "상담하기",
            AppLanguage.EN to "Start chat",
            AppLanguage.JA to "相談する",
            AppLanguage.ZH to "开始咨询",
            AppLanguage.VI to "Trò chuyện"
        ),
        "home_chat_sub" to mapOf(
            AppLanguage.KO to "인터넷 없이 기기 안에서 바로 답변해요",
            AppLanguage.EN to "Answers right on the device, no internet needed",
            AppLanguage.JA to "インターネット不要、端末内ですぐ回答",
            AppLanguage.ZH to "无需联网，在设备上直接回答",
            AppLanguage.VI to "Trả lời ngay trên thiết bị, không cần internet"
        ),

        // ---- Settings (LLM model select) ----
        "settings_llm_title" to mapOf(
            AppLanguage.KO to "AI 상담 모델",
            AppLanguage.EN to "AI Consultation Model",
            AppLanguage.JA to "AI相談モデル",
            AppLanguage.ZH to "AI咨询模型",
            AppLanguage.VI to "Mô hình tư vấn AI"
        ),
        "settings_llm_sub" to mapOf(
            AppLanguage.KO to "인터넷 없이 기기 안에서 답변할 모델을 고르세요",
            AppLanguage.EN to "Pick the model that answers on-device, offline",
            AppLanguage.JA to "端末内でオフライン回答するモデルを選択",
            AppLanguage.ZH to "选择在设备上离线回答的模型",
            AppLanguage.VI to "Chọn mô hình trả lời ngoại tuyến trên thiết bị"
        ),
        "chat_model_e2b_desc" to mapOf(
            AppLanguage.KO to "기본 · 빠름 · 대부분의 기기",
            AppLanguage.EN to "Default · fast · most devices",
            AppLanguage.JA to "標準・高速・ほとんどの端末",
            AppLanguage.ZH to "默认 · 快速 · 适用大多数设备",
            AppLanguage.VI to "Mặc định · nhanh · hầu hết thiết bị"
        ),
        "chat_model_active" to mapOf(AppLanguage.KO to "사용 중", AppLanguage.EN to "In use", AppLanguage.JA to "使用中", AppLanguage.ZH to "使用中", AppLanguage.VI to "Đang dùng"),
        "chat_model_use" to mapOf(AppLanguage.KO to "사용하기", AppLanguage.EN to "Use", AppLanguage.JA to "使う", AppLanguage.ZH to "使用", AppLanguage.VI to "Dùng"),
        "chat_model_delete" to mapOf(AppLanguage.KO to "삭제", AppLanguage.EN to "Delete", AppLanguage.JA to "削除", AppLanguage.ZH to "删除", AppLanguage.VI to "Xóa"),
        "chat_model_download" to mapOf(AppLanguage.KO to "다운로드", AppLanguage.EN to "Download", AppLanguage.JA to "ダウンロード", AppLanguage.ZH to "下载", AppLanguage.VI to "Tải về"),
        "chat_model_ram_warn" to mapOf(
            AppLanguage.KO to "이 기기는 RAM이 부족해 느리거나 실행되지 않을 수 있어요",
            AppLanguage.EN to "This device may lack RAM — it may be slow or fail to load",
            AppLanguage.JA to "この端末はRAM不足で、遅いか起動できない場合があります",
            AppLanguage.ZH to "此设备内存可能不足，可能较慢或无法加载",
            AppLanguage.VI to "Thiết bị có thể thiếu RAM — có thể chậm hoặc không chạy được"
        ),
        "chat_model_device_ram" to mapOf(
            AppLanguage.KO to "이 기기 RAM",
            AppLanguage.EN to "Device RAM",
            AppLanguage.JA to "端末のRAM",
            AppLanguage.ZH to "设备内存",
            AppLanguage.VI to "RAM thiết bị"
        ),
        "chat_model_button" to mapOf(AppLanguage.KO to "모델", AppLanguage.EN to "Model", AppLanguage.JA to "モデル", AppLanguage.ZH to "模型", AppLanguage.VI to "Mô hình"),
        "chat_wifi_title" to mapOf(
            AppLanguage.KO to "와이파이 연결 권장",
            AppLanguage.EN to "Wi-Fi Recommended",
            AppLanguage.JA to "Wi-Fi接続を推奨",
            AppLanguage.ZH to "建议连接 Wi-Fi",
            AppLanguage.VI to "Nên dùng Wi-Fi"
        ),
        "chat_wifi_desc" to mapOf(
            AppLanguage.KO to "지금 모바일 데이터로 연결되어 있어요.\n{model} 모델은 {size}라 데이터 요금이 많이 나올 수 있어요. 와이파이에서 받는 것을 권장해요.\n그래도 지금 받을까요?",
            AppLanguage.EN to "You are on mobile data.\nThe {model} model is {size}, which may use a lot of data. Downloading over Wi-Fi is recommended.\nDownload anyway?",
            AppLanguage.JA to "現在モバイルデータ通信で接続されています。\n{model}モデルは{size}あり、通信量が多くかかる場合があります。Wi-Fiでのダウンロードを推奨します。\nそれでもダウンロードしますか？",
            AppLanguage.ZH to "当前正在使用移动数据。\n{model} 模型大小为 {size}，可能产生大量流量费用。建议在 Wi-Fi 下下载。\n仍要现在下载吗？",
            AppLanguage.VI to "Bạn đang dùng dữ liệu di động.\nMô hình {model} có dung lượng {size}, có thể tốn nhiều dữ liệu. Nên tải qua Wi-Fi.\nVẫn tải ngay?"
        ),
        "chat_wifi_continue" to mapOf(AppLanguage.KO to "그래도 받기", AppLanguage.EN to "Download anyway", AppLanguage.JA to "それでもダウンロード", AppLanguage.ZH to "仍然下载", AppLanguage.VI to "Vẫn tải"),
        "chat_wifi_cancel" to mapOf(AppLanguage.KO to "취소", AppLanguage.EN to "Cancel", AppLanguage.JA to "キャンセル", AppLanguage.ZH to "取消", AppLanguage.VI to "Hủy"),

        // ---- AI Health & Skin Mentor chat ----
        "chat_header_title" to mapOf(AppLanguage.KO to "AI 헬스·스킨 멘토", AppLanguage.EN to "AI Health & Skin Mentor", AppLanguage.JA to "AIヘルス＆スキンメンター", AppLanguage.ZH to "AI 健康与皮肤导师", AppLanguage.VI to "AI tư vấn sức khỏe & da"),
        "chat_header_offline" to mapOf(AppLanguage.KO to "인터넷 없이 이 기기에서 답변해요", AppLanguage.EN to "Answers on this device, no internet", AppLanguage.JA to "この端末内でオフライン回答", AppLanguage.ZH to "在本机离线回答", AppLanguage.VI to "Trả lời ngay trên máy, không cần mạng"),
        "chat_header_typing" to mapOf(AppLanguage.KO to "답변을 쓰고 있어요…", AppLanguage.EN to "Writing a reply…", AppLanguage.JA to "回答を作成中…", AppLanguage.ZH to "正在回复…", AppLanguage.VI to "Đang trả lời…"),
        "chat_new" to mapOf(AppLanguage.KO to "새 대화", AppLanguage.EN to "New chat", AppLanguage.JA to "新しい会話", AppLanguage.ZH to "新对话", AppLanguage.VI to "Cuộc trò chuyện mới"),
        "chat_header_kb" to mapOf(
            AppLanguage.KO to "의료 지식 팩을 참고해 기기 안에서 답변해요",
            AppLanguage.EN to "Answers on-device with the medical knowledge pack",
            AppLanguage.JA to "医療ナレッジパックを参照し端末内で回答",
            AppLanguage.ZH to "在本机参考医疗知识包回答",
            AppLanguage.VI to "Trả lời trên máy, có tham khảo gói kiến thức y khoa"
        ),
        "chat_sources" to mapOf(AppLanguage.KO to "참고한 자료", AppLanguage.EN to "Sources", AppLanguage.JA to "参考資料", AppLanguage.ZH to "参考资料", AppLanguage.VI to "Nguồn tham khảo"),
        "chat_intro_hello" to mapOf(AppLanguage.KO to "안녕하세요 👋", AppLanguage.EN to "Hello 👋", AppLanguage.JA to "こんにちは 👋", AppLanguage.ZH to "您好 👋", AppLanguage.VI to "Xin chào 👋"),
        "chat_intro_title" to mapOf(AppLanguage.KO to "무엇을 도와드릴까요?", AppLanguage.EN to "How can I help today?", AppLanguage.JA to "今日はどうしましたか？", AppLanguage.ZH to "今天想聊些什么？", AppLanguage.VI to "Hôm nay tôi giúp gì được?"),
        "chat_intro_hint" to mapOf(AppLanguage.KO to "고민을 고르거나 아래에 직접 물어보세요", AppLanguage.EN to "Pick a concern, or just ask below", AppLanguage.JA to "悩みを選ぶか、下に直接入力してください", AppLanguage.ZH to "选择一个困扰，或在下方直接提问", AppLanguage.VI to "Chọn vấn đề, hoặc hỏi trực tiếp bên dưới"),
        "chat_concern_dry" to mapOf(AppLanguage.KO to "건조함", AppLanguage.EN to "Dryness", AppLanguage.JA to "乾燥", AppLanguage.ZH to "干燥", AppLanguage.VI to "Khô da"),
        "chat_concern_acne" to mapOf(AppLanguage.KO to "여드름", AppLanguage.EN to "Acne", AppLanguage.JA to "ニキビ", AppLanguage.ZH to "痘痘", AppLanguage.VI to "Mụn"),
        "chat_concern_spot" to mapOf(AppLanguage.KO to "잡티·기미", AppLanguage.EN to "Spots", AppLanguage.JA to "シミ", AppLanguage.ZH to "色斑", AppLanguage.VI to "Đốm nám"),
        "chat_concern_wrinkle" to mapOf(AppLanguage.KO to "주름", AppLanguage.EN to "Wrinkles", AppLanguage.JA to "シワ", AppLanguage.ZH to "皱纹", AppLanguage.VI to "Nếp nhăn"),
        "chat_concern_redness" to mapOf(AppLanguage.KO to "붉은기", AppLanguage.EN to "Redness", AppLanguage.JA to "赤み", AppLanguage.ZH to "泛红", AppLanguage.VI to "Mẩn đỏ"),
        "chat_concern_sun" to mapOf(AppLanguage.KO to "자외선", AppLanguage.EN to "Sun care", AppLanguage.JA to "紫外線", AppLanguage.ZH to "防晒", AppLanguage.VI to "Chống nắng"),
        "chat_concern_health" to mapOf(AppLanguage.KO to "건강 상담", AppLanguage.EN to "Health", AppLanguage.JA to "健康相談", AppLanguage.ZH to "健康咨询", AppLanguage.VI to "Sức khỏe"),
        "chat_intro_type_own" to mapOf(AppLanguage.KO to "직접 질문할게요", AppLanguage.EN to "I'll type my own question", AppLanguage.JA to "自分で質問を入力する", AppLanguage.ZH to "我自己输入问题", AppLanguage.VI to "Tôi sẽ tự nhập câu hỏi"),
        "chat_intro_continue" to mapOf(AppLanguage.KO to "상담 시작", AppLanguage.EN to "Continue", AppLanguage.JA to "相談を始める", AppLanguage.ZH to "开始咨询", AppLanguage.VI to "Bắt đầu tư vấn"),
        "settings_kb_title" to mapOf(AppLanguage.KO to "의료 지식 팩", AppLanguage.EN to "Medical Knowledge Pack", AppLanguage.JA to "医療ナレッジパック", AppLanguage.ZH to "医疗知识包", AppLanguage.VI to "Gói kiến thức y khoa"),
        "settings_kb_desc" to mapOf(
            AppLanguage.KO to "질병·증상·피부 관리 자료 약 2만 5천 건을 기기에 저장해 두고, 질문과 관련된 내용을 찾아 답변에 참고해요. 받은 뒤에는 인터넷 없이 동작해요.",
            AppLanguage.EN to "Stores about 25,000 passages on diseases, symptoms and skin care on the device, and looks up the ones related to each question. Works offline once downloaded.",
            AppLanguage.JA to "病気・症状・スキンケアの資料約2万5千件を端末に保存し、質問に関連する内容を探して回答に活用します。ダウンロード後はオフラインで動作します。",
            AppLanguage.ZH to "在设备上保存约 2.5 万条疾病、症状和护肤资料，并查找与问题相关的内容作为回答参考。下载后可离线使用。",
            AppLanguage.VI to "Lưu khoảng 25.000 tài liệu về bệnh, triệu chứng và chăm sóc da trên máy, tìm nội dung liên quan để tham khảo khi trả lời. Hoạt động ngoại tuyến sau khi tải."
        ),
        "settings_kb_installed" to mapOf(
            AppLanguage.KO to "설치됨 — 챗봇이 답변할 때 참고해요",
            AppLanguage.EN to "Installed — the chatbot uses it when answering",
            AppLanguage.JA to "インストール済み — チャットボットが回答時に参照します",
            AppLanguage.ZH to "已安装 — 聊天机器人回答时会参考",
            AppLanguage.VI to "Đã cài — chatbot sẽ tham khảo khi trả lời"
        ),
        "settings_kb_attribution" to mapOf(
            AppLanguage.KO to "출처: MedQuAD (미국 국립보건원 NIH·NLM 자료, CC BY 4.0), SKIN CHECK 피부 관리 노트. 검색 모델: EmbeddingGemma (Gemma 이용 약관 적용). 참고용 정보이며 의사의 진단을 대신하지 않습니다.",
            AppLanguage.EN to "Source: MedQuAD (NIH/NLM material, CC BY 4.0) and SKIN CHECK skin care notes. Search model: EmbeddingGemma (Gemma Terms of Use apply). For reference only; not a substitute for a doctor's diagnosis.",
            AppLanguage.JA to "出典: MedQuAD（米国立衛生研究所 NIH・NLM、CC BY 4.0）、SKIN CHECK スキンケアノート。検索モデル: EmbeddingGemma（Gemma 利用規約が適用）。参考情報であり、医師の診断に代わるものではありません。",
            AppLanguage.ZH to "来源：MedQuAD（美国国立卫生研究院 NIH/NLM，CC BY 4.0）、SKIN CHECK 护肤笔记。检索模型：EmbeddingGemma（适用 Gemma 使用条款）。仅供参考，不能替代医生诊断。",
            AppLanguage.VI to "Nguồn: MedQuAD (tài liệu NIH/NLM, CC BY 4.0) và ghi chú chăm sóc da SKIN CHECK. Mô hình tìm kiếm: EmbeddingGemma (áp dụng Điều khoản Gemma). Chỉ để tham khảo, không thay thế chẩn đoán của bác sĩ."
        ),
        "settings_title" to mapOf(AppLanguage.KO to "설정", AppLanguage.EN to "Settings", AppLanguage.JA to "設定", AppLanguage.ZH to "设置", AppLanguage.VI to "Cài đặt"),
        "settings_subtitle" to mapOf(AppLanguage.KO to "앱 설치 및 사용 가이드를 확인할 수 있습니다.", AppLanguage.EN to "Install the app and view the usage guide.", AppLanguage.JA to "アプリのインストールと使い方ガイドを確認できます。", AppLanguage.ZH to "可查看应用安装和使用指南。", AppLanguage.VI to "Cài đặt ứng dụng và xem hướng dẫn sử dụng."),
        "settings_install_title" to mapOf(AppLanguage.KO to "앱 설치 페이지", AppLanguage.EN to "App Install Page", AppLanguage.JA to "アプリインストールページ", AppLanguage.ZH to "应用安装页面", AppLanguage.VI to "Trang cài đặt ứng dụng"),
        "settings_install_sub" to mapOf(AppLanguage.KO to "최신 버전 설치·업데이트 페이지 열기", AppLanguage.EN to "Open the latest install / update page", AppLanguage.JA to "最新バージョンのインストール・更新ページを開く", AppLanguage.ZH to "打开最新版本安装/更新页面", AppLanguage.VI to "Mở trang cài đặt / cập nhật mới nhất"),
        "settings_guide_title" to mapOf(AppLanguage.KO to "기기 사용 가이드", AppLanguage.EN to "Device Usage Guide", AppLanguage.JA to "デバイス使用ガイド", AppLanguage.ZH to "设备使用指南", AppLanguage.VI to "Hướng dẫn sử dụng"),
        "settings_guide_sub" to mapOf(AppLanguage.KO to "앱 사용법을 순서대로 안내합니다", AppLanguage.EN to "Step-by-step guide to using the app", AppLanguage.JA to "アプリの使い方を順番に案内します", AppLanguage.ZH to "按步骤介绍应用的使用方法", AppLanguage.VI to "Hướng dẫn từng bước cách dùng ứng dụng"),

        // ---- Guide Screen ----
        "guide_title" to mapOf(AppLanguage.KO to "기기 사용 가이드", AppLanguage.EN to "Device Usage Guide", AppLanguage.JA to "デバイス使用ガイド", AppLanguage.ZH to "设备使用指南", AppLanguage.VI to "Hướng dẫn sử dụng"),
        "guide_subtitle" to mapOf(AppLanguage.KO to "아래 순서대로 따라 하면 진단을 완료할 수 있습니다.", AppLanguage.EN to "Follow the steps below to complete a diagnosis.", AppLanguage.JA to "以下の順番に従えば診断を完了できます。", AppLanguage.ZH to "按以下步骤操作即可完成诊断。", AppLanguage.VI to "Làm theo các bước dưới đây để hoàn tất chẩn đoán."),
        "guide_step1_title" to mapOf(AppLanguage.KO to "사전 준비: Wi-Fi·인터넷 연결", AppLanguage.EN to "Prerequisite: Wi-Fi & Internet", AppLanguage.JA to "事前準備: Wi-Fi・インターネット接続", AppLanguage.ZH to "准备工作：Wi-Fi 与网络连接", AppLanguage.VI to "Chuẩn bị: Wi-Fi & Internet"),
        "guide_step1_desc" to mapOf(
            AppLanguage.KO to "사용 전에 두 기기를 같은 Wi-Fi 공유기에 연결합니다. 두 기기가 같은 네트워크에 있어야 서로 연동되고, AI 모델·업데이트 확인에도 인터넷이 필요합니다.",
            AppLanguage.EN to "Before use, connect both devices to the same Wi-Fi router. They must be on the same network to pair, and internet is also needed for the AI model and update checks.",
            AppLanguage.JA to "使用前に2台を同じWi-Fiルーターに接続します。同じネットワーク上にある必要があり、AIモデルや更新確認にもインターネットが必要です。",
            AppLanguage.ZH to "使用前将两台设备连接到同一 Wi-Fi 路由器。两台需在同一网络才能联动，AI 模型与更新检查也需要网络。",
            AppLanguage.VI to "Trước khi dùng, hãy kết nối cả hai thiết bị vào cùng một bộ phát Wi-Fi. Hai máy phải cùng mạng để ghép nối, và cũng cần internet để tải mô hình AI và kiểm tra cập nhật."
        ),
        "guide_step2_title" to mapOf(AppLanguage.KO to "언어·역할 선택 (카메라 / 메인 컨트롤)", AppLanguage.EN to "Language & Role (Camera / Main Control)", AppLanguage.JA to "言語・役割の選択（カメラ / メインコントロール）", AppLanguage.ZH to "语言和角色（相机 / 主控）", AppLanguage.VI to "Ngôn ngữ & vai trò (Camera / Điều khiển chính)"),
        "guide_step2_desc" to mapOf(
            AppLanguage.KO to "각 기기에서 역할을 정합니다. ① 카메라(촬영·분석) 기기: 광원장비로 직접 촬영, ② 조작·전달(메인 컨트롤) 기기: 촬영을 지시하고 결과를 받습니다. 한 대만 쓸 때는 '촬영·분석'을 선택하세요.",
            AppLanguage.EN to "Set a role on each device. ① Camera (Capture & Analysis): shoots with the light device; ② Console (Main Control): triggers the capture and receives the results. For single-device use, select 'Capture & Analysis'.",
            AppLanguage.JA to "各デバイスで役割を決めます。①カメラ（撮影・分析）機器: 光源機器で撮影、②操作・伝達（メインコントロール）機器: 撮影を指示し結果を受け取る。1台のみの場合は「撮影・分析」を選択してください。",
            AppLanguage.ZH to "在每台设备上设置角色。①相机（拍摄·分析）设备：用光源设备拍摄；②操作·传输（主控）设备：发出拍摄指令并接收结果。仅用一台时请选择“拍摄·分析”。",
            AppLanguage.VI to "Chọn vai trò trên mỗi thiết bị. ① Camera (chụp & phân tích): chụp cùng thiết bị đèn; ② Điều khiển chính: ra lệnh chụp và nhận kết quả. Nếu chỉ dùng một máy, hãy chọn ‘Chỉ dùng trên điện thoại này’."
        ),
        "guide_step3_title" to mapOf(AppLanguage.KO to "광원(촬영) 장비 연동", AppLanguage.EN to "Connect Light (Capture) Device", AppLanguage.JA to "光源（撮影）機器の連携", AppLanguage.ZH to "连接光源（拍摄）设备", AppLanguage.VI to "Kết nối thiết bị đèn (chụp)"),
        "guide_step3_desc" to mapOf(
            AppLanguage.KO to "카메라(촬영·분석) 기기에서 '멀티 광원 디바이스 연동'을 눌러 광원장비(Regula)에 먼저 연결합니다. 정밀 진단·원격 촬영은 이 장비가 연결돼 있어야 동작합니다.",
            AppLanguage.EN to "On the camera (Capture & Analysis) device, tap 'Connect Multi-Light Device' to pair with the light device (Regula) first. Precision diagnosis and remote capture require it to be connected.",
            AppLanguage.JA to "カメラ（撮影・分析）機器で「マルチ光源デバイス連携」をタップし、まず光源機器(Regula)に接続します。精密診断・遠隔撮影はこの機器が接続されている必要があります。",
            AppLanguage.ZH to "在相机（拍摄·分析）设备上点击“多光源设备连接”，先连接光源设备（Regula）。精密诊断和远程拍摄都需要它已连接。",
            AppLanguage.VI to "Trên thiết bị camera (chụp & phân tích), nhấn ‘Kết nối thiết bị đa nguồn sáng’ để ghép với thiết bị đèn (Regula) trước. Chẩn đoán chi tiết và chụp từ xa cần thiết bị này được kết nối."
        ),
        "guide_step4_title" to mapOf(AppLanguage.KO to "기기 연동 (카메라 ↔ 메인 컨트롤)", AppLanguage.EN to "Pair Devices (Camera ↔ Main Control)", AppLanguage.JA to "機器連携（カメラ ↔ メインコントロール）", AppLanguage.ZH to "设备联动（相机 ↔ 主控）", AppLanguage.VI to "Ghép nối thiết bị (Camera ↔ Điều khiển chính)"),
        "guide_step4_desc" to mapOf(
            AppLanguage.KO to "광원장비 연동 후, 카메라 기기와 메인 컨트롤(조작·전달) 기기를 연결합니다. 연동 방식(Wi-Fi LAN: 같은 공유기 / Wi-Fi Direct: 공유기 없이 직결)을 고르면 같은 네트워크에서 서로를 자동으로 찾습니다. 양쪽에 '연결됨'이 표시되면 사용 준비가 완료됩니다. 한 대만 쓸 때는 건너뜁니다.",
            AppLanguage.EN to "After the light device is paired, connect the camera device and the main-control (console) device. Pick a method (Wi-Fi LAN: same router / Wi-Fi Direct: direct without a router) and they find each other automatically on the same network. When both show 'Connected', you're ready to use. Skip this for single-device use.",
            AppLanguage.JA to "光源機器の連携後、カメラ機器とメインコントロール（操作・伝達）機器を接続します。方式（Wi-Fi LAN: 同じルーター / Wi-Fi Direct: ルーターなしで直結）を選ぶと同じネットワークで自動的に相手を探します。両方に「接続済み」と表示されれば使用準備完了です。1台のみの場合はスキップします。",
            AppLanguage.ZH to "光源设备连接后，将相机设备与主控（操作·传输）设备连接。选择方式（Wi-Fi LAN：同一路由器 / Wi-Fi Direct：无需路由器直连）后会在同一网络自动找到对方。两端都显示“已连接”即可开始使用。仅用一台时跳过此步。",
            AppLanguage.VI to "Sau khi ghép thiết bị đèn, hãy kết nối thiết bị camera với thiết bị điều khiển chính. Chọn phương thức (Wi-Fi LAN: cùng bộ phát / Wi-Fi Direct: kết nối trực tiếp không cần bộ phát) và hai máy sẽ tự tìm thấy nhau. Khi cả hai hiện ‘Đã kết nối’ là có thể sử dụng. Bỏ qua bước này nếu chỉ dùng một máy."
        ),
        "guide_step5_title" to mapOf(AppLanguage.KO to "피부 촬영", AppLanguage.EN to "Capture Skin", AppLanguage.JA to "肌の撮影", AppLanguage.ZH to "皮肤拍摄", AppLanguage.VI to "Chụp ảnh da"),
        "guide_step5_desc" to mapOf(
            AppLanguage.KO to "메인 컨트롤 기기에서 원격 촬영을 시작하면 카메라 기기가 촬영합니다. 한 대로 쓸 때는 '단독 피부 촬영'을 눌러 얼굴 가이드에 맞춰 직접 촬영합니다.",
            AppLanguage.EN to "From the main-control device, start remote capture and the camera device shoots. For single-device use, tap 'Standalone Skin Capture' and shoot following the face guide.",
            AppLanguage.JA to "メインコントロール機器で遠隔撮影を開始するとカメラ機器が撮影します。1台で使う場合は「単独肌撮影」をタップし、顔ガイドに合わせて撮影します。",
            AppLanguage.ZH to "在主控设备上启动远程拍摄，相机设备即进行拍摄。仅用一台时点击“单独皮肤拍摄”，按照面部引导拍摄。",
            AppLanguage.VI to "Từ thiết bị điều khiển chính, bắt đầu chụp từ xa và thiết bị camera sẽ chụp. Nếu chỉ dùng một máy, nhấn ‘Bắt đầu kiểm tra da’ và chụp theo khung hướng dẫn khuôn mặt."
        ),
        "guide_step6_title" to mapOf(AppLanguage.KO to "분석 진행", AppLanguage.EN to "Run Analysis", AppLanguage.JA to "分析の実行", AppLanguage.ZH to "进行分析", AppLanguage.VI to "Tiến hành phân tích"),
        "guide_step6_desc" to mapOf(
            AppLanguage.KO to "촬영한 이미지를 확인하고 '분석하기'를 누르면 온디바이스 AI가 피부 상태를 분석합니다.",
            AppLanguage.EN to "Review the captured image and tap 'Analyze' — the on-device AI analyzes your skin condition.",
            AppLanguage.JA to "撮影した画像を確認し「分析する」をタップすると、オンデバイスAIが肌の状態を分析します。",
            AppLanguage.ZH to "确认拍摄的图像并点击“分析”，设备端AI将分析皮肤状态。",
            AppLanguage.VI to "Xem lại ảnh đã chụp và nhấn ‘Phân tích’ — AI trên thiết bị sẽ phân tích tình trạng da của bạn."
        ),
        "guide_step7_title" to mapOf(AppLanguage.KO to "진단 결과 확인", AppLanguage.EN to "View Results", AppLanguage.JA to "診断結果の確認", AppLanguage.ZH to "查看诊断结果", AppLanguage.VI to "Xem kết quả"),
        "guide_step7_desc" to mapOf(
            AppLanguage.KO to "주름·수분 등 지표와 진단 결과를 확인하고, 필요하면 PDF 리포트를 저장할 수 있습니다.",
            AppLanguage.EN to "Check metrics like wrinkles and moisture along with the diagnosis, and save a PDF report if needed.",
            AppLanguage.JA to "シワ・水分などの指標と診断結果を確認し、必要に応じてPDFレポートを保存できます。",
            AppLanguage.ZH to "查看皱纹、水分等指标及诊断结果，必要时可保存PDF报告。",
            AppLanguage.VI to "Xem các chỉ số như nếp nhăn, độ ẩm cùng kết quả chẩn đoán, và lưu báo cáo PDF nếu cần."
        ),
        "guide_step8_title" to mapOf(AppLanguage.KO to "피부암 정밀 진단", AppLanguage.EN to "Skin Cancer Screening", AppLanguage.JA to "皮膚がん精密診断", AppLanguage.ZH to "皮肤癌精密诊断", AppLanguage.VI to "Sàng lọc ung thư da"),
        "guide_step8_desc" to mapOf(
            AppLanguage.KO to "'피부암 정밀 진단'에서 병변 사진을 올려 정밀 분류를 진행합니다. 피부가 아닌 사진은 안내에 따라 다시 올려 주세요.",
            AppLanguage.EN to "In 'Skin Cancer Screening', upload a lesion photo for detailed classification. If the photo isn't skin, re-upload as guided.",
            AppLanguage.JA to "「皮膚がん精密診断」で病変の写真をアップロードして精密分類を行います。肌以外の写真は案内に従って再アップロードしてください。",
            AppLanguage.ZH to "在“皮肤癌精密诊断”中上传病变照片进行精密分类。若照片不是皮肤，请按提示重新上传。",
            AppLanguage.VI to "Trong ‘Sàng lọc ung thư da’, tải lên ảnh tổn thương để phân loại chi tiết. Nếu ảnh không phải là da, hãy tải lại theo hướng dẫn."
        ),
        "guide_step9_title" to mapOf(AppLanguage.KO to "AI 상담", AppLanguage.EN to "AI Consultation", AppLanguage.JA to "AI相談", AppLanguage.ZH to "AI咨询", AppLanguage.VI to "Tư vấn AI"),
        "guide_step9_desc" to mapOf(
            AppLanguage.KO to "진단 결과를 바탕으로 피부 고민을 챗봇과 상담할 수 있습니다. 검사 데이터가 자동으로 반영되어 맞춤 상담을 받습니다.",
            AppLanguage.EN to "Consult the chatbot about your skin concerns based on the diagnosis. Your analysis data is applied automatically for personalized advice.",
            AppLanguage.JA to "診断結果をもとに、肌の悩みをチャットボットに相談できます。検査データが自動的に反映され、個人に合わせた相談を受けられます。",
            AppLanguage.ZH to "可基于诊断结果向聊天机器人咨询皮肤问题。检查数据会自动应用，提供个性化咨询。",
            AppLanguage.VI to "Trò chuyện với chatbot về vấn đề da dựa trên kết quả chẩn đoán. Dữ liệu phân tích được tự động áp dụng để tư vấn riêng cho bạn."
        )
    )

    /** 키가 없으면 키 자체를, 해당 언어 번역이 없으면 영어 문구를 돌려줍니다. */
    fun get(key: String, lang: AppLanguage): String {
        // An unknown key returns the key itself instead of throwing, so a missing entry shows its
        // raw id on screen; for example, get("no_such_key", AppLanguage.JA) yields "no_such_key".
        val langMap = strings[key] ?: return key
        // Lookup order is the requested language, then EN, then the key. For example, an entry
        // holding only KO and EN that is asked for VI returns the EN text, and an entry holding
        // only KO that is asked for VI returns the key string.
        return langMap[lang] ?: langMap[AppLanguage.EN] ?: key
    }

}
