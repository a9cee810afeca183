@file:JvmName("StudyEngineHolderKt")

package xin.coren.yipharm.service

fun singleTaskToPhase(key: String): String = when (key) {
    "public-video" -> "public-video"
    "public-article" -> "public-article"
    "public-exam" -> "public-exam"
    "specialized" -> "specialized-video"
    "specialized-exam" -> "specialized-exam"
    else -> ""
}

fun singleTaskLabel(key: String): String = when (key) {
    "public-video" -> "公需课视频"
    "public-article" -> "公需课文章"
    "public-exam" -> "公需课考试"
    "specialized" -> "专业课视频"
    "specialized-exam" -> "专业课考试"
    else -> "专项任务"
}
