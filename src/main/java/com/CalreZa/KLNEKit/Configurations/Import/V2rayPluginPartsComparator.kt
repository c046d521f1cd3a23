/*
 * Orders values by the string that KLProviderPayloadConverter.stringValue gives for each one.
 */
package com.CalreZa.KLNEKit.Configurations.Import

import java.util.Comparator

internal class V2rayPluginPartsComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val converter = KLProviderPayloadConverter
        // compareValues puts a null result before any string and compares the other strings
        // lexicographically.
        return compareValues(converter.stringValue(a), converter.stringValue(b))
    }
}
