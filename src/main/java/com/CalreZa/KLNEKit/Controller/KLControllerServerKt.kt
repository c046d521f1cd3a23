/*
 * File-private constants: JSON content type, web resource root and CRLF bytes.
 */
package com.CalreZa.KLNEKit.Controller

private const val OBJC_JSON_CONTENT_TYPE = "application/json"

private const val CONTROL_WEB_RESOURCE_ROOT = "KLNEKit/Control/Web"

private val CRLF = "\r\n".toByteArray(Charsets.ISO_8859_1)
