/*
 * Builds the message that a newly published generation displaced an older generation from
 * draining.
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class PublishedGenerationLog(
    private val displaced: KLEngineContext,
    private val published: KLEngineContext
) : Thunk<String> {
    override fun invoke(): String =
        "Engine generation ${displaced.generation} displaced from draining by generation ${published.generation}"
}
