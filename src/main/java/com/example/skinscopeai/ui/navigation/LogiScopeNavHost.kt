/*
 * Builds the app's navigation graph and connects every screen to two view models:
 * LogiScopeViewModel for capture, analysis, linking and updates, and one ChatViewModel shared by
 * all destinations. Both view models' UI states are collected once here and read by every
 * destination, so a state change recomposes whichever screen is showing. The splash screen always
 * opens first, then hands over to a route chosen once from the stored language, onboarding and
 * role settings. Effects outside the graph push the latest diagnosis and language into the chat
 * model and check for updates on each resume. Several destinations watch state flags in effects
 * and move on by themselves when a remote session starts, analysis runs or a result arrives.
 */
package com.example.skinscopeai.ui.navigation

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.example.skinscopeai.analysis.FaceRegions
import com.example.skinscopeai.chat.ChatViewModel
import com.example.skinscopeai.core.DeviceRole
import com.example.skinscopeai.regula.RegulaLightCaptureActivity
import com.example.skinscopeai.regula.RegulaLightController
import com.example.skinscopeai.ui.LogiScopeViewModel
import com.example.skinscopeai.ui.components.UpdateDialog
import com.example.skinscopeai.ui.screens.AnalysisRevealScreen
import com.example.skinscopeai.ui.screens.CaptureScreen
import com.example.skinscopeai.ui.screens.CaptureStandbyScreen
import com.example.skinscopeai.ui.screens.ChatScreen
import com.example.skinscopeai.ui.screens.DeveloperCenterScreen
import com.example.skinscopeai.ui.screens.DeveloperTopic
import com.example.skinscopeai.ui.screens.DeveloperTopicScreen
import com.example.skinscopeai.ui.screens.HomeScreen
import com.example.skinscopeai.ui.screens.ImageViewScreen
import com.example.skinscopeai.ui.screens.LanguageSelectScreen
import com.example.skinscopeai.ui.screens.OnboardingScreen
import com.example.skinscopeai.ui.screens.RemoteCaptureScreen
import com.example.skinscopeai.ui.screens.RemotePreviewScreen
import com.example.skinscopeai.ui.screens.ResultScreen
import com.example.skinscopeai.ui.screens.RoleSelectScreen
import com.example.skinscopeai.ui.screens.SettingsScreen
import com.example.skinscopeai.ui.screens.SkinCancerScanScreen
import com.example.skinscopeai.ui.screens.SplashScreen
import com.example.skinscopeai.ui.screens.UsageGuideScreen
import com.example.skinscopeai.ui.screens.WebViewScreen

/**
 * Page that the webInstall destination opens in WebViewScreen.
 */
private const val INSTALL_PAGE_URL = "https://install.example/android/"

/**
 * The caller supplies the controller and the main view model, so the graph reads and changes their
 * state but does not create them.
 */
@Composable
fun LogiScopeNavHost(
    navController: NavHostController,
    viewModel: LogiScopeViewModel,
    modifier: Modifier = Modifier
) {
    // Used to start the light capture activity and passed to view model calls that need a Context
    // for photo URIs and PDF output.
    val context = LocalContext.current
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // is not gathered while the app is in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Created here, outside any destination, so it is scoped to the host's ViewModelStoreOwner and
    // the same instance serves chat, result, settings and skin cancer screens.
    val chatViewModel: ChatViewModel = viewModel()
    val chatState by chatViewModel.uiState.collectAsStateWithLifecycle()
    val onboardingCompleted by viewModel.roleStore.onboardingCompleted.collectAsStateWithLifecycle()
    // Collected so Home recomposes when the role changes; startRoute reads the flow's current
    // value instead.
    val role by viewModel.roleStore.role.collectAsStateWithLifecycle()

    // Starts from the controller's state at first composition and afterwards changes only when the
    // light activity returns; remember does not keep it across configuration changes.
    var lightConnected by remember { mutableStateOf(RegulaLightController.isReady()) }
    // Any result other than RESULT_OK sets the flag to false, even if the light was ready before
    // the activity was opened.
    val lightLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        lightConnected = result.resultCode == Activity.RESULT_OK && RegulaLightController.isReady()
    }

    // Route the splash screen hands over to.
    val startRoute = remember {
        // remember has no keys, so these checks run once with the values present at that moment.
        // The order sets priority: language configured, onboarding done and role CAPTURE gives
        // "standby", while the same settings with any other role give "home".
        when {
            !viewModel.languageStore.isConfigured -> "languageSelect"
            !viewModel.roleStore.onboardingCompleted.value -> "onboarding"
            viewModel.roleStore.role.value == DeviceRole.CAPTURE -> "standby"
            else -> "home"
        }
    }

    // Runs on first composition and again each time the result changes, including when it is
    // cleared to null, so the chat model always has the current diagnosis.
    LaunchedEffect(state.result) {
        chatViewModel.applyDiagnosis(state.result)
    }

    // Reruns whenever the UI language changes, so chat replies follow the app language.
    LaunchedEffect(state.language) {
        chatViewModel.applyLanguage(state.language)
    }

    // The block runs on every ON_RESUME, so the update check repeats each time the app comes back
    // to the foreground; the empty onPauseOrDispose is the cleanup the API requires.
    LifecycleResumeEffect(Unit) {
        viewModel.checkForAppUpdate()
        onPauseOrDispose { }
    }

    // Shown for as long as updateInfo is non-null; dismissing goes through the view model, and the
    // dialog leaves once that state is cleared.
    state.updateInfo?.let { updateInfo ->
        UpdateDialog(
            updateInfo = updateInfo,
            isDownloading = state.isDownloadingUpdate,
            updateProgress = state.updateProgress,
            errorText = state.updateErrorText,
            onInstall = viewModel::downloadAndInstallUpdate,
            onDismiss = viewModel::dismissUpdateDialog
        )
    }

    // The start destination is fixed to splash; the first real screen comes from startRoute when
    // the splash finishes.
    NavHost(
        navController = navController,
        startDestination = "splash",
        modifier = modifier
    ) {
        // ── Onboarding flow ──────────────────────────────────────────────────

        composable("splash") {
            // Removing splash inclusively means pressing back on the first real screen leaves the
            // graph instead of returning to the splash.
            SplashScreen(
                onFinished = {
                    navController.navigate(startRoute) {
                        popUpTo("splash") { inclusive = true }
                    }
                }
            )
        }

        composable("languageSelect") {
            // The language is saved before navigating, and confirming always leads to onboarding,
            // also when this screen was opened from Home or standby.
            LanguageSelectScreen(
                onConfirm = { lang ->
                    viewModel.setLanguage(lang)
                    // After language, show onboarding.
                    navController.navigate("onboarding") {
                        popUpTo("languageSelect") { inclusive = true }
                    }
                }
            )
        }

        composable("onboarding") {
            // Completion is stored before leaving, so startRoute skips onboarding on later
            // launches; this screen always continues to home, whatever the role.
            OnboardingScreen(
                onFinish = {
                    viewModel.setOnboardingCompleted(true)
                    navController.navigate("home") {
                        popUpTo("onboarding") { inclusive = true }
                    }
                }
            )
        }

        composable("roleSelect") {
            // Role and link are set before navigating. Popping up to the graph id inclusively
            // clears the whole back stack, so choosing CAPTURE leaves "standby" as the only entry
            // and any other role leaves "home".
            RoleSelectScreen(
                currentLinkType = state.linkType,
                onRoleSelected = { selectedRole ->
                    viewModel.setRole(selectedRole)
                    viewModel.startLink()
                    val dest = if (selectedRole == DeviceRole.CAPTURE) "standby" else "home"
                    navController.navigate(dest) {
                        popUpTo(navController.graph.id) { inclusive = true }
                    }
                },
                onLinkTypeSelected = viewModel::setLinkType,
                onBack = { navController.popBackStack() },
            )
        }

        // ── Home ─────────────────────────────────────────────────────────────

        composable("home") {
            // Starting a remote session before navigating lets the preview screen find it already
            // running. Reset stops the link but keeps Home on the stack, so back from role
            // selection returns here.
            HomeScreen(
                isConsole = role == DeviceRole.CONSOLE,
                linkState = state.linkState,
                result = state.result,
                onRemoteSessionClick = {
                    viewModel.startRemoteSession()
                    navController.navigate("remotePreview")
                },
                onConnectLink = { viewModel.startLink() },
                onCaptureClick = { navController.navigate("capture") },
                onChatClick = { navController.navigate("chat") },
                onSkinCancerScanClick = { navController.navigate("skinCancer") },
                onResetClick = {
                    viewModel.stopLink()
                    navController.navigate("roleSelect")
                },
                onChangeLanguageClick = {
                    navController.navigate("languageSelect")
                },
                onSettingsClick = { navController.navigate("settings") },
            )
        }

        // ── Capture service standby ───────────────────────────────────────

        composable("standby") {
            // Keyed only on remoteSessionActive: result and isAnalyzing are read when the effect
            // starts but do not restart it by themselves. The priority is remote session, then a
            // finished result, then running analysis, and popUpTo without inclusive keeps standby
            // underneath so back returns here.
            LaunchedEffect(state.remoteSessionActive) {
                if (state.remoteSessionActive) {
                    navController.navigate("remoteCapture") {
                        popUpTo("standby") { inclusive = false }
                    }
                } else if (state.result != null) {
                    navController.navigate("result") {
                        popUpTo("standby") { inclusive = false }
                    }
                } else if (state.isAnalyzing) {
                    navController.navigate("loading") {
                        popUpTo("standby") { inclusive = false }
                    }
                }
            }
            // Progress shows analysis progress while analyzing and capture progress otherwise,
            // matching isBusy, which is true during either phase.
            CaptureStandbyScreen(
                linkState = state.linkState,
                statusText = state.linkStatusText,
                isBusy = state.isCapturing || state.isAnalyzing,
                progress = if (state.isAnalyzing) state.analysisProgress else state.captureProgress,
                resultReady = state.result != null,
                lastResult = state.result,
                lightConnected = lightConnected,
                onConnectConsole = { viewModel.startLink() },
                onConnectLight = {
                    lightLauncher.launch(Intent(context, RegulaLightCaptureActivity::class.java))
                },
                onLocalCapture = { navController.navigate("capture") },
                onSkinCancer = { navController.navigate("skinCancer") },
                onChat = { navController.navigate("chat") },
                onViewResult = { navController.navigate("result") },
                onChangeRole = {
                    viewModel.stopLink()
                    navController.navigate("roleSelect")
                },
                onLanguage = {
                    navController.navigate("languageSelect")
                },
                onSettings = { navController.navigate("settings") },
            )
        }

        // ── Capture ───────────────────────────────────────────────────────────

        composable("capture") {
            // The photo is handed to the view model before opening the image view, and capture
            // stays on the stack so back returns to the camera.
            CaptureScreen(
                isCapturing = state.isCapturing,
                captureProgress = state.captureProgress,
                onPhotoSaved = { uri ->
                    viewModel.acceptCapturedPhoto(context, uri)
                    navController.navigate("imageView")
                },
                onBack = { navController.popBackStack() },
            )
        }

        // ── Image view (before analysis) ─────────────────────────────────────

        composable("imageView") {
            // Analysis starts before navigating, so the loading screen opens with progress already
            // running.
            ImageViewScreen(
                images = state.capturedImages,
                selectedIndex = state.selectedImageIndex,
                detections = state.faceDetections,
                onSelect = viewModel::selectImage,
                onAnalyze = {
                    viewModel.analyze()
                    navController.navigate("loading")
                },
                onBack = { navController.popBackStack() },
            )
        }

        // ── Loading animation (during analysis) ──────────────────────────────

        composable("loading") {
            // Uses the first captured image and first face detection, and falls back to
            // FaceRegions.DEFAULT_FACE_BOX when the detection list is empty.
            AnalysisRevealScreen(
                image = state.capturedImages.firstOrNull(),
                faceBox = state.faceDetections.firstOrNull() ?: FaceRegions.DEFAULT_FACE_BOX,
                result = state.result,
                progress = state.analysisProgress,
                onDone = {
                    navController.navigate("result") {
                        // Loading is removed inclusively, so back from the result skips the
                        // animation and returns to the screen before it.
                        popUpTo("loading") { inclusive = true }
                    }
                },
            )
        }

        // ── Result ────────────────────────────────────────────────────────────

        composable("result") {
            // Navigation can't run during composition, so a missing result pops back from an
            // effect and this frame draws nothing. Only this entry is popped: after back from the
            // result (which clears it) the leaving entry is gone and the screen under it stays.
            val result = state.result ?: run {
                LaunchedEffect(Unit) {
                    navController.popBackStack("result", inclusive = true)
                }
                return@composable
            }

            // Back resets the view model before popping; report and PDF actions use the non-null
            // result captured in this composition.
            ResultScreen(
                result = result,
                images = state.capturedImages,
                reportModelStatus = chatState.status,
                isGeneratingReport = chatState.isGeneratingReport,
                professionalReport = chatState.professionalReport,
                reportErrorText = chatState.reportErrorText,
                onBack = {
                    viewModel.reset()
                    navController.popBackStack()
                },
                onChat = { navController.navigate("chat") },
                onPublishReport = { chatViewModel.generateProfessionalReport(result) },
                onDownloadPdf = { viewModel.downloadPdfReport(context, result) },
            )
        }

        // ── Remote preview ────────────────────────────────────────────────

        composable("remotePreview") {
            // Keyed on result, so when a remote capture's analysis finishes, the result replaces
            // the preview and back from the result lands on the screen below, normally Home.
            LaunchedEffect(state.result) {
                if (state.result != null) {
                    navController.navigate("result") {
                        popUpTo("remotePreview") { inclusive = true }
                    }
                }
            }
            // The analyze button maps to a remote shutter request, and isAnalyzing also covers
            // capturing so the screen stays busy through both phases.
            RemotePreviewScreen(
                previewFrame = state.remotePreview,
                linkStatusText = state.linkStatusText,
                isAnalyzing = state.isAnalyzing || state.isCapturing,
                onAnalyze = viewModel::remoteShutter,
                onEndSession = {
                    viewModel.endRemoteSession()
                    navController.popBackStack()
                },
            )
        }

        // ── Remote capture ────────────────────────────────────────────────

        composable("remoteCapture") {
            // When the session ends this pops, but the checks below still run in the same pass. A
            // non-null result then opens "result" and an active analysis opens "loading", each
            // popping back to standby and so removing this entry.
            LaunchedEffect(state.remoteSessionActive) {
                if (!state.remoteSessionActive) {
                    navController.popBackStack()
                }
                if (state.result != null) {
                    navController.navigate("result") {
                        popUpTo("standby") { inclusive = false }
                    }
                    return@LaunchedEffect
                }
                if (state.isAnalyzing) {
                    navController.navigate("loading") {
                        popUpTo("standby") { inclusive = false }
                    }
                }
            }
            // The capture side streams preview frames, clears the shutter request once acted on
            // and passes the captured photo URI to the view model.
            RemoteCaptureScreen(
                linkStatusText = state.linkStatusText,
                remoteShutterRequested = state.remoteShutterRequested,
                onFrameReady = viewModel::sendRemotePreviewFrame,
                onCaptureRequested = viewModel::consumeRemoteShutter,
                onRemoteCapture = { uri -> viewModel.onRemotePhotoCaptured(context, uri) },
                onEndSession = {
                    viewModel.stopRemoteStreaming()
                    navController.popBackStack()
                },
            )
        }

        // ── Skin cancer scan ──────────────────────────────────────────────

        composable("skinCancer") {
            // The diagnosis is handed to the chat model before navigating, so the chat opens with
            // it already applied.
            SkinCancerScanScreen(
                onBack = { navController.popBackStack() },
                onConsultChat = { diagnosis ->
                    chatViewModel.applySkinCancerDiagnosis(diagnosis)
                    navController.navigate("chat")
                },
            )
        }

        // ── Chat ──────────────────────────────────────────────────────────

        composable("chat") {
            // A blank authorization becomes null through takeIf, so the download is made without
            // one.
            ChatScreen(
                state = chatState,
                onLoadDefaultModel = chatViewModel::ensureLoaded,
                onBack = { navController.popBackStack() },
                onRetry = chatViewModel::retryLoad,
                onDownloadModel = { url, authorization ->
                    chatViewModel.downloadModel(url, authorization.takeIf { it.isNotBlank() })
                },
                onClearModel = chatViewModel::clearModel,
                onNewChat = chatViewModel::clearConversation,
                onOpenSettings = { navController.navigate("settings") },
                onSend = chatViewModel::sendMessage,
            )
        }

        // ── Settings ───────────────────────────────────────────────────────

        composable("settings") {
            // Model downloads from settings pass only the URL, unlike the chat screen, which can
            // add an authorization value.
            SettingsScreen(
                chatState = chatState,
                onBack = { navController.popBackStack() },
                onInstallPage = { navController.navigate("webInstall") },
                onUsageGuide = { navController.navigate("usageGuide") },
                onDeveloperCenter = { navController.navigate("developerCenter") },
                onRefreshModels = chatViewModel::refreshModels,
                onDownloadModel = { url -> chatViewModel.downloadModel(url) },
                onUseModel = chatViewModel::switchModel,
                onDeleteModel = chatViewModel::deleteModelFile,
                onDownloadKnowledge = chatViewModel::downloadKnowledge,
                onDeleteKnowledge = chatViewModel::deleteKnowledge,
            )
        }

        // Opens the constant install page inside the app instead of an external browser.
        composable("webInstall") {
            WebViewScreen(
                url = INSTALL_PAGE_URL,
                onBack = { navController.popBackStack() },
            )
        }

        composable("usageGuide") {
            UsageGuideScreen(onBack = { navController.popBackStack() })
        }

        composable("developerCenter") {
            // Topic navigation uses the topic's own route, which the loop below registers.
            DeveloperCenterScreen(
                onBack = { navController.popBackStack() },
                onTopic = { topic -> navController.navigate(topic.route) },
            )
        }

        // Registers one destination for each DeveloperTopic entry, so every route the developer
        // center can navigate to through topic.route has a matching screen.
        DeveloperTopic.entries.forEach { topic ->
            composable(topic.route) {
                DeveloperTopicScreen(
                    topic = topic,
                    onBack = { navController.popBackStack() },
                )
            }
        }
    }
}
