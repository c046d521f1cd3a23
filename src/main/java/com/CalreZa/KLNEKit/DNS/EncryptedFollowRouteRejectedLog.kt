/*
 * Lazily reports an encrypted upstream skipped because the rules reject its host and port;
 * protocol is shown first in the text.
 */
package com.CalreZa.KLNEKit.DNS

private class EncryptedFollowRouteRejectedLog(
    private val protocol: String,
    private val serverHost: String,
    private val serverPort: Int,
) : () -> String {
    override fun invoke() =
        "$protocol upstream $serverHost:$serverPort is rejected by the rules " +
            "(encrypted-dns-follow-outbound-mode); upstream skipped"
}
