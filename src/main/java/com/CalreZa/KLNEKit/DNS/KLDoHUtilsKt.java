/*
 * Declares no members, so it offers nothing beyond its implicit constructor.
 */
package com.CalreZa.KLNEKit.DNS;

public final class KLDoHUtilsKt {
}
