/*
 * Refreshes stored configurations that carry a managed token and an update interval. update walks
 * the repository's configurations once and skips those whose interval since the last recorded
 * update has not passed. It downloads the rest by token and sets aside downloads in a non-native
 * import format. Native downloads get the local first line through mergeWithLocalHeader and must
 * pass validator. They are then saved back under the same file name, and the current time is
 * stored under "last_update_" plus the token in cacheStore's settings. Each checked document's
 * fate is counted into the returned UpdateOutcome.
 */
package app.config.update;

import com.CalreZa.KLNEKit.Configurations.Import.KLConfigImportFormat;

import app.transport.ConfigurationRepository;
import app.binding.ConfigImportKtKt;
import app.chute.core.ChuteConfigurationDocument;
import update.SelectedConfigStore;
import app.vpn.FlagProvider;

import com.CalreZa.KLNEKit.Configurations.KLConfiguration;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;

public final class ManagedConfigUpdater {

    // Returns the parse error text, or null when the content parses.
    public static final Function1<String, String> parserFactory = content -> {
        try {
            // The parsed object is discarded; only whether construction throws decides the result.
            new KLConfiguration(null, content, null, null);
        } catch (Exception e) {
            // When the exception has no message, its toString() is used.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return null;
    };

    public final ConfigurationRepository source;

    /**
     * Its settings hold the per-token last update times that update reads and writes.
     */
    public final SelectedConfigStore cacheStore;

    public final FlagProvider downloader;

    /**
     * Returns null for valid text, otherwise the error message; update turns a non-null result
     * into a failure.
     */
    public final Function1<String, String> validator;

    /**
     * Gives milliseconds, which update compares against intervals given in seconds.
     */
    public final Function0<Long> clock;

    public ManagedConfigUpdater(ConfigurationRepository configurationRepository, SelectedConfigStore selectedConfigStore) {
        this.source = configurationRepository;
        this.cacheStore = selectedConfigStore;
        this.downloader = new FlagProvider(9);
        this.validator = parserFactory;
        this.clock = System::currentTimeMillis;
    }

    // Keeps the first line of the stored configuration and appends the downloaded body without its managed header line.
    public static String mergeWithLocalHeader(ChuteConfigurationDocument document, String downloaded) {
        Iterator<String> it = StringsKt.lines(document.getContent()).iterator();
        if (!it.hasNext()) {
            throw new NoSuchElementException("Sequence is empty.");
        }
        String localHeader = StringsKt.trim(it.next()).toString();
        ArrayList<String> downloadedLines = new ArrayList<>(StringsKt.lines(downloaded));
        String firstDownloadedLine = CollectionsKt.firstOrNull(downloadedLines);
        if (firstDownloadedLine != null) {
            String trimmedFirstLine = StringsKt.trimStart(firstDownloadedLine).toString();
            // The prefix test is case-sensitive and ignores leading whitespace; a first line
            // without the prefix is kept.
            if (trimmedFirstLine != null && StringsKt.startsWith(trimmedFirstLine, "#!MANAGED-CONFIG", false)) {
                downloadedLines.remove(0);
            }
        }
        // Example: stored "H1\nold" and downloaded "#!MANAGED-CONFIG x\nA\nB\n\n" give "H1\nA\nB",
        // because the header line is dropped and trailing newlines are trimmed.
        return localHeader + "\n" + StringsKt.trimEnd(String.join("\n", downloadedLines), '\n');
    }

    /**
     * Each managed document ends in exactly one bucket: not due, foreign, updated or failed.
     * Documents without a token or an interval are ignored and not counted.
     */
    public final UpdateOutcome update() {
        ArrayList updatedFileNames = new ArrayList();
        LinkedHashMap failures = new LinkedHashMap();
        ArrayList foreignFormatFileNames = new ArrayList();
        Iterator it = this.source.listConfigurations().iterator();
        String token;
        Integer interval;
        int checkedCount = 0;
        int skippedNotDueCount = 0;
        while (it.hasNext()) {
            ChuteConfigurationDocument document = (ChuteConfigurationDocument) it.next();
            ArrayList<String> managedTokens = document.managedTokens();
            if (managedTokens != null) {
                // Only the first managed token is used, both for the download and for the
                // timestamp key; an empty token list counts as unmanaged.
                token = CollectionsKt.firstOrNull(managedTokens);
            } else {
                token = null;
            }
            String fileName = document.getFileName();
            if (token != null && (interval = document.managedInterval()) != null) {
                checkedCount++;
                int intervalSeconds = interval;
                long now = this.clock.invoke();
                long storedLastUpdate = this.cacheStore.getSettings().getLong("last_update_".concat(token), 0L);
                Long lastUpdate = Long.valueOf(storedLastUpdate);
                // A stored value of zero or below, including the default for a missing key, means
                // never updated, so the document is due at once.
                if (storedLastUpdate <= 0) {
                    lastUpdate = null;
                }
                // Skip configurations whose update interval has not elapsed yet.
                if (lastUpdate != null && now - lastUpdate.longValue() < ((long) intervalSeconds) * 1000) {
                    // Example: with an interval of 3600 s, a last update at 1,000,000 ms and now
                    // at 2,000,000 ms, 1,000,000 < 3,600,000, so the document is skipped.
                    skippedNotDueCount++;
                } else {
                    // Any exception from here on, including the ones thrown below, lands in
                    // failures with no timestamp written, so the document is tried again on the
                    // next run.
                    try {
                        String downloaded = this.downloader.download(token);
                        if (!StringsKt.isBlank(downloaded)) {
                            KLConfigImportFormat format = ConfigImportKtKt.detectFormat(downloaded, null);
                            // NATIVE is mapped to null so that only a non-native detected format
                            // goes to the foreign list.
                            if (format == KLConfigImportFormat.NATIVE) {
                                format = null;
                            }
                            if (format != null) {
                                // Foreign downloads are neither saved nor timestamped, so they are
                                // downloaded again on every run.
                                foreignFormatFileNames.add(fileName);
                            } else {
                                // Merging happens before validation, so the text that is saved is
                                // exactly the text that parsed.
                                downloaded = mergeWithLocalHeader(document, downloaded);
                                String parseError = this.validator.invoke(downloaded);
                                if (parseError != null) {
                                    throw new IllegalStateException("Downloaded configuration failed to parse: ".concat(parseError));
                                }
                                this.source.saveConfiguration(fileName, downloaded, false);
                                // The recorded time is the one read before the download, and it is
                                // written only after the save call returns.
                                String lastUpdateKey = "last_update_".concat(token);
                                android.content.SharedPreferences.Editor edit = this.cacheStore.getSettings().edit();
                                edit.putLong(lastUpdateKey, now);
                                edit.apply();
                                updatedFileNames.add(fileName);
                            }
                        } else {
                            // A blank download, including one that is only whitespace, becomes a
                            // failure through the catch below.
                            throw new IOException("Downloaded configuration is empty");
                        }
                    } catch (Exception e) {
                        String message = e.getMessage();
                        if (message == null) {
                            message = e.toString();
                        }
                        // Failures are keyed by file name in visiting order; an exception without
                        // a message falls back to its toString().
                        failures.put(fileName, message);
                    }
                }
            }
        }
        return new UpdateOutcome(checkedCount, updatedFileNames, skippedNotDueCount, failures, foreignFormatFileNames);
    }
}
