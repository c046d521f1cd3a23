/*
 * Declares an empty class with no fields or methods.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto;

public final class TAI64NKt {
}
