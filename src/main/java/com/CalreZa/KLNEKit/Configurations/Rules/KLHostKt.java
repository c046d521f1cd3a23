package com.CalreZa.KLNEKit.Configurations.Rules;

import com.CalreZa.KLNEKit.Configurations.StringConcat;

public final class KLHostKt {
    static String withLineComment(String prefix, String comment) {
        // A null or empty comment leaves the prefix as is, with no " // " separator.
        if (comment != null && comment.length() != 0) {
            return StringConcat.concatThree(prefix, " // ", comment);
        }
        return prefix;
    }
}
