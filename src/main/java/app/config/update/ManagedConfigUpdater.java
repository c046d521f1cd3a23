package app.config.update;

import com.CalreZa.KLNEKit.Configurations.Import.KLConfigImportFormat;
import com.google.android.gms.internal.measurement.f2_2;

import app.transport.ConfigurationRepository;
import app.convert.ImportUtils;
import app.chute.core.ChuteConfigurationDocument;
import app.proxy.editor.ConfigLineMapper;
import li.m_2;
import li.t_2;
import update.SelectedConfigStore;
import app.vpn.FlagProvider;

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

    public static final ConfigLineMapper parserFactory;

    public final ConfigurationRepository source;

    public final SelectedConfigStore cacheStore;

    public final FlagProvider downloader;

    public final di.c_2 validator;

    public final di.a_2 clock;

    static {
        ConfigLineMapper configLineMapper = new ConfigLineMapper(9);
        parserFactory = configLineMapper;
    }

    public ManagedConfigUpdater(ConfigurationRepository configurationManager, SelectedConfigStore selectedConfigStore) {
        FlagProvider flagProvider = new FlagProvider(9);
        di.c_2 function1 = parserFactory;
        ProfileValueHandler profileValueHandler = ProfileValueHandler.INSTANCE;
        this.source = configurationManager;
        this.cacheStore = selectedConfigStore;
        this.downloader = flagProvider;
        this.validator = function1;
        this.clock = profileValueHandler;
    }

    // Keeps the first line of the stored configuration and appends the downloaded body without its managed header line.
    public static String mergeWithLocalHeader(ChuteConfigurationDocument chuteConfigurationDocument, String str) {
        String str2 = chuteConfigurationDocument.content;
        li.d it = (li.d) m_2.M(str2).iterator();
        // Stored content with no lines throws here; update catches it and records it as a failure
        // for that file.
        if (!it.hasNext()) {
            throw new NoSuchElementException("Sequence is empty.");
        }
        String output = m_2.l0((String) it.next()).toString();
        ArrayList downloadedLines = ki.m_2.v(m_2.M(str));
        String prepareContent = (String) ph.m_2.M(downloadedLines);
        if (prepareContent != null) {
            String trimmedFirstLine = m_2.p0(prepareContent).toString();
            // Only a leading "#!MANAGED-CONFIG" line is dropped, so the merged file keeps one
            // header, the local one.
            if (trimmedFirstLine != null && t_2.o(trimmedFirstLine, "#!MANAGED-CONFIG", false)) {
                downloadedLines.remove(0);
            }
        }
        return f2_2.m(output, "\n", m_2.q0(ph.m_2.Q(downloadedLines, "\n", null, null, null, 62), '\n'));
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
            ArrayList arrayList3 = document.managedTokens();
            if (arrayList3 != null) {
                str = (String) ph.m_2.M(arrayList3);
            } else {
                str = null;
            }
            String str3 = document.fileName;
            // Configurations without a token or an interval are neither counted nor touched.
            if (str != null && (num = document.intervalMinutes()) != null) {
                i2++;
                int intValue = num;
                // The clock is read once per configuration, and the same value is saved as the
                // last-update time.
                long longValue = ((Number) this.clock.invoke()).longValue();
                SelectedConfigStore selectedConfigStore = this.cacheStore;
                // The timestamp is keyed by token, not file name. A stored value of zero or less
                // means never updated, so the download runs.
                long j = selectedConfigStore.preferences.getLong("last_update_".concat(str), 0L);
                Long valueOf = Long.valueOf(j);
                if (j <= 0) {
                    valueOf = null;
                }
                // Skip configurations whose update interval has not elapsed yet.
                if (valueOf != null && longValue - valueOf.longValue() < ((long) intValue) * 1000) {
                    i3++;
                } else {
                    try {
                        String str6 = this.downloader.fetchConfig(str);
                        if (!m_2.I(str6)) {
                            KLConfigImportFormat kLConfigImportFormat = ImportUtils.detectFormat(str6, null);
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
                                String str7 = (String) this.validator.invoke(str6);
                                if (str7 != null) {
                                    throw new IllegalStateException("Downloaded configuration failed to parse: ".concat(str7));
                                }
                                // Saving happens before the timestamp is written, so a failed save
                                // leaves the file due again.
                                this.source.saveConfiguration(str3, str6, false);
                                SelectedConfigStore selectedConfigStore2 = this.cacheStore;
                                String m = "last_update_".concat(str);
                                android.content.SharedPreferences.Editor edit = selectedConfigStore2.preferences.edit();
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
