/*
 * Suspending function object that forwards a URL to UpdateUtils.fetchManifestText and returns the
 * fetched text.
 */
package app.update

object FetchManifestReference : suspend (String) -> String {
    override suspend fun invoke(url: String): String =
        UpdateUtils.fetchManifestText(url)
}
