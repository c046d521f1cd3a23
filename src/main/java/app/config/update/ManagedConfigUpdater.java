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

/**
 * Walks all stored configurations and re-downloads those that carry a managed token and an
 * interval, rewriting them in place.
 */
public final class ManagedConfigUpdater {

    // Returns the parse error text, or null when the content parses.
    public static final Function1<String, String> parserFactory = content -> {
        try {
            new KLConfiguration(null, content, null, null);
        } catch (Exception e) {
            // When the exception has no message, its toString() is used.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return null;
    };

    public final ConfigurationRepository source;

    public final SelectedConfigStore cacheStore;

    public final FlagProvider downloader;

    public final Function1<String, String> validator;

    public final Function0<Long> clock;

    public ManagedConfigUpdater(ConfigurationRepository configurationManager, SelectedConfigStore selectedConfigStore) {
        FlagProvider flagProvider = new FlagProvider(9);
        Function1<String, String> function1 = parserFactory;
        this.source = configurationManager;
        this.cacheStore = selectedConfigStore;
        this.downloader = flagProvider;
        this.validator = function1;
        this.clock = System::currentTimeMillis;
    }

    // Keeps the first line of the stored configuration and appends the downloaded body without its managed header line.
    public static String mergeWithLocalHeader(ChuteConfigurationDocument chuteConfigurationDocument, String str) {
        String str2 = chuteConfigurationDocument.getContent();
        Iterator<String> it = StringsKt.lines(str2).iterator();
        // Stored content with no lines throws here; update catches it and records it as a failure
        // for that file.
        if (!it.hasNext()) {
            throw new NoSuchElementException("Sequence is empty.");
        }
        String output = StringsKt.trim((CharSequence) it.next()).toString();
        ArrayList<String> downloadedLines = new ArrayList<>(StringsKt.lines(str));
        String prepareContent = CollectionsKt.firstOrNull(downloadedLines);
        if (prepareContent != null) {
            String trimmedFirstLine = StringsKt.trimStart((CharSequence) prepareContent).toString();
            // Only a leading "#!MANAGED-CONFIG" line is dropped, so the merged file keeps one
            // header, the local one.
            if (trimmedFirstLine != null && StringsKt.startsWith(trimmedFirstLine, "#!MANAGED-CONFIG", false)) {
                downloadedLines.remove(0);
            }
        }
        return output + "\n" + StringsKt.trimEnd(String.join("\n", downloadedLines), '\n');
    }

    /**
     * Errors for a single configuration never escape. Download, parse and save errors are stored
     * under the file name in failures, and the loop moves on.
     */
    public final UpdateOutcome update() {
        ArrayList arrayList = new ArrayList();
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        ArrayList arrayList2 = new ArrayList();
        Iterator it = this.source.listConfigurations().iterator();
        String str;
        Integer num;
        int i2 = 0;
        int i3 = 0;
        while (it.hasNext()) {
            ChuteConfigurationDocument document = (ChuteConfigurationDocument) it.next();
            ArrayList<String> arrayList3 = document.managedTokens();
            if (arrayList3 != null) {
                str = CollectionsKt.firstOrNull(arrayList3);
            } else {
                str = null;
            }
            String str3 = document.getFileName();
            // Configurations without a token or an interval are neither counted nor touched.
            if (str != null && (num = document.managedInterval()) != null) {
                i2++;
                int intValue = num;
                // The clock is read once per configuration, and the same value is saved as the
                // last-update time.
                long longValue = this.clock.invoke();
                SelectedConfigStore selectedConfigStore = this.cacheStore;
                // The timestamp is keyed by token, not file name. A stored value of zero or less
                // means never updated, so the download runs.
                long j = selectedConfigStore.getSettings().getLong("last_update_".concat(str), 0L);
                Long valueOf = Long.valueOf(j);
                if (j <= 0) {
                    valueOf = null;
                }
                // Skip configurations whose update interval has not elapsed yet.
                if (valueOf != null && longValue - valueOf.longValue() < ((long) intValue) * 1000) {
                    i3++;
                } else {
                    try {
                        String str6 = this.downloader.download(str);
                        if (!StringsKt.isBlank(str6)) {
                            KLConfigImportFormat kLConfigImportFormat = ConfigImportKtKt.detectFormat(str6, null);
                            // NATIVE counts as not foreign. Any other detected format is only
                            // listed, and the file and its timestamp stay unchanged, so the file
                            // is retried next pass.
                            if (kLConfigImportFormat == KLConfigImportFormat.NATIVE) {
                                kLConfigImportFormat = null;
                            }
                            if (kLConfigImportFormat != null) {
                                arrayList2.add(str3);
                            } else {
                                str6 = mergeWithLocalHeader(document, str6);
                                // The validator returns an error message, or null when the merged
                                // content parses. Checking before saving means a broken download
                                // is never written.
                                String str7 = this.validator.invoke(str6);
                                if (str7 != null) {
                                    throw new IllegalStateException("Downloaded configuration failed to parse: ".concat(str7));
                                }
                                // Saving happens before the timestamp is written, so a failed save
                                // leaves the file due again.
                                this.source.saveConfiguration(str3, str6, false);
                                SelectedConfigStore selectedConfigStore2 = this.cacheStore;
                                String m = "last_update_".concat(str);
                                android.content.SharedPreferences.Editor edit = selectedConfigStore2.getSettings().edit();
                                edit.putLong(m, longValue);
                                edit.apply();
                                arrayList.add(str3);
                            }
                        } else {
                            throw new IOException("Downloaded configuration is empty");
                        }
                    } catch (Exception e) {
                        String str5 = e.getMessage();
                        // Falls back to toString so that every failure has non-null text.
                        if (str5 == null) {
                            str5 = e.toString();
                        }
                        linkedHashMap.put(str3, str5);
                    }
                }
            }
        }
        return new UpdateOutcome(i2, arrayList, i3, linkedHashMap, arrayList2);
    }
}
