package xin.coren.yipharm.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBackIos
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.coren.yipharm.ui.theme.LocalIosColors

/** 分组卡片：可选的分组标题（次要标签色）+ 圆角卡片内容。 */
@Composable
fun IosGroupedCard(
    modifier: Modifier = Modifier,
    header: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = LocalIosColors.current
    Column(modifier = Modifier.fillMaxWidth()) {
        if (header != null) {
            Text(header, color = colors.secondaryLabel, fontSize = 13.sp, modifier = Modifier.padding(start = 16.dp, bottom = 6.dp))
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(colors.card)
                .then(modifier),
            content = content,
        )
    }
}

/** 列表行：图标、标题、副标题、右侧文字 / 自定义内容 / 箭头，以及可选的分隔线。onClick 为 null 时不可点击。 */
@Composable
fun IosRowItem(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    iconTint: Color = LocalIosColors.current.primary,
    actionText: String? = null,
    chevron: Boolean = false,
    showDivider: Boolean = true,
    isDestructive: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    val colors = LocalIosColors.current
    Column(modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Box(
                    modifier = Modifier.size(30.dp).clip(RoundedCornerShape(8.dp)).background(iconTint.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(18.dp))
                }
                Spacer(Modifier.width(12.dp))
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = if (isDestructive) colors.red else colors.label, fontSize = 16.sp)
                if (!subtitle.isNullOrBlank()) {
                    Text(subtitle, color = colors.secondaryLabel, fontSize = 13.sp)
                }
            }
            if (actionText != null) {
                Text(actionText, color = colors.secondaryLabel, fontSize = 15.sp)
            }
            trailing?.invoke()
            if (chevron) {
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, tint = colors.secondaryLabel)
            }
        }
        if (showDivider) {
            HorizontalDivider(modifier = Modifier.padding(start = if (icon != null) 58.dp else 16.dp), thickness = 0.5.dp, color = colors.separator)
        }
    }
}

/** 小号胶囊标签，文字与浅底都取 tint。 */
@Composable
fun IosBadge(text: String, tint: Color) {
    Text(
        text = text,
        color = tint,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(tint.copy(alpha = 0.14f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/** 主按钮：整宽圆角填充按钮，禁用时半透明。 */
@Composable
fun IosPrimaryButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    tintColor: Color = LocalIosColors.current.primary,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) tintColor else tintColor.copy(alpha = 0.4f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun IosSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val colors = LocalIosColors.current
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedTrackColor = colors.green,
            checkedThumbColor = Color.White,
            uncheckedTrackColor = colors.tertiaryFill,
            uncheckedThumbColor = Color.White,
            uncheckedBorderColor = Color.Transparent,
        ),
    )
}

/** 顶部导航栏：onBack 为 null 时不显示返回按钮。 */
@Composable
fun IosNavigationBar(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsIosComponents.emptyNavigationBarActions,
) {
    val colors = LocalIosColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.tabBar)
            .statusBarsPadding()
            .height(48.dp),
    ) {
        if (onBack != null) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBackIos, contentDescription = "返回", tint = colors.primary)
            }
        }
        Text(title, color = colors.label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.align(Alignment.Center))
        Row(modifier = Modifier.align(Alignment.CenterEnd), verticalAlignment = Alignment.CenterVertically, content = actions)
    }
}

/** 输入行：左侧标签，右侧无边框输入框（空时显示占位文字）。 */
@Composable
fun IosTextFieldRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    singleLine: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    trailing: (@Composable () -> Unit)? = null,
) {
    val colors = LocalIosColors.current
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, color = colors.label, fontSize = 16.sp, modifier = Modifier.width(88.dp))
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = singleLine,
                visualTransformation = visualTransformation,
                keyboardOptions = keyboardOptions,
                textStyle = TextStyle(color = colors.label, fontSize = 16.sp),
                cursorBrush = SolidColor(colors.primary),
                modifier = Modifier.weight(1f),
                decorationBox = { inner ->
                    if (value.isEmpty()) Text(placeholder, color = colors.secondaryLabel, fontSize = 16.sp)
                    inner()
                },
            )
            trailing?.invoke()
        }
        HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = colors.separator)
    }
}

/** 分段选择器：填充底色上的选中段为卡片色。 */
@Composable
fun IosSegmentedControl(items: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    val colors = LocalIosColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(colors.tertiaryFill)
            .padding(2.dp),
    ) {
        items.forEachIndexed { index, item ->
            val selected = index == selectedIndex
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) colors.card else Color.Transparent)
                    .clickable { onSelect(index) }
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(item, color = colors.label, fontSize = 13.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
            }
        }
    }
}

/** 大标题页头：左侧大标题，右侧操作按钮。 */
@Composable
fun IosLargeTitleHeader(
    title: String,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsIosComponents.emptyLargeTitleHeaderActions,
) {
    val colors = LocalIosColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(start = 16.dp, end = 8.dp, top = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = colors.label, fontSize = 30.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        actions()
    }
}

/** 底部 Dock：每个标签一个图标与文字，选中为主色；showRedDot 时图标右上角画红点。 */
@Composable
internal fun IosBottomDock(tabs: List<DockTabItem>, currentTab: String, onTabSelected: (String) -> Unit) {
    val colors = LocalIosColors.current
    Column(modifier = Modifier.fillMaxWidth().background(colors.tabBar)) {
        HorizontalDivider(thickness = 0.5.dp, color = colors.separator)
        Row(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceAround,
        ) {
            tabs.forEach { tab ->
                val tint = if (tab.route == currentTab) colors.primary else colors.secondaryLabel
                Column(
                    modifier = Modifier.weight(1f).clickable { onTabSelected(tab.route) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box {
                        Icon(tab.icon, contentDescription = null, tint = tint, modifier = Modifier.size(26.dp))
                        if (tab.showRedDot) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(colors.red)
                                    .semantics { contentDescription = "红点" },
                            )
                        }
                    }
                    Text(tab.label, color = tint, fontSize = 10.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
