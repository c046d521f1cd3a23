/*
 * Kinds of rewrite hit, each carrying a fixed wire name such as url-rewrite or mock.
 */
package com.CalreZa.KLNEKit.Manager;

import kotlin.enums.EnumEntriesKt;

public enum KLRewriteHitKind {
    URLRewrite("url-rewrite"),
    HeaderRewrite("header-rewrite"),
    BodyRewrite("body-rewrite"),
    /**
     * EnumEntries is used here without a type argument, so getEntries callers receive untyped
     * elements.
     */
    Mock("mock");  private static final kotlin.enums.EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String wireName;


    KLRewriteHitKind(String wireName) {
        this.wireName = wireName;
    }

    public static kotlin.enums.EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getWireName() {
        return this.wireName;
    }

}
