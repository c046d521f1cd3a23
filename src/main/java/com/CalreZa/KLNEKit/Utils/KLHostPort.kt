/*
 * A host and port pair with value equality, so it works as a map key; host comparison is
 * case-sensitive.
 */
package com.CalreZa.KLNEKit.Utils

class KLHostPort(val host:String, val port:Int)
{
    override fun equals(other: Any?): Boolean {
        if(other !is KLHostPort)
        {
            return false
        }
        return this.host == other.host && this.port == other.port
    }

    override fun hashCode(): Int {
        // Example: host "a" (hash 97) with port 80 gives 97 * 31 + 80 = 3087.
        return host.hashCode() * 31 + port
    }
}
