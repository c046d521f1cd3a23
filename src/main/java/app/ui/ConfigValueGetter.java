/*
 * Produces one value from a single captured string each time it is invoked, with kind choosing the
 * transformation. The string can be returned as is, handed to a configuration, report or
 * connection-pool lookup, or turned into a field value for the rule editor and wrapped in a new
 * mutable state. Each invoke call computes its result again, so a caller that needs one state
 * object must keep the first result.
 */
package app.ui;

import com.CalreZa.KLNEKit.Configurations.KLConfiguration;
import com.CalreZa.KLNEKit.Manager.KLPathBlackholeDetector;
import com.CalreZa.KLNEKit.Manager.KLReportManager;
import com.CalreZa.KLNEKit.RawSocket.Mux.KLConnectionPoolManager;
import compose.ComposerUtils;
import app.editor.RuleEditorDraft;
import app.editor.SurgeConfigUtils;
import text.StringComparisons;
import text.StringUtils;

import java.util.ArrayList;
import java.util.ListIterator;

public final class ConfigValueGetter implements functions.Function0 {

    /**
     * Chooses the branch in invoke. Values from 10 up, and negative values, fall to the default
     * branch.
     */
    public final int kind;

    /**
     * May be null. Branches 0 to 6 pass it on unchecked, while branches 7 to 9 and the default
     * handle null themselves.
     */
    public final String value;

    public ConfigValueGetter(String str, int i) {
        this.kind = i;
        this.value = str;
    }

    @Override // functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return this.value;
            case 1:
                return KLConfiguration.contentByRestoringRedactedLines2(this.value);
            case 2:
                return KLPathBlackholeDetector.detectorFor(this.value);
            case 3:
                return KLReportManager.reportFor(this.value);
            case 4:
                return KLReportManager.reportSummaryFor(this.value);
            case 5:
                return KLConnectionPoolManager.acquireStreamByEndpoint(this.value);
            case 6:
                return ComposerUtils.mutableStateOf(this.value);
            case 7: {
                String requested = this.value;
                String type = requested;
                // Keeps the requested rule type only when RuleEditorDraft.supportedTypes contains
                // it. A null or unlisted value, such as "FOO", falls back to DOMAIN-SUFFIX.
                if (requested == null || !RuleEditorDraft.supportedTypes.contains(requested)) {
                    type = null;
                }
                if (type == null) {
                    type = "DOMAIN-SUFFIX";
                }
                return ComposerUtils.mutableStateOf(type);
            }
            case 8: {
                String rule = this.value;
                String fallback = "";
                String version = null;
                if (rule != null) {
                    // Reads the option part of the rule line. A blank result skips the search,
                    // leaves version null, and the state starts as an empty string.
                    String options = SurgeConfigUtils.extractOptions(rule);
                    if (!StringUtils.isBlank(options)) {
                        ArrayList parts = SurgeConfigUtils.splitOptions(options);
                        // Search from the end so the last udp-over-tcp-version option wins
                        ListIterator iterator = parts.listIterator(parts.size());
                        Object match;
                        do {
                            if (!iterator.hasPrevious()) {
                                // No entry has the key, so match ends as null and version stays
                                // null.
                                match = null;
                                break;
                            }
                            match = iterator.previous();
                        } while (!StringComparisons.equals(StringUtils.trim(StringUtils.substringBefore((String) match, '=', "")).toString(),
                                "udp-over-tcp-version", true));
                        String entry = (String) match;
                        if (entry != null) {
                            // Takes the trimmed text after '=', which gives "2" in the example
                            // above.
                            version = StringUtils.trim(StringUtils.substringAfter(entry, '=', entry)).toString();
                        }
                    }
                }
                // A null rule, a missing option or no matching key all give an empty-string state,
                // never null.
                return ComposerUtils.mutableStateOf(version != null ? version : fallback);
            }
            case 9: {
                String rule = this.value;
                // The state is true only when the rule text contains
                // interrupt-exist-connections=true. A null rule gives false.
                return ComposerUtils.mutableStateOf(rule != null && StringUtils.contains(rule, "interrupt-exist-connections=true", true));
            }
            default: {
                String text = this.value;
                // Null becomes "", so the state never holds null.
                if (text == null) {
                    text = "";
                }
                return ComposerUtils.mutableStateOf(text);
            }
        }
    }
}
