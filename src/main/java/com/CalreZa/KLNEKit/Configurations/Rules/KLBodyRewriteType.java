/*
 * Lists the body rewrite kinds, each with the rule name string it is written as, and classifies
 * each kind two ways: whether it uses JSONPath and whether it applies to requests.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLBodyRewriteType {
    RESPONSE("response"),
    REQUEST("request"),
    JSONPATH_RESPONSE("jsonpath-response"),
    JSONPATH_REQUEST("jsonpath-request"),
    JQ_RESPONSE("jq-response"),
    JQ_REQUEST("jq-request");

    /**
     * Built once from values() and shared through getEntries.
     */
    private static final EnumEntries<KLBodyRewriteType> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String ruleName;

    KLBodyRewriteType(String ruleName) {
        this.ruleName = ruleName;
    }

    public static EnumEntries<KLBodyRewriteType> getEntries() {
        return $ENTRIES;
    }

    public String getRuleName() {
        return this.ruleName;
    }

    public boolean isJsonPath() {
        return this == JSONPATH_REQUEST || this == JSONPATH_RESPONSE;
    }

    public boolean isRequest() {
        // Returns true for the three request kinds; RESPONSE, JSONPATH_RESPONSE and JQ_RESPONSE
        // all give false.
        return this == REQUEST || this == JSONPATH_REQUEST || this == JQ_REQUEST;
    }
}
