/*
 * A single predicate class whose behaviour is chosen by kind, and which tests each value against
 * the one argument captured at construction. Some kinds compare fields directly, such as secrets,
 * header types, addresses, ids, limits or deadlines. Kinds 1 to 5, 9 and 10 pass the argument and
 * value to static helpers on KLTimerManager, KLUDPTunnelManager or KLNotificationCenter. Each kind
 * expects particular types for both the argument and the value, and a mismatch throws
 * ClassCastException.
 */
package app.crash;

import app.ui.DispatchLambda3;

import com.CalreZa.KLNEKit.Manager.HealthProbe;
import com.CalreZa.KLNEKit.Manager.KLTimerManager;
import com.CalreZa.KLNEKit.Manager.TimerDelegateFilter;
import com.CalreZa.KLNEKit.Tunnel.UDP.KLUDPTunnelManager;
import com.CalreZa.KLNEKit.Tunnel.UDP.UDPSession;
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter;

import messages.DataMessage;
import messages.PacketHeader;
import messages.ProtocolConfig;

import net.PeerSocket;

import notifications.PendingNotification;

import protocol.ProtocolEntry;

import streams.StreamRegistry;

import tracking.Span;

import timing.Backoff;

import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Predicate variants selected by kind, each testing an object against the captured argument.
 */
public final class EventFilter implements Predicate {
	public final Object arg;
	public final int kind;
	public EventFilter(int kind, Object arg) {
		this.kind = kind;
		this.arg = arg;
	}

	@Override
	public final boolean test(Object value) {
		switch (this.kind) {
			case 0: {
				SecretKeyStore keyStore = (SecretKeyStore) this.arg;
				Map.Entry entry = (Map.Entry) value;
				// The value is a map entry, and it passes when the SessionEntry's key bytes equal
				// the store's current secret.
				return Arrays.equals(((SessionEntry) entry.getValue()).bytes, keyStore.secret);
			}

			case 1:
				return KLTimerManager.matchesProbe((HealthProbe) this.arg, value);

			case 2:
				return KLTimerManager.matchesDelegate((TimerDelegateFilter) this.arg, value);

			case 3:
				return KLTimerManager.matchesProbeTask((HealthProbe) this.arg, value);

			case 4:
				return KLUDPTunnelManager.matchesSession((UDPSession) this.arg, value);

			case 5:
				return KLUDPTunnelManager.matchesSessionKey((UDPSession) this.arg, value);

			case 6: {
				ProtocolConfig config = (ProtocolConfig) this.arg;
				// Only the low two bits of flags count. For example, flags 6 (binary 110) gives 2,
				// so only headers of type 2 pass.
				return ((PacketHeader) value).type == (config.flags & 3);
			}

			case 7: {
				PeerSocket socket = (PeerSocket) this.arg;
				DatagramPacket packet = (DatagramPacket) value;
				// Both the sender address and the port must match the socket.
				return packet.getAddress().equals(socket.address) && packet.getPort() == socket.port;
			}

			case 8: {
				DataMessage message = (DataMessage) this.arg;
				// Compares the span's numeric id against the message sequence as long values.
				return ((Span) value).data.id().longValue() == message.sequence;
			}

			case 9:
				return KLNotificationCenter.matchesNotification((PendingNotification) this.arg, value);

			case 10:
				return KLNotificationCenter.matchesDispatch((DispatchLambda3) this.arg, value);

			case 11: {
				ProtocolEntry entry = (ProtocolEntry) this.arg;
				return ((ProtocolEntry) value).id == entry.id;
			}

			case 12: {
				StreamRegistry registry = (StreamRegistry) this.arg;
				Long key = (Long) value;
				// Passes stream ids that are already present in the registry's byId map.
				return registry.byId.containsKey(key);
			}

			case 13: {
				Long limit = (Long) this.arg;
				// The comparison is inclusive, so a value equal to the limit passes. A null value
				// or limit throws NullPointerException on unboxing.
				return (Long) value <= limit;
			}

			default: {
				Backoff backoff = (Backoff) this.arg;
				Span span = (Span) value;
				// The comparison is strict, so a span stamped exactly at the deadline fails.
				return span.timestamp.isAfter(backoff.deadline);
			}

		}
	}
}
