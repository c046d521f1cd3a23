/*
 * Sends each element through the owner's sender, tagged MessageSource.App, with a new mode-0
 * consumer as the third argument. Mode 0 sends a Message as it is, and other modes wrap an Integer
 * in an IntMessage.
 */
package app.crash;

import messages.IntMessage;
import messages.Message;

import routing.MessageSource;

import java.util.function.Consumer;

/**
 * Sends messages via the connector; an Integer is sent as an IntMessage.
 */
public final class ResponseConsumer implements Consumer {

	public final SessionManager owner;
	public final int mode;

	public ResponseConsumer(SessionManager owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final void accept(Object element) {
		switch (this.mode) {

			case 0: {
				Message message = (Message) element;
				SessionManager owner = this.owner;
				owner.sender.send(message, MessageSource.App,
						new ResponseConsumer(owner, 0));
				return;
			}

			default: {
				// A null Integer throws NullPointerException when it is unboxed to int.
				Integer boxed = (Integer) element;
				SessionManager owner = this.owner;
				int number = boxed;
				IntMessage message = new IntMessage();
				message.value = number;
				owner.sender.send(message, MessageSource.App,
						new ResponseConsumer(owner, 0));
				return;
			}

		}
	}
}
