/*
 * Shows the onboarding overlay when onboarding is not complete, then checks for an update. Only a
 * non-null result reaches setUpdateInfo, so a failed check or no new version leaves the update
 * info untouched.
 */
package xin.coren.yipharm

import xin.coren.yipharm.network.AppUpdateInfo
import xin.coren.yipharm.network.AppUpdater

/** 启动时：未完成引导则显示引导页；检查更新，有新版本则交给 setUpdateInfo。 */
internal suspend fun startupUpdateCheck(
    app: YiPharmApp,
    setOverlayPage: (OverlayPage) -> Unit,
    setUpdateInfo: (AppUpdateInfo?) -> Unit
) {
    val settings = app.preferences.current()
    if (!settings.onboardingCompleted) {
        setOverlayPage(OverlayPage.ONBOARDING)
    }
    AppUpdater.checkUpdate(3).onSuccess { info ->
        if (info != null) {
            setUpdateInfo(info)
        }
    }
}
