/*
 * Shows a page with a back header above an embedded Android WebView that displays the given URL.
 * The factory builds the WebView once, turning on JavaScript and DOM storage, setting the app
 * background and starting the first load. On later recompositions the update lambda reloads the
 * page only when the URL has changed.
 */
package com.example.skinscopeai.ui.screens

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import com.example.skinscopeai.ui.components.SubPageHeader
import com.example.skinscopeai.ui.theme.appBackground

@Composable
fun WebViewScreen(
    url: String,
    onBack: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        SubPageHeader(title = "SKIN CHECK", onBack = onBack)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom))
        ) {
            // Keyed on url, so recomposition with the same url reuses this lambda; AndroidView
            // calls the factory only once anyway.
            val webViewFactory = remember(url) {
                { context: Context ->
                    WebView(context).apply {
                        // With a WebViewClient set, tapped links load inside this view rather than
                        // going to another app.
                        webViewClient = WebViewClient()
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        setBackgroundColor(appBackground.toArgb())
                        loadUrl(url)
                    }
                }
            }

            // Reload only when the requested URL differs from the one currently shown
            val updateWebView: (WebView) -> Unit = remember(url) {
                { webView ->
                    if (webView.url != url) {
                        // Runs when the WebView's current page differs from the requested url,
                        // including after the user navigates away inside the page.
                        webView.loadUrl(url)
                    }
                }
            }

            // weight(1f) gives the WebView all the height left in the inner column.
            AndroidView(
                factory = webViewFactory,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                update = updateWebView
            )
        }
    }
}
