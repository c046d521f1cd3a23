package com.CalreZa.KLNEKit.JavaScript

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

// Runs the block on the JS queue and waits for its result.
private fun <T> syncOnJSQueue(block: () -> T): T =
    runBlocking {
        // Blocks the caller until the block finishes; its exceptions reach the caller.
        withContext(KLSJSEngine.jsDispatcher) {
            block()
        }
    }
