package com.CalreZa.KLNEKit.Manager;

import app.util2.ConvertersKt;

public enum KLRewriteHitKind {
    URLRewrite("url-rewrite"),
    HeaderRewrite("header-rewrite"),
    BodyRewrite("body-rewrite"),
    /**
     * Wire names are lowercase and hyphenated, so URLRewrite becomes url-rewrite, while Mock is
     * simply mock.
     */
    Mock("mock");  private static final enums.EnumEntryList $ENTRIES = ConvertersKt.wrapEntries(values());
    private final String wireName;


    KLRewriteHitKind(String wireName) {
        this.wireName = wireName;
    }

    public static enums.EnumEntryList getEntries() {
        return $ENTRIES;
    }

    public final String getWireName() {
        return this.wireName;
    }

}
