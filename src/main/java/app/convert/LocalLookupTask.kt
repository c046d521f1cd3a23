package app.convert

import java.io.File
import java.util.Locale

/** Orders files by name, ignoring case. */
val fileNameOrder: Comparator<File> = compareBy { it.name.lowercase(Locale.US) }
