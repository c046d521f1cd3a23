/*
 * Maps a relay result string to one of six reaction kinds, and separately to a readable advice
 * sentence. The two functions match strings independently of each other, so a caller can use both
 * on the same result.
 */
package com.CalreZa.KLNEKit.Network

/** How to react to a relay result. */
enum class KLMonoResultKind {
    Clean,        // "ok", empty or no result
    Credentials,  // auth_failed, identity_mismatch, revoked
    Node,         // busy, shutdown
    Target,       // dial_failed, target_blocked, blocked_protocol
    Relay,        // idle_timeout, transfer_error
    Unknown;

    companion object {
        fun of(result: String?): KLMonoResultKind = when (result) {
            // A missing result counts as success. Matching is exact and case-sensitive: of("busy")
            // gives Node, but of("BUSY") gives Unknown.
            null, "", "ok" -> Clean
            "auth_failed", "identity_mismatch", "revoked" -> Credentials
            "busy", "shutdown" -> Node
            "dial_failed", "target_blocked", "blocked_protocol" -> Target
            "idle_timeout", "transfer_error" -> Relay
            else -> Unknown
        }

        /**
         * Unlike of, this treats "ok" and the empty string as unlisted, so both return "an unknown
         * result".
         */
        fun advice(result: String): String = when (result) {
            "auth_failed" ->
                "the node refused the stream's credentials -- check the keys, the " +
                "contexts and this device's clock, or refresh the configuration"
            "revoked" -> "the credentials were removed or changed -- refresh the configuration"
            "identity_mismatch" ->
                "the outer and inner users differ -- the configuration pairs the " +
                "wrong PSKs; refresh it"
            "busy" ->
                "the node is at its limit -- new connections should back off or " +
                "use another node"
            "shutdown" -> "the node is stopping -- new connections should use another node"
            "dial_failed" -> "the node could not reach the target"
            "target_blocked" -> "the node's policy refuses this target"
            "blocked_protocol" -> "the node's policy refuses this protocol"
            "idle_timeout" -> "the relay was idle too long"
            "transfer_error" -> "the relay failed mid-stream"
            else -> "an unknown result"
        }
    }
}
