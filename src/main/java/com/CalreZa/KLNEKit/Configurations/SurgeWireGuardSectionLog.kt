/*
 * On invoke, StringFormat.concatThree inserts sectionName, unredacted, between fixed text about
 * the three-byte peer client-id.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import format.StringFormat

class SurgeWireGuardSectionLog(private val sectionName: String) : Thunk {
    override fun invoke(): String {
        return StringFormat.concatThree(
            "WireGuard section ",
            sectionName,
            " peer client-id must be three bytes a/b/c; ignored"
        )
    }
}
