package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.Configurations.KLSJSScript
import com.CalreZa.KLNEKit.Configurations.KLSJSScriptType
import com.CalreZa.KLNEKit.Utils.KLQuickJSNative
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KLSJSEngineTest {
    @Test
    fun bridgeRunsScriptsThroughTheNativeLibrary() {
        assertTrue(KLQuickJSNative.getLastError() ?: "", KLQuickJSNative.isAvailable())
        val engine = KLSJSEngine.shared
        assertEquals("3", engine.evaluateForDiagnostics("1 + 2"))
        // The bootstrap's globals are in place: $done hands its argument to the engine.
        assertEquals("function", engine.evaluateForDiagnostics("typeof \$done"))
        assertEquals("ab", engine.evaluateForDiagnostics("(function() { let s = 'a'; return s + 'b'; })()"))
    }

    @Test
    fun thrownErrorsAndRunawayScriptsEndAsErrors() {
        val engine = KLSJSEngine.shared
        assertEquals("Error: boom", engine.evaluateForDiagnostics("throw new Error('boom')"))
        val started = System.nanoTime()
        val runaway = engine.evaluateForDiagnostics("while (true) {}")
        assertTrue(runaway ?: "null", runaway?.startsWith("Error:") == true)
        assertTrue((System.nanoTime() - started) / 1_000_000 < 15_000)
    }

    @Test
    fun importReadsNoFileOutsideTheScriptFolder() {
        val outside = File.createTempFile("outside", ".js").apply { writeText("'outside'") }
        assertEquals("null", KLSJSEngine.shared.evaluateForDiagnostics("String(\$scriptImport('${outside.absolutePath}'))"))
    }

    @Test
    fun scriptsStayBehindTheLicenceGate() {
        val file = File.createTempFile("script", ".js").apply { writeText("\$done({body: 'changed'})") }
        val script = KLSJSScript("s", KLSJSScriptType.Generic, file.absolutePath)
        val done = LinkedBlockingQueue<Pair<KLSJSDoneAction, Map<String, Any?>?>>()
        KLSJSEngine.shared.executeScript(script, KLSJSBridge().apply { scriptType = KLSJSScriptType.Generic }) { action, result ->
            done.put(action to result)
        }
        val (action, result) = done.poll(10, TimeUnit.SECONDS)!!
        assertEquals(KLSJSDoneAction.Passthrough, action)
        assertNull(result)
    }
}
