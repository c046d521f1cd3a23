/*
 * Returns one constant message on each invoke about a direct-dns-server line that has no usable
 * address.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk

class DirectDnsNoAddressLog() : Thunk {
    override fun invoke(): String {
        return "direct-dns-server has no usable server address; line ignored"
    }
}
