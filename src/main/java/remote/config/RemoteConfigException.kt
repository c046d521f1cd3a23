package remote.config

import errors.ResourceError

/** A configuration server refused or garbled a request; the server's own error text when it sent one. */
class RemoteConfigException(message: String, messageResId: Int? = null) : ResourceError(message, messageResId)
