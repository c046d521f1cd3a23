/*
 * A single predicate class whose test is chosen by kind. Kinds 0 to 5 check a SessionEntry counter
 * (directly or through a map entry) against statuses 1 and 4 using StatusCheck. Kinds 6 to 10
 * inspect JSON request values and creator candidates. Kinds 11 to 17 sort messages by type. Kinds
 * 19 and 20 classify Android ApplicationExitInfo reasons, and kinds 21 to 28 and the default query
 * Span state.
 */
package app.crash;

import android.app.ApplicationExitInfo;
import android.system.OsConstants;

import json.Request;

import messages.AckMessage;
import messages.CloseMessage;
import messages.CodedMessage;
import messages.DataMessage;
import messages.ErrorMessage;
import messages.HandshakeMessage;
import messages.HelloMessage;
import messages.Message;
import messages.PingMessage;

import introspect.AnnotatedMethod;
import introspect.CreatorCandidate;

import annotations.CreatorMode;

import status.StatusCheck;

import tracking.Span;

import jsonnode.Constant;
import jsonnode.NullRequest;
import jsonnode.NumberRequest;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Predicate over session entries, JSON values, messages, exit infos and spans, selected by kind.
 */
public final class StateFilter implements Predicate {

	public final int kind;

	public StateFilter(int kind) {
		this.kind = kind;
	}

	@Override
	public final boolean test(Object value) {
		switch (this.kind) {
			case 0:
				return !StatusCheck.matches(((SessionEntry) ((Map.Entry) value).getValue()).counter, 4);

			case 1:
				return !StatusCheck.matches(((SessionEntry) value).counter, 4);

			case 2:
				return !StatusCheck.matches(((SessionEntry) ((Map.Entry) value).getValue()).counter, 4);

			case 3:
				return !StatusCheck.matches(((SessionEntry) value).counter, 4);

			case 4: {
				int counter = ((SessionEntry) value).counter;
				// Passes only entries whose counter matches neither status 1 nor status 4.
				return !StatusCheck.matches(counter, 1) && !StatusCheck.matches(counter, 4);
			}

			case 5:
				return StatusCheck.matches(((SessionEntry) value).counter, 1);

			case 6: {
				Request request = (Request) value;
				return !(request instanceof NullRequest);
			}

			case 7: {
				Request request = (Request) value;
				return (request instanceof Constant || request instanceof NumberRequest)
						&& Double.isInfinite(request.doubleValue());
			}

			case 8: {
				Request request = (Request) value;
				return request.isNumber() && Double.isNaN(request.doubleValue());
			}

			case 9: {
				Request request = (Request) value;
				if (request.isNumber()) {
					double number = request.doubleValue();
					// The bound is Double.MIN_NORMAL, so finite numbers pass only when they are
					// normal. For example, 1.0 passes, while 0.0 and 1e-310 fail. NaN fails
					// because every comparison with it is false.
					if (!Double.isInfinite(number)
							&& (number <= -2.2250738585072014e-308 || 2.2250738585072014e-308 <= number))
						return true;
				}
				return false;
			}

			case 10: {
				CreatorCandidate candidate = (CreatorCandidate) value;
				// A candidate fails only when it is a one-parameter method taking a String and its
				// mode is not PROPERTIES.
				return ((AnnotatedMethod) candidate.member).method.getParameterCount() != 1
						|| ((AnnotatedMethod) candidate.member).parameterType(0) != String.class
						|| candidate.mode == CreatorMode.PROPERTIES;
			}

			case 11:
				return ((Message) value) instanceof CodedMessage;

			case 12: {
				Message message = (Message) value;
				// && binds tighter than ||, so the code 28 check applies only to CodedMessage, and
				// the other listed types pass regardless of code.
				return message instanceof HandshakeMessage
						|| message instanceof PingMessage
						|| message instanceof DataMessage
						|| message instanceof AckMessage
						|| message instanceof CodedMessage
								&& ((CodedMessage) message).code == 28;
			}

			case 13: {
				Message message = (Message) value;
				return message instanceof AckMessage
						|| message instanceof DataMessage
						|| message instanceof CloseMessage
						|| message instanceof ErrorMessage
						|| message instanceof HelloMessage;
			}

			case 14: {
				Message message = (Message) value;
				return message instanceof HandshakeMessage
						|| message instanceof PingMessage
						|| message instanceof DataMessage
						|| message instanceof AckMessage
						|| message instanceof CodedMessage
								&& ((CodedMessage) message).code == 28;
			}

			case 15:
				return ((Message) value) instanceof DataMessage;

			case 16:
				return ((Message) value).needsAck();

			case 17: {
				Message message = (Message) value;
				return message.needsAck() || message instanceof HandshakeMessage;
			}

			case 18:
				return ((Integer) value).intValue() != 0;

			case 19:
				// Reason 6 is ApplicationExitInfo.REASON_ANR.
				return ((ApplicationExitInfo) value).getReason() == 6;

			case 20: {
				ApplicationExitInfo info = (ApplicationExitInfo) value;
				// Reason 3 is REASON_LOW_MEMORY, and it counts only when the description mentions
				// "OOM".
				boolean outOfMemory = info.getReason() == 3 && info.getDescription() != null
						&& info.getDescription().contains("OOM");
				// Reason 2 is REASON_SIGNALED, and it counts only when the signal was SIGKILL.
				boolean killed = info.getReason() == 2 && info.getStatus() == OsConstants.SIGKILL;
				return outOfMemory || killed;
			}

			case 21:
				return ((Span) value).data.isLocal();

			case 22: {
				Span span = (Span) value;
				// The check and the claim happen under the span's lock, so among concurrent
				// callers only one gets true for an unclaimed, unfinished span.
				synchronized (span) {
					// The assignment evaluates to true, and it also marks the span claimed so
					// later tests return false.
					return !span.claimed && !span.finished ? span.claimed = true : false;
				}
			}

			case 23:
				return ((Span) value).isActive();

			case 24:
				return ((Span) value).isActive();

			case 25:
				return ((Span) value).isOpen();

			case 26:
				return ((Span) value).isActive();

			case 27:
				return ((Span) value).isOpen();

			case 28:
				return ((Span) value).isOpen();

			default:
				return ((Span) value).data.isLocal();
		}
	}
}
