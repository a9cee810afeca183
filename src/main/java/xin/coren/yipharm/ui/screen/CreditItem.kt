/*
 * Renders one credit record as a card in a lazy list, in one of two modes. In multi-select mode
 * the whole card is clickable and toggles the record's key in the shared selectedKeys set, and a
 * checkbox shows that state. Otherwise the summary row is followed by CreditRecordCardContent,
 * which is passed the scope, app, callbacks and detail state for that record. isMultiSelect and
 * selectedKeys are MutableState shared with the caller, so a change made here recomposes the whole
 * list.
 */
package xin.coren.yipharm.ui.screen

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.network.CreditCourseDetail
import xin.coren.yipharm.network.CreditRecord
import xin.coren.yipharm.ui.components.IosGroupedCard
import xin.coren.yipharm.ui.theme.IosColors

@Composable
fun LazyItemScope.CreditItem(
    index: Int,
    items: List<CreditRecord>,
    haptic: HapticFeedback,
    selectedKeys: MutableState<Set<String>>,
    isMultiSelect: MutableState<Boolean>,
    iosColors: IosColors,
    scope: CoroutineScope,
    app: YiPharmApp,
    isPublic: Boolean,
    onShowMessage: (String) -> Unit,
    isStudying: Boolean,
    onOpenWebUrl: (String) -> Unit,
    context: Context,
    detailTitle: MutableState<String?>,
    detailList: MutableState<List<CreditCourseDetail>?>
) {
    // index must be valid for items, otherwise this lookup throws.
    val r = items[index]
    val key = selectionKey(r)
    // The selection is read from the state's value, so this item recomposes whenever the selection
    // set changes.
    val isSelected = selectedKeys.value.contains(key)

    // The click lambda is remembered with haptic, isSelected and key as keys. It is rebuilt
    // whenever the selection flips, so it always toggles from the current state. Outside
    // multi-select the card has no click handler.
    IosGroupedCard(modifier = if (isMultiSelect.value) Modifier.clickable(
        onClick = remember(
            haptic,
            isSelected,
            key
        ) {
            CreditToggleSelection(haptic, isSelected, key, selectedKeys)
        }
    ) else Modifier) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // onCheckedChange is null, so the checkbox only shows the state, and taps are
                // handled by the card's clickable.
                if (isMultiSelect.value) { Checkbox(checked = isSelected, onCheckedChange = null, colors = CheckboxDefaults.colors(checkedColor = iosColors.primary), modifier = Modifier.scale(0.95f).padding(start = 2.dp, end = 6.dp)) }
                Column(modifier = Modifier.weight(1f).padding(end = 4.dp)) { Text(r.year, color = iosColors.label, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium); Spacer(modifier = Modifier.height(4.dp)); Text(r.platform, color = iosColors.secondaryLabel, style = MaterialTheme.typography.bodyMedium) }
                Text("${r.credit} 分", color = iosColors.primary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            }
            if (!isMultiSelect.value) {
                Spacer(modifier = Modifier.height(10.dp))
                // The value returned for this record is invoked with this Column's scope as its
                // receiver. It is skipped entirely while in multi-select mode.
                CreditRecordCardContent(
                    isSelected,
                    iosColors,
                    isMultiSelect,
                    r,
                    scope,
                    app,
                    isPublic,
                    onShowMessage,
                    isStudying,
                    onOpenWebUrl,
                    context,
                    detailTitle,
                    detailList
                )(this)
            }
        }
    }
}
