/*
 * Runs the suspending steps behind configuration import, onboarding latency checks and indexed
 * flow merging. The two network helpers wrap all their work in runCatching, so any exception turns
 * into a failed Result instead of propagating, then pass that Result to the activity on the Main
 * dispatcher. collectIndexed is one worker of a fan-in: several copies share one channel and one
 * counter, and whichever finishes last closes the channel.
 */
package app.ui

import com.calreza.chute.ConfigurationSelectionActivity
import com.calreza.chute.onboarding.OnboardingWizardActivity
import app.chute.core.LinkFiles
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

internal suspend fun fetchSubscription(activity: ConfigurationSelectionActivity, url: String, intervalSeconds: Int) =
    runCatching {
        val raw = URL(url).readText()
        // The file name taken from the URL, or Subscription.conf, is handed to the parser together
        // with the downloaded text.
        val imported = activity.parseConfiguration(raw, LinkFiles.fileNameFromUrl(url, "Subscription.conf"))
        val fullText = imported.content
        val wireGuard = imported.wireGuard
        val suggestedName = imported.suggestedName ?: LinkFiles.configurationNameFromUrl(url, "Subscription.conf", wireGuard)
        // Non-WireGuard configurations get a managed-config header so they can be refreshed from the URL
        val contentToSave = if (wireGuard) fullText
        else "#!MANAGED-CONFIG $url interval=$intervalSeconds\n$fullText"
        val repository = activity.configurationRepository
        // A unique file name is generated first so an existing configuration with the same
        // suggested name is not reused.
        val saved = repository.saveConfiguration(repository.generateUniqueFileName(suggestedName), contentToSave, false)
        Triple(saved, wireGuard, imported.warnings)
    }.let { result ->
        withContext(Dispatchers.Main) {
            activity.onConfigurationFetchCompleted(result)
        }
    }

internal suspend fun probeLatency(activity: OnboardingWizardActivity, server: String, port: Int) =
    runCatching {
        val t0 = System.nanoTime()
        // Connection time is bounded at 5000 ms; elapsed nanoseconds are divided down with
        // truncation, so 12,700,000 ns becomes 12 ms.
        Socket().use { it.connect(InetSocketAddress(server, port), 5000) }
        ((System.nanoTime() - t0) / 1_000_000).toInt()
    }.let { result -> withContext(Dispatchers.Main) { activity.onLatencyMeasured(result) } }

internal suspend fun collectIndexed(
    flows: Array<Flow<Any?>>,
    index: Int,
    remaining: AtomicInteger,
    channel: SendChannel<Any?>
) {
    try {
        // The finally block runs on normal completion, on an exception and on cancellation, so the
        // counter is always decremented.
        flows[index].collect(ri.m_2(channel, index))
    } finally {
        // The last flow to finish closes the shared channel
        if (remaining.decrementAndGet() == 0) channel.close()
    }
}
