/*
 * Lists the pages that can be shown over the main screen.
 */
package xin.coren.yipharm

/** 覆盖在主界面上显示的页面。 */
internal enum class OverlayPage {
    NONE,
    LOGIN,
    CREDIT,
    STUDY_YEAR,
    ONBOARDING,
    QUIZ,
    FEEDBACK
}
