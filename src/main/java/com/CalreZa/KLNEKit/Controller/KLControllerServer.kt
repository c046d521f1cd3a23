package com.CalreZa.KLNEKit.Controller

/**
 * Relative resource root with no leading slash.
 */
private const val CONTROL_WEB_RESOURCE_ROOT = "KLNEKit/Control/Web"

private const val OBJC_JSON_CONTENT_TYPE = "application/json"

private val CRLF = "\r\n".toByteArray(Charsets.UTF_16)
