package app.util2

import app.qr.ConfigFileTarget
import app.qr.ConfigTextTarget
import app.qr.ConfigUrlTarget
import app.qr.QrImportException
import app.qr.RemoteRepoTarget
import com.calreza.chute.R
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** What a scanned code asks for. */
class QrCodesTest {
    private val link = "ss://" + Base64.getUrlEncoder().withoutPadding().encodeToString("aes-256-gcm:pw".toByteArray()) + "@127.0.0.1:8388#n"

    private fun refusal(code: String): Int =
        try {
            parseQrCode(code)
            error("accepted: $code")
        } catch (e: QrImportException) {
            e.messageResId!!
        }

    @Test
    fun appLinksNameWhatToImport() {
        assertEquals(link, (parseQrCode("CHUTE://install-config?url=" + link) as ConfigFileTarget).content)
        assertEquals("http://127.0.0.1:8080", (parseQrCode("chute://remote?url=http://127.0.0.1:8080") as RemoteRepoTarget).url)
        assertEquals(R.string.qr_error_remote_url_invalid, refusal("chute://remote?url=ftp://h"))
        assertEquals(R.string.qr_error_config_url_invalid, refusal("chute://import"))
    }

    @Test
    fun plainCodes() {
        assertEquals(link, (parseQrCode(" $link ") as ConfigFileTarget).content)
        assertEquals("https://h.example/sub", (parseQrCode("clash://install-config?url=https%3A%2F%2Fh.example%2Fsub") as ConfigUrlTarget).url)
        assertTrue(parseQrCode("#!comment\n[Rule]\nFINAL,DIRECT") is ConfigTextTarget)
        // One link among other lines is enough for the whole text.
        assertTrue(parseQrCode("my nodes\n$link") is ConfigTextTarget)
        assertEquals(R.string.qr_error_unsupported, refusal("hello"))
        assertEquals(R.string.qr_error_empty, refusal("   "))
    }
}
