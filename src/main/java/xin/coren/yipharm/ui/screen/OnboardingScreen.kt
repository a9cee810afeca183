package xin.coren.yipharm.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.ui.components.IosGroupedCard
import xin.coren.yipharm.ui.components.IosPrimaryButton
import xin.coren.yipharm.ui.components.IosRowItem
import xin.coren.yipharm.ui.theme.LocalIosColors

/** One icon row of the onboarding cards. */
@Composable
internal fun OnboardingFeatureRow(icon: ImageVector, title: String, subtitle: String, showDivider: Boolean = false) {
    IosRowItem(title = title, subtitle = subtitle, icon = icon, showDivider = showDivider)
}

@Composable
fun OnboardingScreen(
    app: YiPharmApp,
    onNeedLogin: () -> Unit,
    onBack: () -> Unit,
    onError: (String) -> Unit,
) {
    val colors = LocalIosColors.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    var step by remember { mutableIntStateOf(0) }
    var userName by remember { mutableStateOf("") }

    // Login is another page, so the login state is read again whenever this screen resumes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                scope.launch { userName = app.preferences.current().userName }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        OnboardingObserverDisposable(lifecycleOwner, observer)
    }

    Column(modifier = Modifier.fillMaxSize().background(colors.background).statusBarsPadding()) {
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                listOf("欢迎使用易药师", "使用说明", "登录学员账号")[step],
                color = colors.label,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
            )
            when (step) {
                0 -> IosGroupedCard(header = "核心功能") { OnboardingFeaturesCardOne() }
                1 -> IosGroupedCard(header = "如何使用") { OnboardingFeaturesCardTwo() }
                else -> if (userName.isNotBlank()) {
                    IosGroupedCard {
                        IosRowItem(title = userName, subtitle = "已登录，可以开始使用", icon = Icons.Rounded.Person, iconTint = colors.green, showDivider = false)
                    }
                } else {
                    Text("登录后即可同步学习年度并开始托管学习，也可以稍后在首页登录。", color = colors.secondaryLabel, fontSize = 14.sp)
                    IosPrimaryButton(text = "去登录", onClick = onNeedLogin)
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            if (step > 0) {
                OutlinedButton(onClick = { step-- }, modifier = Modifier.weight(1f)) { PreviousStepLabel() }
            }
            Button(
                onClick = { if (step < 2) step++ else scope.launch { finishOnboarding(app, onBack) } },
                modifier = Modifier.weight(1f),
            ) {
                Text(if (step < 2) "下一步" else "开始使用")
            }
        }
    }
}
