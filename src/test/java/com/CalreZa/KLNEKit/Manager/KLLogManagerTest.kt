package com.CalreZa.KLNEKit.Manager

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class KLLogManagerTest {
    @After
    fun restore() {
        KLLogManager.setLogLevel(KLLogLevel.Warning)
        KLLogManager.setLogSection(KLLogSection.All)
    }

    private fun recentTexts() = KLLogManager.recentLogEntries().map { it["text"].toString() }

    @Test
    fun levelAndSectionDecideWhatIsLogged() {
        KLLogManager.setLogLevel(KLLogLevel.Notify)
        KLLogManager.setLogSection(KLLogSection.DNS)
        assertTrue(KLLogManager.shouldLog(KLLogLevel.Warning, KLLogSection.DNS))
        assertFalse(KLLogManager.shouldLog(KLLogLevel.Info, KLLogSection.DNS))
        assertFalse(KLLogManager.shouldLog(KLLogLevel.Warning, KLLogSection.Tunnel))
        assertTrue(KLLogManager.shouldLog(KLLogLevel.Warning, KLLogSection.None))

        KLLogNotify { "notify-line-1" }
        KLLogInfo { "info-line-1" }
        assertTrue(recentTexts().any { it.contains("notify-line-1") })
        assertFalse(recentTexts().any { it.contains("info-line-1") })

        // "none" turns everything off, Fatal included, and the message is never built.
        KLLogManager.setLogLevel(KLLogLevel.None)
        var built = false
        KLLogFatal { built = true; "fatal-line-1" }
        assertFalse(built)
        assertFalse(KLLogManager.shouldLog(KLLogLevel.Fatal, KLLogSection.None))
    }

    @Test
    fun credentialsStayOutOfLoggedText() {
        val text = "GET https://user:pass@sub.test/link?token=abc123&lang=en password=hunter2 " +
            "Authorization: Bearer qwerty987"
        val safe = KLLogManager.credentialSafeText(text)
        listOf("user:pass", "abc123", "hunter2", "qwerty987").forEach { assertFalse(safe, safe.contains(it)) }
        assertTrue(safe.contains("sub.test/link?token=<redacted>&lang=en"))

        val plain = "DOMAIN-SUFFIX,example.test,DIRECT"
        assertSame(plain, KLLogManager.redactedText(plain))
        assertEquals(
            "https://sub.test/s/<redacted>/clash",
            KLLogManager.redactedURLPathTokensInText("https://sub.test/s/a1b2c3d4e5f6a7b8c9/clash"),
        )
        assertEquals("key <redacted> in <redacted>", KLLogManager.textRedactingValues("key s3cr3t in s3cr3t-2", listOf("s3cr3t-2", "s3cr3t", "")))
        assertTrue(KLLogManager.optionKeyNamesCredential("private-key"))
        assertFalse(KLLogManager.optionKeyNamesCredential("public-key"))
        assertTrue(KLLogManager.headerNameIsSensitive("Cookie"))
        assertFalse(KLLogManager.headerNameIsSensitive("Host"))
    }

    @Test
    fun linesAreBoundedAndRepeatedWarningsLimited() {
        assertEquals("abcd…", KLLogManager.boundedString("abcdefgh", 5))
        assertEquals("a b", KLLogManager.boundedString("a\nb", 5))
        assertEquals("", KLLogManager.boundedString(null, 5))
        assertTrue(KLLogManager.shouldLogWarningForKey("core-a-test", 60.0))
        assertFalse(KLLogManager.shouldLogWarningForKey("core-a-test", 60.0))
        assertTrue(KLLogManager.shouldLogWarningForKey("core-a-test-other", 60.0))
    }
}
