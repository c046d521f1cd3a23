package com.CalreZa.KLNEKit.JavaScript

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs the block on the JS queue without waiting for it.
private fun dispatchOnJSQueue(block: () -> Unit) {
    // Each call makes a fresh scope, so callers can never cancel or await this job.
    CoroutineScope(KLSJSEngine.jsDispatcher).launch {
        block()
    }
}
