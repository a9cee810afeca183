/*
 * Shows the student login page: it watches the app's stored settings, fills the form from them
 * once, and lists saved accounts that can be switched to or deleted. The login button, the account
 * rows and the forgot-password dialog each launch a suspend call in a scope tied to this
 * composition. Those calls receive the MutableState holders rather than their values, so they see
 * edits made after launch and can set loading, dialog or field state themselves. isLoading is the
 * shared flag that disables repeat taps on login, account switching and deletion until it is
 * reset.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import xin.coren.yipharm.R
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.ui.components.IosBadge
import xin.coren.yipharm.ui.components.IosGroupedCard
import xin.coren.yipharm.ui.components.IosNavigationBar
import xin.coren.yipharm.ui.components.IosPrimaryButton
import xin.coren.yipharm.ui.components.IosRowItem
import xin.coren.yipharm.ui.components.IosSwitch
import xin.coren.yipharm.ui.components.IosTextFieldRow
import xin.coren.yipharm.ui.theme.LocalIosColors

/**
 * Trims the input; if it has at least 10 characters it keeps the first 4 and last 4 with exactly
 * eight asterisks between, so an 18-character ID becomes 16 characters with 10 hidden. Shorter
 * input comes back trimmed but unmasked.
 */
private fun maskIdCard(id: String): String {
    val s = id.trim()
    return if (s.length >= 10) s.take(4) + "********" + s.takeLast(4) else s
}

/**
 * Callbacks leave navigation and messages to the caller; onLoginSuccess fires only from the login
 * or switch calls launched below.
 */
@Composable
fun LoginScreen(
    app: YiPharmApp,
    onBack: () -> Unit,
    onLoginSuccess: () -> Unit,
    onOpenWebUrl: (String) -> Unit,
    onShowMessage: (String) -> Unit
) {
    val colors = LocalIosColors.current
    // Coroutines launched here are cancelled when the screen leaves composition, so a login in
    // flight stops if the user navigates away.
    val scope = rememberCoroutineScope()
    // Starts as null until the preferences flow first emits. Until then the saved-accounts card
    // stays hidden.
    val settingsState = app.preferences.settingsFlow.collectAsState(initial = null)
    // Each value is kept both as a holder and as a delegated var: the var is for reading and
    // writing in the UI, the holder is what gets passed to the suspend calls.
    val idCardState = remember { mutableStateOf("") }
    var idCard by idCardState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val rememberPwdState = remember { mutableStateOf(true) }
    var rememberPwd by rememberPwdState
    // Only this flag has no holder, because nothing outside the password field needs it.
    var passwordVisible by remember { mutableStateOf(false) }
    val isLoadingState = remember { mutableStateOf(false) }
    var isLoading by isLoadingState
    val showDialogState = remember { mutableStateOf(false) }
    var showDialog by showDialogState
    // Reading the value here makes the screen recompose on every settings emission.
    val settings = settingsState.value
    // Reruns whenever settings changes. ID and password are filled only while the field is empty,
    // so typed input is never overwritten, but rememberPwd is replaced on every emission, which
    // undoes a manual toggle.
    LaunchedEffect(settings) {
        settings?.let {
            if (idCard.isEmpty() && it.idCard.isNotEmpty()) idCard = it.idCard
            if (password.isEmpty() && it.password.isNotEmpty()) password = it.password
            rememberPwd = it.rememberPassword
        }
    }
    Column(modifier = Modifier.fillMaxSize().background(colors.background)) {
        IosNavigationBar(title = "学员登录", onBack = onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(12.dp))
            Image(
                painter = painterResource(R.drawable.ic_app_logo),
                contentDescription = "易药师",
                modifier = Modifier.size(76.dp).clip(RoundedCornerShape(18.dp))
            )
            Spacer(Modifier.height(12.dp))
            Text("易药师 · 四川版", color = colors.label, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("登录 sclpa.mtnet.com.cn 统一学员账号", color = colors.secondaryLabel, fontSize = 13.sp)
            Spacer(Modifier.height(22.dp))
            // 已保存账号（点击一键切换）
            if (settings?.savedAccounts?.isNotEmpty() == true) {
                IosGroupedCard(header = "已保存账号（点击一键切换）") {
                    settings.savedAccounts.forEachIndexed { index, account ->
                        val isCurrent = account.idCard == settings.idCard && settings.userName.isNotBlank()
                        // With a blank user name the title falls back to the masked ID, so the
                        // title and subtitle then show the same text.
                        IosRowItem(
                            title = account.userName.ifBlank { maskIdCard(account.idCard) },
                            subtitle = maskIdCard(account.idCard),
                            icon = Icons.Rounded.Person,
                            iconTint = if (isCurrent) colors.green else colors.primary,
                            showDivider = index < settings.savedAccounts.lastIndex,
                            trailing = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    if (isCurrent) IosBadge("当前", colors.green)
                                    // Deletion stays possible for the current account too, and is
                                    // blocked only while a login or switch is running.
                                    IconButton(
                                        onClick = {
                                            scope.launch {
                                                removeSavedAccountAndNotify(app, account, onShowMessage)
                                            }
                                        },
                                        enabled = !isLoading
                                    ) {
                                        Icon(
                                            Icons.Rounded.DeleteOutline,
                                            "删除账号",
                                            Modifier.size(18.dp),
                                            colors.secondaryLabel
                                        )
                                    }
                                }
                            },
                            onClick = if (!isCurrent && !isLoading) {
                                {
                                    // The flag is set before launching so the next recomposition
                                    // disables every row and button at once. The holder is passed
                                    // on so the switch call can clear it.
                                    isLoading = true
                                    scope.launch {
                                        switchAccountAndNotify(app, account, onShowMessage, onLoginSuccess, isLoadingState)
                                    }
                                }
                            } else null
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
            }

            // 登录表单
            IosGroupedCard(header = "账号信息") {
                // No length or format check is made here; any non-blank text is accepted by the
                // login button.
                IosTextFieldRow(
                    label = "身份证号", value = idCard, onValueChange = { idCard = it },
                    placeholder = "请输入 18 位身份证号", singleLine = true
                )
                // Masked unless the eye button has flipped passwordVisible; the icon shows the
                // action the tap will take.
                IosTextFieldRow(
                    label = "登录密码",
                    value = password,
                    onValueChange = { password = it },
                    placeholder = "请输入登录密码",
                    singleLine = true,
                    visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    trailing = {
                        IconButton(
                            onClick = { passwordVisible = !passwordVisible },
                            modifier = Modifier.size(28.dp)
                        ) {
                            Icon(
                                imageVector = if (passwordVisible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                                contentDescription = "显示密码",
                                modifier = Modifier.size(18.dp),
                                tint = colors.secondaryLabel
                            )
                        }
                    }
                )
                // Only changes local state; the choice reaches storage only through performLogin,
                // which receives rememberPwdState.
                IosRowItem(
                    title = "加密记住密码",
                    trailing = { IosSwitch(checked = rememberPwd, onCheckedChange = { rememberPwd = it }) }
                )
            }
            Spacer(Modifier.height(20.dp))
            // Validation rejects empty or whitespace-only fields but does not trim them, so
            // leading or trailing spaces reach performLogin unchanged.
            IosPrimaryButton(
                text = if (isLoading) "正在登录..." else "立即登录",
                onClick = {
                    if (idCard.isNotBlank() && password.isNotBlank()) {
                        // Same pattern as switching: the button disables itself immediately, and
                        // performLogin gets isLoadingState to reset it.
                        isLoading = true
                        scope.launch {
                            performLogin(
                                app, onShowMessage, onLoginSuccess, idCardState, settingsState,
                                passwordState, isLoadingState, rememberPwdState,
                            )
                        }
                    } else onShowMessage("请输入身份证号和密码")
                },
                enabled = !isLoading
            )
            // The spinner follows the same shared flag, so it also shows while an account switch
            // is running.
            if (isLoading) {
                Spacer(Modifier.height(12.dp))
                CircularProgressIndicator(Modifier.size(24.dp))
            }
            Spacer(Modifier.height(18.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Forgot password opens the local dialog; the other two links hand fixed site URLs
                // to the caller.
                Text("忘记密码？", color = colors.primary, fontSize = 14.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = { showDialog = true }).padding(8.dp))
                Text("新学员注册", color = colors.primary, fontSize = 14.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onOpenWebUrl("https://sclpa.mtnet.com.cn/RegisterView") }.padding(8.dp))
                Text("改用网页登录", color = colors.secondaryLabel, fontSize = 14.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onOpenWebUrl("https://sclpa.mtnet.com.cn/login") }.padding(8.dp))
            }
        }
    }

    // These holders are remembered inside the if, so they are dropped when the dialog closes and
    // start fresh on the next open.
    if (showDialog) {
        val nameState = remember { mutableStateOf("") }
        var name by nameState
        // 预填登录表单中的身份证号
        val cardState = remember { mutableStateOf(idCard) }
        var dialogIdCard by cardState
        val phoneState = remember { mutableStateOf("") }
        var phone by phoneState
        // Dismiss and cancel close the dialog directly. Confirm does not; it passes
        // showDialogState so requestPasswordReset is the only path by which this button can hide
        // it.
        AlertDialog(onDismissRequest = { showDialog = false }, confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    requestPasswordReset(app, nameState, cardState, phoneState, onShowMessage, showDialogState)
                }
            }) { Text("确定") }
        }, dismissButton = { TextButton(onClick = { showDialog = false }) { Text("取消") } }, title = { Text("忘记密码") }, text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("姓名") }, singleLine = true)
                OutlinedTextField(value = dialogIdCard, onValueChange = { dialogIdCard = it }, label = { Text("身份证号") }, singleLine = true)
                OutlinedTextField(value = phone, onValueChange = { phone = it }, label = { Text("手机号") }, singleLine = true)
            }
        })
    }
}
