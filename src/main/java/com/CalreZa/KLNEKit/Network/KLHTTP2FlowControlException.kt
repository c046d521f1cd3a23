/*
 * HTTP/2 client exception type for flow-control errors.
 */
package com.CalreZa.KLNEKit.Network

internal class KLHTTP2FlowControlException(message: String) : KLHTTP2ClientException(message)
