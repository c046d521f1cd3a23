/*
 * Applies one conversion to its argument, chosen by a selector fixed at construction: formatting
 * pairs and rule lines, checking configuration text, printing bytes, cutting comments from text,
 * parsing, a random number and picking transitions. Each branch casts obj to the type it expects,
 * so any other type throws ClassCastException. Selectors 20 and 22 give the same results, and so
 * do selector 11 and the else branch.
 */
package app.proxy.editor

import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.datastore.core.CorruptionException
import app.editor.EditorLabels
import app.ui3.ActivityTransitions
import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringOps
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.amnezia.AmneziaConfig
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import java.util.Locale
import kotlin.random.Random

class ConfigLineMapper(
	private val selector: Int,
) : (Any?) -> Any? {
	override fun invoke(obj: Any?): Any? {
		when (selector) {
			0 -> {
				return (obj as Pair<*, *>).first.toString() + "=" + obj.second
			}

			1 -> {
				val line = obj as String
				val tokens = line.split(",")
				val arrayList1 = ArrayList<String>(tokens.size)
				for (token in tokens) {
					StringOps.addEntry(arrayList1, token)
				}
				val arrayList2 = ArrayList<String>()
				for (next in arrayList1) {
					if (next.length > 0) arrayList2.add(next)
				}
				val ip = arrayList2.getOrNull(0) ?: ""
				var secondToken = arrayList2.getOrNull(1) ?: ""
				if (secondToken.isBlank()) secondToken = "http"

				var behavior: String? = null
				for (candidate in arrayList2) {
					// The match ignores letter case. With no such entry, the slot is blank and the
					// join leaves it out.
					if (candidate.startsWith("behavior=", true)) {
						behavior = candidate
						break
					}
				}
				val parts = listOf(ip, secondToken.uppercase(Locale.ROOT), behavior ?: "")
				val arrayList5 = ArrayList<String>()
				for (s6 in parts) {
					if (!s6.isBlank()) arrayList5.add(s6)
				}
				return arrayList5.joinToString(" | ")
			}

			2 -> {
				return EditorLabels.labelFor(obj as String)
			}

			3 -> {
				return (obj as String)
			}

			4 -> {
				return (obj as ph.y_2<*>).a
			}

			5 -> {
				FormComponents.localStyle
				return Unit
			}

			6 -> {
				// dup returns a new descriptor that the caller must close, separate from the one
				// passed in.
				return (obj as ParcelFileDescriptor).dup()
			}

			7 -> {
				// Masking gives the unsigned value, so byte -1 gives "255".
				return ((obj as Byte).toInt() and 0xFF).toString()
			}

			8 -> {
				val line = obj as KLLine
				return line.lineNum.toString() + ":" + line.oriString
			}

			9 -> {
				val content = obj as String
				try {
					KLConfiguration(content = content)
				} catch (e: Exception) {
					// Returns the failure text, or the exception's own text when it has no
					// message. Null means the content was accepted.
					return e.message ?: e.toString()
				}
				return null
			}

			10 -> {
				Log.w(
					"FirebaseSessions",
					"CorruptionException in session configs DataStore",
					obj as CorruptionException,
				)
				return nc.i.b
			}

			11 -> {
				return !(obj as String).isBlank()
			}

			12 -> {
				return (obj as String).startsWith("interval=", false)
			}

			13 -> {
				// "a=b=c" gives "b=c". Text with no '=' comes back whole.
				return (obj as String).substringAfter('=')
			}

			14 -> {
				// nextInt yields 0 to 0x7FFEFFFF, so the sum lies between 65536 and Int.MAX_VALUE
				// and cannot overflow.
				return Random.nextInt(0x7FFF0000) + 65536
			}

			15 -> {
				return (obj as Sequence<*>).iterator()
			}

			16 -> {
				return obj == null
			}

			17 -> {
				l0.u_2.a
				return true
			}

			18 -> {
				return true
			}

			19 -> {
				m2.q_2.l.a(obj as m2.j, true)
				return Unit
			}

			20 -> {
				val line = obj as KLLine
				val error = line.error ?: "Configuration error"
				return "Line " + line.lineNum + ": " + error
			}

			21 -> {
				// The byte is printed unsigned, so -1 gives "ff" and 10 gives "0a".
				return String.format("%02x", obj as Byte)
			}

			22 -> {
				val line = obj as KLLine
				val error = line.error ?: "Configuration error"
				return "Line " + line.lineNum + ": " + error
			}

			23 -> {
				return (obj as KLRule).direction
			}

			24 -> {
				// Anything of another type, including null, gives null.
				return obj as? ni.r_2
			}

			25 -> {
				return AmneziaConfig.Companion.parse(obj as String)
			}

			26 -> {
				val scope = obj as s.n_2<*>
				return ActivityTransitions.visibilityTransform(scope.c() != null)
			}

			27 -> {
				val scope = obj as s.n_2<*>
				return ActivityTransitions.slideTransform(
					(scope.c() as Number).toInt() > (scope.a() as Number).toInt()
				)
			}

			28 -> {
				// "  direct # note" gives "direct". Text without '#' is only trimmed.
				return (obj as String).substringBefore('#').trim()
			}

			else -> {
				// Takes every selector not listed above, negative ones included, and needs a
				// String.
				return !(obj as String).isBlank()
			}
		}
	}
}
