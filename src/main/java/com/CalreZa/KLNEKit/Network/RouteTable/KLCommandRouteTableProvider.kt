package com.CalreZa.KLNEKit.Network.RouteTable

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection

/**
 * Reads system route tables by running a command and parsing its text output.
 *
 * @property command Command and arguments to execute. Defaults to `netstat -rn`.
 * @property runner Command runner that executes [command] and returns its output.
 */
class KLCommandRouteTableProvider(
	private val command: List<String> = listOf("netstat", "-rn"),
	private val runner: (List<String>) -> String = ::runCommand,
) : KLRouteTableProvider {
	override fun allRoutes(): List<KLRouteRecord> =
		try {
			parseNetstatOutput(runner(command))
		} catch (error: Exception) {
			val manager = KLLogManager
			val level = KLLogLevel.Warning
			// Only log when warnings pass the file log level and logging is enabled.
			if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
				manager.logFromCaller({ "Route table command provider failed: ${error.message}" }, level)
			}
			// Any failure yields no routes instead of propagating.
			emptyList()
		}

	companion object {
		private val WhitespaceRegex = Regex("\\s+")

		/**
		 * Parses route records from `netstat -rn` output.
		 *
		 * @param output Raw command output.
		 * @return Parsed IPv4 and IPv6 route records.
		 */
		fun parseNetstatOutput(output: String): List<KLRouteRecord> {
			val routes = mutableListOf<KLRouteRecord>()
			var header = emptyList<String>()
			var addressFamily = KLRouteAddressFamily.Unknown

			for (rawLine in output.lines()) {
				val line = rawLine.trim()
				if (line.isEmpty()) {
					continue
				}
				if (
					line.startsWith("Kernel IP routing table", ignoreCase = true) ||
					line.equals("IPv4 Route Table", ignoreCase = true) ||
					line.equals("Internet:", ignoreCase = true)
				) {
					addressFamily = KLRouteAddressFamily.IPv4
					// Reset the header so rows in a new section are ignored until that section's
					// own header line.
					header = emptyList()
					continue
				}
				if (
					line.startsWith("Kernel IPv6 routing table", ignoreCase = true) ||
					line.equals("IPv6 Route Table", ignoreCase = true) ||
					line.equals("Internet6:", ignoreCase = true)
				) {
					addressFamily = KLRouteAddressFamily.IPv6
					header = emptyList()
					continue
				}
				if (
					line.startsWith("Routing tables", ignoreCase = true) ||
					line.startsWith("Active Routes", ignoreCase = true)
				) {
					continue
				}
				if (line.startsWith("Persistent Routes", ignoreCase = true)) {
					// Persistent routes come with their own header, so the earlier one must not
					// apply to them.
					header = emptyList()
					continue
				}
				// Skips separator lines made of '=' and "None" placeholders.
				if (
					line.all { it == '=' } ||
					line.equals("None", ignoreCase = true)
				) {
					continue
				}
				if (line.startsWith("Destination", ignoreCase = true)) {
					header = normalizeHeader(splitColumns(line))
					continue
				}
				if (
					line.startsWith("Network Destination", ignoreCase = true) ||
					line.startsWith("If Metric Network Destination", ignoreCase = true)
				) {
					header = normalizeHeader(splitColumns(line))
					continue
				}
				// Rows before both a family marker and a header are skipped.
				if (addressFamily == KLRouteAddressFamily.Unknown || header.isEmpty()) {
					continue
				}
				recordForLine(line, header, addressFamily)?.let(routes::add)
			}

			return routes
		}

		/**
		 * Finds a column value by matching header text to the parsed values.
		 *
		 * @param values Parsed row values.
		 * @param header Parsed header columns.
		 * @param name Header name to locate.
		 * @return Matching value, or `null` when unavailable.
		 */
		private fun valueFor(
			values: List<String>,
			header: List<String>,
			name: String,
		): String? {
			val directIndex = header.indexOfFirst { it.equals(name, ignoreCase = true) }
			if (directIndex >= 0) {
				// Rows shorter than the header yield null for trailing columns rather than
				// failing.
				return values.getOrNull(directIndex)
			}

			val nameParts = splitColumns(name)
			val index =
				header
					.windowed(size = nameParts.size)
					.indexOfFirst { window ->
						window.zip(nameParts).all { (column, expected) ->
							column.equals(expected, ignoreCase = true)
						}
					}
			// If no single header column matches, look for the name's words across consecutive
			// columns. The match index is the window start, so "Next Hop" over columns [Dest,
			// Next, Hop] maps to value 1. With no match, or a name longer than the header, the
			// result is null.
			return values.getOrNull(index.takeIf { it >= 0 } ?: return null)
		}

		/**
		 * Parses an integer column or returns zero.
		 *
		 * @param values Parsed row values.
		 * @param header Parsed header columns.
		 * @param name Header name to locate.
		 * @return Integer value or `0`.
		 */
		private fun intFor(
			values: List<String>,
			header: List<String>,
			name: String,
		): Int = valueFor(values, header, name)?.toIntOrNull() ?: 0

		/**
		 * Normalizes two-word route column names from command output.
		 *
		 * @param columns Raw header columns.
		 * @return Route provider column names.
		 */
		private fun normalizeHeader(columns: List<String>): List<String> {
			// Merges two-word names so header positions line up with row values. Row values are
			// split on whitespace and never contain these pairs. For example, "Network Destination
			// Netmask Gateway Interface Metric" becomes 5 columns, matching a 5-value row.
			val normalized = mutableListOf<String>()
			var index = 0
			while (index < columns.size) {
				if (
					index + 1 < columns.size &&
					columns[index].equals("Next", ignoreCase = true) &&
					columns[index + 1].equals("Hop", ignoreCase = true)
				) {
					normalized.add("Next Hop")
					index += 2
					continue
				}
				if (
					index + 1 < columns.size &&
					columns[index].equals("Network", ignoreCase = true) &&
					columns[index + 1].equals("Destination", ignoreCase = true)
				) {
					normalized.add("Network Destination")
					index += 2
					continue
				}
				normalized.add(columns[index])
				index += 1
			}
			return normalized
		}

		/**
		 * Builds a route record for one parsed table row.
		 *
		 * @param line Raw table row.
		 * @param header Parsed header columns.
		 * @param addressFamily Address family active for the line.
		 * @return Parsed route record, or `null` when required fields are absent.
		 */
		private fun recordForLine(
			line: String,
			header: List<String>,
			addressFamily: KLRouteAddressFamily,
		): KLRouteRecord? {
			val values = splitColumns(line)
			val destination = valueFor(values, header, "Destination") ?: valueFor(values, header, "Network Destination") ?: return null
			val gateway = valueFor(values, header, "Gateway") ?: valueFor(values, header, "Next Hop") ?: return null
			// Flags is optional and defaults to empty, while destination, gateway and interface
			// are required.
			val flags = valueFor(values, header, "Flags") ?: valueFor(values, header, "Flag").orEmpty()
			val netif =
				valueFor(values, header, "Netif") ?: valueFor(values, header, "Iface") ?: valueFor(values, header, "If") ?: valueFor(values, header, "Interface")
					?: return null
			return KLRouteRecord(
				destination = destination,
				gateway = gateway,
				flags = flags,
				refs = intFor(values, header, "Refs"),
				use = intFor(values, header, "Use").takeIf { it != 0 } ?: intFor(values, header, "Metric"),
				mtu = intFor(values, header, "Mtu"),
				netif = netif,
				expire = intFor(values, header, "Expire"),
				addressFamily = addressFamily,
			)
		}

		/**
		 * Splits command output into non-empty whitespace-delimited columns.
		 *
		 * @param input Command output line.
		 * @return Parsed columns.
		 */
		private fun splitColumns(input: String): List<String> = input.split(WhitespaceRegex).filter { it.isNotEmpty() }
	}
}

/**
 * Runs a command and returns its UTF-8 output.
 *
 * @param command Executable and arguments.
 * @return Command stdout and stderr, decoded as UTF-8.
 */
private fun runCommand(command: List<String>): String {
	val process =
		ProcessBuilder(command)
			.redirectErrorStream(true)
			.start()
	// Read all output before waitFor: a child that fills the pipe buffer blocks until it is
	// drained, so waiting first could hang. Merging stderr means this single read drains both
	// streams.
	val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
	val exitCode = process.waitFor()
	// A non-zero exit throws, and allRoutes turns that into an empty list.
	if (exitCode != 0) {
		throw IllegalStateException("${command.joinToString(" ")} exited with $exitCode")
	}
	return output
}
