/*
 * Implements both the password and publickey SSH authentication methods in one class, choosing the
 * behavior from mode on every call. Password mode sends the password held by the registry, and it
 * answers a USERAUTH_60 change request only when keyAlgorithms holds a cache. Publickey mode first
 * sends an unsigned query for the key. When the server answers USERAUTH_60, it sends the same
 * request again, signed with the private key over the session id and request bytes.
 * findKeyAlgorithm builds the candidate algorithm list lazily, and canRetry steps through that
 * list one entry per failed attempt.
 */
package ssh.auth;

import common.Buffer2;
import common.BufferException;
import common.CryptoException;
import common.FlushAction;
import common.Keys;
import common.MessageType;
import common.OwnerAction;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import keys.KeyProvider;

import registry.CleanupRegistry;

import signing.AlgorithmProvider;

import sources.ConcreteReaderSource;

import state.SizedCache;

import transport.Transport;
import transport.TransportException;

import tree.NamedNode;
import tree.NodeRef;

import userauth.AuthException;
import userauth.UserAuth;

/**
 * Mode 0 is password with a CleanupRegistry credential; any other mode is publickey with a
 * KeyProvider. keyAlgorithms stays null in password mode and holds a LinkedList of candidate
 * algorithms in publickey mode.
 */
public final class PublicKeyOrPasswordAuth extends AuthMethod {

    public final int mode;
    public final Object credential;
    public Object keyAlgorithms;
    public static final SizedCache DEFAULT_CACHE;

    static {
        DEFAULT_CACHE = new SizedCache(16);
    }

    public PublicKeyOrPasswordAuth(CleanupRegistry passwordFinder) {
        super("password");
        this.mode = 0;
        this.credential = passwordFinder;
        // In password mode no new password is available, so this stays null and a change request
        // below is refused.
        this.keyAlgorithms = null;
    }

    public PublicKeyOrPasswordAuth(KeyProvider keyProvider) {
        super("publickey");
        this.mode = 1;
        this.credential = keyProvider;
    }

    @Override
    public void handlePacket(MessageType packet, Buffer2 buf) {
        try {
            switch (mode) {
                case 0: {
                    final SizedCache pwdCache = (SizedCache) keyAlgorithms;

                    // Because of the cast, a change request is honored only when keyAlgorithms
                    // holds a SizedCache; in this mode the constructor leaves it null.
                    if (packet == MessageType.USERAUTH_60 && pwdCache != null) {
                        log.info("Received SSH_MSG_USERAUTH_PASSWD_CHANGEREQ.");

                        try {
                            // Skips the prompt and language strings of the change request.
                            buf.readString();
                            buf.readString();
                            createAuthInfo();
                            final Buffer2 req = super.buildRequest();
                            // TRUE marks this as a password-change request, followed by the
                            // current password from the registry and then the new-password field.
                            req.putByte((byte) 1);  // Boolean: TRUE
                            req.putSensitive(((CleanupRegistry) credential).getPassword());
                            req.putSensitive(null);
                            ((UserAuth) session.owner).transport.write(req);
                        } catch (BufferException be) {
                            // Malformed request data is reported as a transport error.
                            throw new TransportException(be);
                        }
                    } else if (packet == MessageType.USERAUTH_60) {
                        throw new AuthException(
                                "Password change request received; unsupported operation (newPassword was 'null')");
                    } else {
                        super.handlePacket(packet, buf);
                    }
                    break;
                }
                default:
                    // In publickey mode USERAUTH_60 means the server accepts the offered key, so
                    // the request is rebuilt with the signature flag set.
                    if (packet == MessageType.USERAUTH_60) {
                        log.debug("Key acceptable, sending signed request");
                        Transport forSigning = ((UserAuth) session.owner).transport;
                        Buffer2 signedReq = buildPublicKeyRequest(true);

                        KeyProvider keyProvider = (KeyProvider) credential;
                        PrivateKey pk;
                        try {
                            KeyPair kp = keyProvider.keyPair;
                            // The key pair is loaded once and cached on the provider, so later
                            // signatures reuse it without reading the key again.
                            if (kp == null) {
                                kp = keyProvider.loadKeyPair();
                                keyProvider.keyPair = kp;
                            }
                            pk = kp.getPrivate();
                        } catch (IOException e) {
                            throw new AuthException("Problem getting private key from " + keyProvider, e);
                        }

                        Keys type = Keys.fromKey(pk);
                        AlgorithmProvider signer;
                        try {
                            // Uses the current head of the candidate list for this key type; a
                            // missing algorithm becomes an AuthException.
                            signer = (AlgorithmProvider) findKeyAlgorithm(type).factory
                                    .create();
                        } catch (TransportException e) {
                            throw new AuthException("No KeyAlgorithm configured for key " + type);
                        }

                        Signature signature = signer.signature;
                        try {
                            signature.initSign(pk);
                        } catch (InvalidKeyException ike) {
                            throw new CryptoException(ike.getMessage(), ike);
                        }

                        // The session id is placed ahead of the request before signing
                        FlushAction buffer = new FlushAction();
                        byte[] arr = ((UserAuth) session.owner).transport.exchange.sessionId;
                        buffer.putBytes(Arrays.copyOf(arr, arr.length));
                        // Only the unread part of the request, from readPos for available() bytes,
                        // follows the session id; e.g. a 32-byte session id and 120 unread bytes
                        // give 152 bytes written to the buffer.
                        final int frameLength = signedReq.available();
                        buffer.ensureCapacity(frameLength);
                        System.arraycopy(
                                signedReq.data, signedReq.readPos, buffer.data, buffer.writePos, frameLength);
                        // arraycopy bypasses the buffer's own bookkeeping, so writePos is advanced
                        // by hand to cover the copied bytes.
                        buffer.writePos += frameLength;
                        byte[] toBeSigned = buffer.compactData();
                        // The signer is fed the assembled bytes; sign() below then runs on the
                        // Signature taken from this same signer.
                        signer.update(toBeSigned.length, toBeSigned);

                        String algName = signer.name;
                        final byte[] signature1;
                        try {
                            signature1 = signature.sign();
                        } catch (SignatureException se) {
                            throw new CryptoException(se.getMessage(), se);
                        }
                        // The raw signature is converted to the signer's encoding, then wrapped
                        // with the algorithm name and appended to the request as one byte string.
                        byte[] signatureEncoded = signer.encode(signature1);
                        FlushAction sigBuf = new FlushAction();
                        sigBuf.putString(algName);
                        sigBuf.putBytes(signatureEncoded);
                        signedReq.putBytes(sigBuf.compactData());

                        forSigning.write(signedReq);
                    } else {
                        super.handlePacket(packet, buf);
                    }
                    break;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public Buffer2 buildRequest() throws AuthException {
        switch (mode) {
            case 0: {
                ConcreteReaderSource authInfo = createAuthInfo();
                log.logWith(authInfo, "Requesting password for {}");
                Buffer2 req = super.buildRequest();
                // FALSE: a plain password login, not a change request.
                req.putByte((byte) 0);  // Boolean: FALSE
                req.putSensitive(((CleanupRegistry) credential).getPassword());
                return req;
            }
            default:
                return buildPublicKeyRequest(false);
        }
    }

    @Override
    public boolean canRetry() {
        switch (mode) {
            case 0: {
                // Password attempts are never retried; the auth info built here is discarded.
                createAuthInfo();
                return false;
            }

            default:
                // Each failed attempt drops the algorithm just tried, and retry is allowed while
                // others remain. For example, [a, b] becomes [b] and returns true, while [a]
                // becomes empty and returns false. With no list built yet there is nothing to
                // retry.
                LinkedList kas = (LinkedList) keyAlgorithms;
                if (kas != null) {
                    kas.poll();
                    return !((LinkedList) keyAlgorithms).isEmpty();
                }
                return false;
        }
    }

    /**
     * Builds the publickey request: the common header, the signature flag, the algorithm name,
     * then the encoded public key as a byte string. hasSig only sets the flag; the caller appends
     * any signature.
     */
    public Buffer2 buildPublicKeyRequest(boolean hasSig)
            throws AuthException {
        final Keys keyType;
        log.logWith(credential, "Attempting authentication using {}");
        final KeyProvider keyProvider = (KeyProvider) credential;
        final Buffer2 buf = super.buildRequest();
        buf.putByte(hasSig ? (byte) 1 : (byte) 0);

        PublicKey pubKey;
        try {
            // A failure to read the public key aborts the attempt as an AuthException.
            pubKey = keyProvider.getPublicKey();
        } catch (IOException e) {
            throw new AuthException("Problem getting public key from " + keyProvider, e);
        }

        keyType = Keys.fromKey(pubKey);
        try {
            final NodeRef keyAlg = findKeyAlgorithm(keyType);
            // A null head, as after canRetry has emptied the list, ends in the AuthException
            // below.
            if (keyAlg != null) {
                buf.putString(keyAlg.name);
                FlushAction keyBuf = new FlushAction();
                Keys.fromKey(pubKey).writePublicKey(pubKey, keyBuf);
                buf.putBytes(keyBuf.compactData());
                return buf;
            }
        } catch (IOException e) {
            throw new AuthException("No KeyAlgorithm configured for key " + keyType, e);
        }
        throw new AuthException("No KeyAlgorithm configured for key " + keyType);
    }

    /**
     * Returns the first remaining candidate algorithm. On the first call it builds the list by
     * instantiating each configured algorithm whose NamedNode type equals the key type, or, for
     * other entries, whose name equals the type's name. If nothing matches, it throws
     * TransportException. Once built, the list is kept, and later calls return its head whatever
     * type is passed.
     */
    public NodeRef findKeyAlgorithm(Keys type) throws TransportException {
        if ((LinkedList) this.keyAlgorithms == null) {
            List availableKeyAlgorithms = ((UserAuth) session.owner).transport
                    .config.keyAlgorithms;

            List<NodeRef> algorithms = new ArrayList();
            if (availableKeyAlgorithms != null) {
                for (Object availableKeyAlgorithm : availableKeyAlgorithms) {
                    OwnerAction keyAlg = (OwnerAction) availableKeyAlgorithm;
                    boolean named = keyAlg instanceof NamedNode;
                    if ((named && ((NamedNode) keyAlg).type
                                    .equals(type)) ||
                            (!named && keyAlg.getName()
                                    .equals(type.name))) {
                        algorithms.add((NodeRef) keyAlg.create());
                    }
                }
            }

            if (algorithms.isEmpty()) {
                String message = "Cannot find an available KeyAlgorithm for type " + type;
                throw new TransportException(message);
            }

            this.keyAlgorithms = new LinkedList(algorithms);
        }
        return (NodeRef) ((LinkedList) this.keyAlgorithms).peek();
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets the original throwable, checked or not, propagate without
        // being wrapped; the return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
