package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import mc.JsonDecoder

fun classifyTailscaleRegisterResponse(status: String, body: ByteArray): KLTailscaleRegisterResponse {
    val text = body.toString(Charsets.UTF_8)
    val code = status.toIntOrNull()
    if (code != 200) {
        val message = buildString {
            append("registration HTTP ")
            append(status.ifEmpty { "unknown" })
            append(": ")
            append(text.ifEmpty { "empty response" }.take(200))
        }
        throw KLTailscaleRegistrationError(
            code = 31,
            retryable = code != null && code >= 500,
            message = message
        )
    }
    val decoded = try {
        JsonDecoder().decode(Map::class.java, text) as? Map<*, *>
    } catch (_: RuntimeException) {
        null
    } ?: throw KLTailscaleRegistrationError(
        code = 32,
        retryable = false,
        message = "RegisterResponse JSON is invalid"
    )
    val response = KLTailscaleRegisterResponse(
        machineAuthorized = decoded["MachineAuthorized"] as? Boolean ?: false,
        authURL = decoded["AuthURL"] as? String ?: "",
        error = decoded["Error"] as? String ?: "",
        nodeKeyExpired = decoded["NodeKeyExpired"] as? Boolean ?: false
    )
    if (response.error.isNotEmpty()) {
        throw KLTailscaleRegistrationError(
            code = 33,
            retryable = false,
            message = "registration rejected: ${response.error}"
        )
    }
    if (response.nodeKeyExpired) {
        return response
    }
    if (response.authURL.isNotEmpty()) {
        throw KLTailscaleRegistrationError(
            code = 35,
            retryable = false,
            message = "interactive login required; configure an auth key"
        )
    }
    if (!response.machineAuthorized) {
        throw KLTailscaleRegistrationError(
            code = 36,
            retryable = false,
            message = "registration was not authorized"
        )
    }
    return response
}
