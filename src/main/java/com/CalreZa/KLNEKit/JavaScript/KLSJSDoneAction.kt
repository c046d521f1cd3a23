/*
 * Lists the outcomes a script run can end with, each with a fixed integer code that fromValue maps
 * back.
 */
package com.CalreZa.KLNEKit.JavaScript

enum class KLSJSDoneAction(val value: Int) {
    Passthrough(0),
    Modified(1),
    Abort(2),
    Timeout(3);

    companion object {
        /** 按 value 查找；未识别值默认 Passthrough。 */
        fun fromValue(value: Int): KLSJSDoneAction =
            entries.firstOrNull { it.value == value } ?: Passthrough
    }
}
