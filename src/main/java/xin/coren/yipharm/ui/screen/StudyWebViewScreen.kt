package xin.coren.yipharm.ui.screen

import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBackIos
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.ui.theme.LocalIosColors

/** The study tab: the engine's WebView full size under a bar with its summary, back and reload. */
@Composable
fun StudyWebViewScreen(
    app: YiPharmApp,
    onError: (String) -> Unit,
) {
    val colors = LocalIosColors.current
    val state by app.studyEngine.state.collectAsState()

    // Nothing loaded yet: open the selected year's learn URL. A page asked for just before the tab
    // opened (e.g. the credit print page) is already the WebView's url and stays.
    LaunchedEffect(Unit) {
        if (app.studyEngine.getOrCreateWebView().url.isNullOrBlank()) {
            openLearnUrl(app, app.preferences.current().selectedYear) { app.studyEngine.loadUrl(it) }
        }
    }
    // The WebView leaves this screen's host for the parking host when the tab is left.
    DisposableEffect(Unit) { StudyWebViewDisposable(app) }

    Column(modifier = Modifier.fillMaxSize().background(colors.background)) {
        Row(
            modifier = Modifier.fillMaxWidth().background(colors.tabBar).statusBarsPadding(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { app.studyEngine.goBack() }) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBackIos, contentDescription = "后退", tint = colors.primary)
            }
            Text(
                state.summary,
                color = colors.label,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = { app.studyEngine.reload() }) {
                Icon(Icons.Rounded.Refresh, contentDescription = "刷新", tint = colors.primary)
            }
        }
        AndroidView(
            factory = { context -> FrameLayout(context).also { app.studyEngine.attachToStudyScreen(it) } },
            modifier = Modifier.fillMaxWidth().weight(1f),
        )
    }
}
