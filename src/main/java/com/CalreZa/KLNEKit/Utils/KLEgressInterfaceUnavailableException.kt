/*
 * A SocketException whose message names an interface reported as unavailable.
 */
package com.CalreZa.KLNEKit.Utils

import java.net.SocketException

class KLEgressInterfaceUnavailableException(name: String) : SocketException(
    "The interface this policy binds to is not available: $name"
)
