/*
 * Carries the outcome of one HTTP pipeline step: the action plus an optional payload, rewritten
 * header, URL rewrite and script flags, each defaulting to null or false when unused.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite

data class KLHTTPPipelineResult(
    val action: KLHTTPPipelineAction,
    val data: ByteArray? = null,
    val modifiedHeader: KLHTTPHeader? = null,
    val rewrite: KLURLRewrite? = null,
    val bodyModified: Boolean = false,
    val mapRemoteLocation: String? = null,
    val scriptChangedBody: Boolean = false,
    val scriptBody: ByteArray? = null,
    val scriptResponse: Boolean = false,
    val scriptModified: Boolean = false,
    val scriptRedirect: Boolean = false,
    val scriptDropsBody: Boolean = false,
)
