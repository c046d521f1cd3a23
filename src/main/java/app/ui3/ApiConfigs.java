/*
 * Turns an HTTP control endpoint URL and an optional secret into either a StartConfig or a
 * RejectReason, both returned as a ToggleCallback. resolveControlApi checks three things in order
 * and stops at the first failure: the URL is present, the port is positive, and a non-loopback
 * host has a usable secret. Two small helpers sit beside it: one puts a StateHolder back to the
 * idle singleton, and the other two throw an EOFException without declaring it.
 */
package app.ui3;

import app.collections.EmptyList;
import core.FailureResult;
import messages.MessageBuilder;
import state.IdleState;
import state.StateHolder;
import support.Helpers;
import text.StringUtils;
import app.ui.RejectReason;
import app.ui.StartConfig;

import com.calreza.chute.R;

import java.io.EOFException;
import java.net.InetAddress;
import java.net.URL;

public abstract class ApiConfigs {

	/**
	 * Writes the shared IdleState.INSTANCE into the holder's state, so every reset points at the
	 * same object.
	 */
	public static final void resetState(StateHolder receiver) {
		IdleState idle = IdleState.INSTANCE;
		receiver.state.setValue(idle);
	}

	/**
	 * sneakyThrow throws by itself, so the outer throw is never reached; it only lets the
	 * statement end the method under Java's flow rules while the checked EOFException escapes
	 * undeclared.
	 */
	public static final void throwWriteEof(int available, int count) {
		throw ApiConfigs.<RuntimeException>sneakyThrow(new EOFException(Helpers.concat(available, "Unable to discard ", count, " bytes: only ", " available for writing")));
	}

	public static final void throwReadEof(int available, int count) {
		throw ApiConfigs.<RuntimeException>sneakyThrow(new EOFException(Helpers.concat(available, "Unable to discard ", count, " bytes: only ", " available for reading")));
	}

	public static ToggleCallback resolveControlApi(URL externalHttpController, String externalHttpSecret) {
    EmptyList requestedPorts = EmptyList.INSTANCE;
    if (externalHttpController == null) {
        return new RejectReason(
                "external-http-controller is not configured",
                R.string.cp_http_api_error_not_configured,
                requestedPorts
        );
    }
    int port = externalHttpController.getPort();
    if (port <= 0) {
        return new RejectReason(
                "HTTP control API port is invalid",
                R.string.cp_http_api_error_port_invalid,
                requestedPorts
        );
    }
    String address = externalHttpController.getHost();
		if (address == null) {
			address = "";
		}

		address = StringUtils.isBlank(address) ? "127.0.0.1" : address;
    String secret = externalHttpSecret;
    if (secret == null || StringUtils.isBlank(secret)) {
        secret = null;
    }
    // "none" counts as no secret for the remote-bind check
    String normalizedSecret = secret != null && !secret.equalsIgnoreCase("none") ? secret : null;
    boolean isLoopback;
    // These three literals skip name resolution; any other host goes through
    // InetAddress.getByName, which may do a DNS lookup.
    if (address.equals("localhost") || address.equals("::1") || address.equals("127.0.0.1")) {
        isLoopback = true;
    } else {
        Object lookup;
        try {
            lookup = InetAddress.getByName(address).isLoopbackAddress();
        } catch (Throwable e) {
            lookup = Results.failure(e);
        }
        // an unresolvable host is treated as remote
        isLoopback = (Boolean) (lookup instanceof FailureResult ? Boolean.FALSE : lookup);
    }
    // Only a remote bind without a usable secret is refused; a loopback bind passes even when the
    // secret is null or "none".
    if (!isLoopback && normalizedSecret == null) {
        return new RejectReason(
                MessageBuilder.build("HTTP control API remote bind ", port, address, ":", " requires an explicit external-http-secret; a loopback bind may omit it and gets a generated session token."),
                R.string.cp_http_api_error_remote_needs_secret,
                PolicyUi.singletonListOf(address + ":" + port)
        );
    }
    // StartConfig receives secret rather than normalizedSecret, so a "none" secret still reaches
    // it on a loopback bind.
    return new StartConfig(address, port, secret);
}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
