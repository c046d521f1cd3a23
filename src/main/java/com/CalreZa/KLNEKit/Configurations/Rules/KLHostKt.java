/*
 * Appends " // " and the comment to the prefix, so "a" and "b" give "a // b"; a null or empty
 * comment returns the prefix unchanged.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;


public final class KLHostKt {
    static String withLineComment(String prefix, String comment) {
        if (comment != null && comment.length() != 0) {
            return prefix + " // " + comment;
        }
        return prefix;
    }
}
