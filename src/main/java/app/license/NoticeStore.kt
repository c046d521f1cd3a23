package app.license

import android.content.SharedPreferences
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 라이선스 안내의 프로세스 전역 미해결 상태. 같은 값을 `pending_notice` 로
 * SharedPreferences 에도 영속화한다.
 */
object NoticeStore {

    val notice = MutableStateFlow<LicenseNotice?>(null)

    /** 미해결 안내. null = 없음. */
    val noticeFlow = notice.asStateFlow()

    /** [LicenseNotice] 안내를 미해결 상태로 기록하고 영속화한다. */
    fun recordNotice(prefs: SharedPreferences, notice: LicenseNotice, identity: String?) {
        if (identity != null) {
            // 같은 identity 에 대한 같은 안내는 한 번만 기록한다.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(identity.trim().toByteArray())
                .take(16)
                .joinToString("") { "%02x".format(it) }
            // There is one key per notice name, so the same identity can still be told a different
            // notice. A new identity overwrites the stored digest.
            val noticeKey = "told_" + notice.name
            if (prefs.getString(noticeKey, null) == digest) return
            prefs.edit().putString(noticeKey, digest).apply()
        }
        // With a null identity there is no deduplication, and the notice is always recorded.
        prefs.edit().putString("pending_notice", notice.name).apply()
        this.notice.value = notice
    }

    /**
     * 미해결 안내(메모리에 없으면 영속화된 값)가 NEEDS_UPGRADE 또는 NEEDS_REFRESH 이면
     * 메모리와 영속 상태 모두에서 지운다.
     */
    fun clearResolvedNotice(prefs: SharedPreferences) {
        // An in-memory notice takes priority. An unparseable stored name counts as none and stays
        // stored.
        val value = notice.value ?: prefs.getString("pending_notice", null)?.runCatching {
            LicenseNotice.valueOf(
                this,
            )
        }?.getOrNull()
        val n = value ?: return
        val cleared =
            n == LicenseNotice.NEEDS_UPGRADE || n == LicenseNotice.NEEDS_REFRESH
        // Other notices remain pending in memory and storage.
        if (!cleared) return
        prefs.edit().remove("pending_notice").apply()
        notice.value = null
    }
}
