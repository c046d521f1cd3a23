/*
 * Holds one snapshot of the HTTP API server's status with value semantics, so two snapshots whose
 * fields are all equal compare equal and hash alike.
 */
package app.ui

class HttpApiServerState(
    val running: Boolean,
    val address: String,
    val webUIEnabled: Boolean,
    val token: String,
    val consoleAddress: HttpApiConsoleAddress?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is HttpApiServerState) {
            return false
        }
        return running == other.running &&
                address == other.address &&
                webUIEnabled == other.webUIEnabled &&
                token == other.token &&
                consoleAddress == other.consoleAddress
    }

    /**
     * Combines the same five fields that equals compares, multiplying by 31 at each step, with a
     * null consoleAddress adding 0, so equal states always get the same hash.
     */
    override fun hashCode(): Int {
        var result = running.hashCode()
        result = result * 31 + address.hashCode()
        result = result * 31 + webUIEnabled.hashCode()
        result = result * 31 + token.hashCode()
        return result * 31 + (consoleAddress?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "HttpApiServerState(running=" + this.running + ", address=" + this.address +
                ", webUIEnabled=" + this.webUIEnabled + ", token=" + this.token +
                ", consoleAddress=" + this.consoleAddress + ")"
    }
}
