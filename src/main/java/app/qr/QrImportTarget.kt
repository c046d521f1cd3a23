package app.qr

import errors.ResourceError

/** What a scanned QR code asks the app to import. */
sealed class QrImportTarget

/** A configuration or subscription to download from [url]. */
class ConfigUrlTarget(val url: String) : QrImportTarget()

/** A share link ([content]) that converts into a configuration. */
class ConfigFileTarget(val content: String) : QrImportTarget()

/** Configuration text carried in the code itself. */
class ConfigTextTarget(val rawContent: String) : QrImportTarget()

/** A remote configuration repository at [url]. */
class RemoteRepoTarget(val url: String) : QrImportTarget()

/** The code holds nothing the app can import. */
class QrImportException(message: String, messageResId: Int) : ResourceError(message, messageResId)
