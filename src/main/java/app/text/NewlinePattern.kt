/*
 * Provides one precompiled regex for finding carriage-return and line-feed line breaks.
 */
package app.text

import java.util.regex.Pattern

/**
 * Compiled once when loaded and shared by all code in this module.
 */
internal val NewlinePattern = Pattern.compile("\\r|\\n|\\r\\n")
