/*
 * Declares an empty holder class with no fields, methods or behaviour.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

public final class KLAdapterFactoryKt {
}
