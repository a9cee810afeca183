/*
 * Study platforms with an id, a display label and an availability flag; only the main platform is
 * available.
 */
package xin.coren.yipharm.data

enum class StudyPlatform(val id: String, val label: String, val available: Boolean) {
    MAIN_ZHIYEYAOSHI("main", "主平台 (zyys.ihehang.com)", true),
    // 当前不可用
    JHL_PLATFORM("jhl", "金航联 (sc.mtnet.com.cn)", false),
}
