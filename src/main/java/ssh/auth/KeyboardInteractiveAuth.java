/*
 * Implements keyboard-interactive authentication by passing every prompt to a
 * KeyboardInteractiveHandler. buildRequest announces the method with the handler's submethods.
 * Each USERAUTH_60 reply is then read as an info request, and its prompts are answered one by one
 * through the handler. The answers go back in a single USERAUTH_INFO_RESPONSE, and retry decisions
 * also come from the handler.
 */
package ssh.auth;

import common.Buffer2;
import common.BufferException;
import common.MessageType;

import java.util.List;

import userauth.AuthException;
import userauth.UserAuth;

import util.CharHolder;

public final class KeyboardInteractiveAuth extends AuthMethod {

    public final KeyboardInteractiveHandler kiHandler;

    public KeyboardInteractiveAuth(KeyboardInteractiveHandler kiHandler) {
        super("keyboard-interactive");
        this.kiHandler = kiHandler;
    }

    @Override
    public void handlePacket(MessageType packet, Buffer2 buf) {
        try {
            if (packet == MessageType.USERAUTH_60) {
                int numRequests;
                CharHolder[] responses;

                try {
                    kiHandler.init(createAuthInfo(), buf.readString(), buf.readString());
                    // Reads past the language tag; its value is not used.
                    buf.readString();
                    long promptCount = buf.readUInt32();
                    // Each prompt takes at least one byte, so a count above the remaining bytes
                    // cannot be valid and is rejected before the array is sized; e.g. 1000 prompts
                    // with 40 bytes left fails here.
                    if (promptCount > buf.available()) {
                        throw new AuthException("Invalid number of prompts: " + promptCount);
                    }
                    numRequests = (int) promptCount;
                    responses = new CharHolder[numRequests];
                    for (int i = 0; i < numRequests; i++) {
                        String question = buf.readString();
                        boolean echo = buf.readByte() != 0;

                        log.logPair("Requesting response for challenge `{}`; echo={}", question, echo);
                        responses[i] = new CharHolder(kiHandler.getResponse(question, echo));
                    }
                } catch (BufferException be) {
                    // Truncated packet data surfaces as an authentication failure.
                    throw new AuthException(be);
                }

                Buffer2 resp = new Buffer2(MessageType.USERAUTH_INFO_RESPONSE);
                resp.putUInt32(numRequests);
                for (CharHolder r : responses) {
                    resp.putSensitive((char[]) r.value);
                }
                ((UserAuth) session.owner).transport.write(resp);
            } else {
                super.handlePacket(packet, buf);
            }
        } catch (Throwable t) {
            // Rethrows the original exception unchanged, so a checked AuthException escapes
            // although this override declares none.
            throw rethrow(t);
        }
    }

    @Override
    public Buffer2 buildRequest() throws AuthException {
        Buffer2 req = super.buildRequest();
        // An empty language tag precedes the submethod list.
        req.putString("");
        // Joins submethods with commas, e.g. ["pam", "otp"] becomes "pam,otp"; an empty list
        // yields an empty string.
        StringBuilder sb = new StringBuilder();
        for (String s : (List<String>) kiHandler.getSubmethods()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(s);
        }

        req.putString(sb.toString()); // submethods (comma-delimited list)
        return req;
    }

    @Override
    public boolean canRetry() {
        return kiHandler.shouldRetry();
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
