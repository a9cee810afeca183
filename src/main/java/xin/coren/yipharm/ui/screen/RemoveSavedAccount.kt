package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.data.SavedAccount

/** Removes one saved login account from preferences. */
suspend fun removeSavedAccountAndNotify(
    app: YiPharmApp,
    acc: SavedAccount,
    onShowMessage: (String) -> Unit,
) {
    // Accounts are removed by idCard alone, and the message always follows.
    app.preferences.removeSavedAccount(acc.idCard)
    onShowMessage("已移除保存的账号")
}
