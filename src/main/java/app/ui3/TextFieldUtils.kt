package app.ui3

import android.content.res.AssetManager
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object TextFieldUtils {
    // Single-line outlined field showing [placeholder] while empty. [modifier] is accepted but not
    // applied; the field always fills the available width.
    @Composable
    @JvmStatic
    fun PlaceholderTextField(
        value: String,
        onValueChange: (String) -> Unit,
        placeholder: String,
        modifier: Modifier = Modifier
    ) {
        // The Int argument is a percent of the shorter side, so the corners scale with the field's
        // height.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(placeholder) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(18),
            colors = textFieldColors()
        )
    }

    // Returns a copy of [array] with [key] placed at [insertionPoint] and [value] right after it;
    // the elements from [insertionPoint] on are shifted by two. For example,
    // `insertPair(["k1", "v1"], 2, "k2", "v2")` returns ["k1", "v1", "k2", "v2"].
    @JvmStatic
    fun insertPair(array: Array<Any?>, insertionPoint: Int, key: Any?, value: Any?): Array<Any?> {
        val result = arrayOfNulls<Any>(array.size + 2)
        // insertionPoint must lie in 0..array.size, or copyInto throws IndexOutOfBoundsException.
        array.copyInto(result, endIndex = insertionPoint)
        array.copyInto(
            result,
            insertionPoint + 2,
            insertionPoint,
            array.size
        )
        result[insertionPoint] = key
        result[insertionPoint + 1] = value
        return result
    }

    // Returns a copy of [array] without the two elements at [deletionPoint] and [deletionPoint] + 1.
    // For example, `removePair(2, ["k1", "v1", "k2", "v2"])` returns ["k1", "v1"].
    @JvmStatic
    fun removePair(deletionPoint: Int, array: Array<Any?>): Array<Any?> {
        // The array needs at least two elements and deletionPoint at most array.size - 2. An array
        // with fewer than two elements throws NegativeArraySizeException here.
        val result = arrayOfNulls<Any>(array.size - 2)
        array.copyInto(result, endIndex = deletionPoint)
        array.copyInto(
            result,
            deletionPoint,
            deletionPoint + 2,
            array.size
        )
        return result
    }

    /**
     * Removes a single element from an array at [removeAt] index.
     */
    @JvmStatic
    fun removeAt(removeAt: Int, array: Array<Any?>): Array<Any?> {
        // For example, removeAt(1, [a, b, c]) returns [a, c]. An empty array throws
        // NegativeArraySizeException.
        val result = arrayOfNulls<Any>(array.size - 1)
        array.copyInto(result, endIndex = removeAt)
        array.copyInto(result, removeAt, removeAt + 1, array.size)
        return result
    }

    @Composable
    @JvmStatic
    fun textFieldColors(): TextFieldColors {
        return OutlinedTextFieldDefaults.colors()
    }

    /**
     * Returns the 5 bits of [slotTable] that start at bit [effectiveIndex].
     */
    @JvmStatic
    fun extractSlotBits(slotTable: Int, effectiveIndex: Int): Int {
        // For example, extractSlotBits(704, 6) is 11, since 704 is 1011000000 in binary. Int
        // shifts use only the low five bits of the count, so an index of 32 acts as 0.
        return (slotTable shr effectiveIndex) and 31
    }

    @JvmStatic
    fun readUploadIndexHtml(manager: AssetManager): String? {
        // Any failure, such as a missing asset, returns null. `use` closes the reader even when
        // reading throws.
        return try {
            val result = manager.open("chute_upload/index.html")
                .bufferedReader()
                .use { it.readText() }
            result
        } catch (e: Throwable) {
            null
        }
    }
}
