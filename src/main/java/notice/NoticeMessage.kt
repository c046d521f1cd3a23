package notice

import app.ui2.NoticeType

/**
 * A transient notice shown on a screen for [pauseSeconds] (infinite keeps it until replaced); [id]
 * tells two equal notices posted one after the other apart.
 */
data class NoticeMessage(
    val noticeType: NoticeType,
    val text: String,
    val pauseSeconds: Float,
    val id: String = System.nanoTime().toString(),
)
