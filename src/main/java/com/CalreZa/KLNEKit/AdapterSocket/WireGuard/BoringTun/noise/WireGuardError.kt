/*
 * Defines the protocol failures as singleton exceptions, each carrying a fixed integer code from 1
 * to 18 and a display name. The secondary constructor of TunnelResult.Err copies both the code and
 * the name, turning a thrown error into a result value, so each case keeps its code and name
 * paired.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise

/**
 * WireGuard protocol errors with integer codes.
 *
 * Module-local sealed class for error handling.
 */
sealed class WireGuardError(val code: Int) : Exception() {
    /**
     * Codes are unique and run from 1 to 18 in declaration order, so changing one changes the code
     * that TunnelResult.Err reports.
     */
    object noCurrentSession : WireGuardError(1)
    object lockFailed : WireGuardError(2)
    object duplicateSession : WireGuardError(3)
    object invalidKey : WireGuardError(4)
    object decryptionFailed : WireGuardError(5)
    object invalidTai64nTimestamp : WireGuardError(6)
    object wrongPacketType : WireGuardError(7)
    object wrongSessionIndex : WireGuardError(8)
    object parseError : WireGuardError(9)
    object invalidAeadTag : WireGuardError(10)
    object invalidCounter : WireGuardError(11)
    object invalidPacket : WireGuardError(12)
    object destinationBufferTooSmall : WireGuardError(13)
    object connectionExpired : WireGuardError(14)
    object underLoad : WireGuardError(15)
    object rateLimited : WireGuardError(16)
    object invalidHandshake : WireGuardError(17)
    object invalidMac : WireGuardError(18)

    /**
     * Maps each case to its PascalCase label; this when is exhaustive over the sealed subclasses,
     * so adding a case without a branch fails to compile.
     */
    val name: String
        get() = when (this) {
            is noCurrentSession -> "NoCurrentSession"
            is lockFailed -> "LockFailed"
            is duplicateSession -> "DuplicateSession"
            is invalidKey -> "InvalidKey"
            is decryptionFailed -> "DecryptionFailed"
            is invalidTai64nTimestamp -> "InvalidTai64nTimestamp"
            is wrongPacketType -> "WrongPacketType"
            is wrongSessionIndex -> "WrongSessionIndex"
            is parseError -> "ParseError"
            is invalidAeadTag -> "InvalidAeadTag"
            is invalidCounter -> "InvalidCounter"
            is invalidPacket -> "InvalidPacket"
            is destinationBufferTooSmall -> "DestinationBufferTooSmall"
            is connectionExpired -> "ConnectionExpired"
            is underLoad -> "UnderLoad"
            is rateLimited -> "RateLimited"
            is invalidHandshake -> "InvalidHandshake"
            is invalidMac -> "InvalidMac"
        }
}
