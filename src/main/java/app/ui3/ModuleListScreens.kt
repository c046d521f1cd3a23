/*
 * Shows the module list through the shared editable list panel and parses strings as JSON.
 * String.parseJson wraps the string in a reader, parses one element through parseJsonReader, then
 * requires the document to end there. parseJsonReader sets field b to true for the parse and
 * restores the old value even when parsing throws.
 */
package app.ui3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.CalreZa.KLNEKit.TUN.TCP.DispatchingFunction
import com.calreza.chute.R
import java.io.IOException
import java.io.StringReader

/**
 * Module list editor.
 */

@Composable

public fun ModuleListEditor(

	items: ArrayList<Any>,

	onAdd: () -> Unit,

	onEdit: (Any) -> Unit,

	onDelete: (Any) -> Unit,

	onDuplicate: (Any) -> Unit,

	onReorder: (Any, Any) -> Unit,

) {

	// remember keeps one DispatchingFunction instance across recompositions.
	EditableListPanel(

		title = getStringRes(R.string.el_title_modules),

		items = items,

		emptyMessage = getStringRes(R.string.el_no_modules),

		onAdd = onAdd,

		onEdit = onEdit,

		onDelete = onDelete,

		onReorder = onReorder,

		onDuplicate = onDuplicate,

		toDisplayText = remember { DispatchingFunction(29) },

	)

}

/** Parses one element leniently, restoring the reader's lenient flag afterwards. */
public fun wc.b_2.parseJsonReader(): pc.o_2 {

	val previous = b

	b = true

	try {

		return rc.d.i(this)

	} catch (e: StackOverflowError) {

		// Stack and memory exhaustion during parsing are rethrown as one exception type that names
		// the source.
		throw b7.f0_2("Failed parsing JSON source: $this to Json", e, 12)

	} catch (e: OutOfMemoryError) {

		throw b7.f0_2("Failed parsing JSON source: $this to Json", e, 12)

	} finally {

		b = previous

	}

}

/** Parses this string as a single JSON document. */
public fun String.parseJson(): pc.o_2 {

	val reader = StringReader(this)

	try {

		val jsonReader = wc.b_2(reader)

		val element = jsonReader.parseJsonReader()

		// Elements of type pc.q_2 skip the trailing-content check.
		if (element !is pc.q_2) {

			// 10 is the token code for the end of the document.
			if (jsonReader.L() != 10) {

				throw pc.t_2("Did not consume the entire document.", 12)

			}

		}

		return element

	} catch (e: wc.d) {

		throw pc.t_2(e, 12)

	} catch (e: IOException) {

		throw pc.p_2(e, 12)

	} catch (e: NumberFormatException) {

		throw pc.t_2(e, 12)

	}

}
