/*
 * Immutable pairing of an HTTP status code with raw response bytes.
 */
package com.CalreZa.KLNEKit.DNS

public class KLDoHPolicyResponse(public val status: Int, public val body: ByteArray)
