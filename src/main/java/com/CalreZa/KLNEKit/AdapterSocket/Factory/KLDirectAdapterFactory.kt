/*
 * Direct outbound named DIRECT; assignments to its name are ignored.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

/**
 * Direct connection.
 */
object KLDirectAdapterFactory : KLAdapterFactory() {
    override var name: kotlin.String
        get() = "DIRECT"
        set(`value`) {}

}
