package update

// Holds a function reference to fetchManifestText.
private class ManifestFetchReference {
    companion object {
        /**
         * Invoking this runs fetchManifest on Dispatchers.IO, so callers need not switch threads.
         */
        val instance: suspend (String) -> String = ::fetchManifestText
    }
}
