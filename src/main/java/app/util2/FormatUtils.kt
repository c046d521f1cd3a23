/*
 * Collects small helpers: two identical time conversions that delegate to the target unit's a
 * field, a thrower for an unsupported UCS-4 endianness, and a lenient formatter that fills %s
 * placeholders and turns failing toString calls into markers.
 */
package app.util2

import java.io.CharConversionException
import java.util.logging.Level
import java.util.logging.Logger

object FormatUtils {

    @JvmStatic
    fun convertDuration(
        duration: Long,
        sourceUnit: li.c_2,
        targetUnit: li.c_2
    ): Long {
        return targetUnit.a.convert(duration, sourceUnit.a)
    }

    @JvmStatic
    fun convertTimeUnits(
        time: Long,
        sourceUnit: li.c_2,
        targetUnit: li.c_2
    ): Long {
        return targetUnit.a.convert(time, sourceUnit.a)
    }

    @JvmStatic
    @Throws(CharConversionException::class)
    fun throwUnsupportedEndianness(endianness: String) {
        throw CharConversionException("Unsupported UCS-4 endianness ($endianness) detected")
    }

    @JvmStatic
    fun formatMessage(template: String, vararg args: Any?): String {
        // The arguments are replaced in place by their string forms
        @Suppress("UNCHECKED_CAST")
        val safeValues = args as Array<Any?>
        for (index in safeValues.indices) {
            val item = safeValues[index]
            // null becomes the text null. A toString that throws an Exception is logged as a
            // warning and replaced by a marker of the form <Type@hash threw ExceptionType>.
            safeValues[index] = if (item == null) {
                "null"
            } else {
                try {
                    item.toString()
                } catch (error: Exception) {
                    val fallback = "${item.javaClass.name}@${Integer.toHexString(System.identityHashCode(item))}"
                    Logger.getLogger("com.google.common.base.Strings")
                        .logp(
                            Level.WARNING,
                            "com.google.common.base.Strings",
                            "lenientToString",
                            "Exception during lenientFormat for ".plus(fallback),
                            error
                        )
                    "<$fallback threw ${error.javaClass.name}>"
                }
            }
        }

        // The capacity allows 16 characters per argument on top of the template.
        val builder = StringBuilder(template.length + safeValues.size * 16)
        var templateIndex = 0
        var valueIndex = 0

        // Placeholders are filled in order. When arguments run out first, the rest of the
        // template, including any leftover %s, is copied as is, so "%s and %s" with the single
        // argument "x" gives "x and %s".
        while (valueIndex < safeValues.size) {
            val placeholderIndex = template.indexOf("%s", templateIndex)
            if (placeholderIndex == -1) {
                break
            }
            builder.append(template, templateIndex, placeholderIndex)
            builder.append(safeValues[valueIndex++])
            templateIndex = placeholderIndex + 2
        }

        builder.append(template, templateIndex, template.length)
        // Arguments left over after the last placeholder are appended in brackets, so "a %s" with
        // 1 and 2 gives "a 1 [2]".
        if (valueIndex < safeValues.size) {
            builder.append(" [")
            builder.append(safeValues[valueIndex++])
            while (valueIndex < safeValues.size) {
                builder.append(", ")
                builder.append(safeValues[valueIndex++])
            }
            builder.append(']')
        }

        return builder.toString()
    }
}
