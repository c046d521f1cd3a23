/*
 * Turns one element into an int chosen by kind. The result may be a map key, a message type code,
 * a byte length, a size or a code looked up in a table. Several kinds share the same rule, such as
 * 1, 2 and 4 for type codes, 12 and 14 for array length, and 15, 16 and the default for Context2
 * length.
 */
package app.crash;

import messages.Message;
import messages.ProtocolConfig;

import packets.Context2;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.function.ToIntFunction;

import javax.security.auth.x500.X500Principal;

import protocol.ProtocolType;

import encoding.Block;
import encoding.Codes;
import encoding.Event;
import encoding.SmallBlock;

import tracking.MessageFilter;

/**
 * Maps keys, messages and encoded values to an integer code or length, selected by kind.
 */
public final class IntMapper implements ToIntFunction {
	public final int kind;

	public IntMapper(int kind) {
		this.kind = kind;
	}

	@Override
	public final int applyAsInt(Object element) {
		switch (this.kind) {
			case 0:
				return (Integer) ((Map.Entry) element).getKey();

			case 7:
				// Counts encoded UTF-8 bytes, not characters. For example, "é" maps to 2.
				return ((String) element).getBytes(Charset.forName("UTF-8")).length;

			case 4:
				return ((Message) element).typeCode();

			case 13:
				return ((Event) element).toBytes().length;

			case 2:
				return ((Message) element).typeCode();

			case 12:
				return ((byte[]) element).length;

			case 14:
				return ((byte[]) element).length;

			case 9:
				// Adds a fixed 6 to the data length, so 10 data bytes give 16.
				return ((Block) element).data.length + 6;

			case 5:
				return ((ProtocolConfig) (Message) element).size;

			case 3:
				return ((Context2) element).encodedLength(0);

			case 6:
				// Sums the size (kind 5) of the messages that pass MessageFilter(13).
				return ((Context2) element).messages.stream().filter(new MessageFilter(13)).mapToInt(new IntMapper(5))
						.sum();

			case 10:
				// Adds a fixed 1, so 10 data bytes give 11.
				return ((SmallBlock) element).data.length + 1;

			case 11: {
				ProtocolType type = (ProtocolType) element;
				// A null lookup result throws NullPointerException on unboxing.
				return (Integer) Codes.values.get(type);
			}

			case 8:
				return ((X500Principal) element).getEncoded().length;

			case 1:
				return ((Message) element).typeCode();

			case 15:
				return ((Context2) element).length();

			case 16:
				return ((Context2) element).length();

			default:
				return ((Context2) element).length();

		}
	}
}
