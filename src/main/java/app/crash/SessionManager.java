/*
 * Manages one peer session's keys. The constructor takes the session id and salt from a new
 * SimpleSecretKeyStore. It also seeds a CounterSecretKeyStore with 8 random nonce bytes, stored
 * both as its secret and as entry 0 with counter 2. rotateKey adds a fresh key to the store's
 * entries and sends it to the peer as a KeyRotateMessage. currentKey reads whatever secret the
 * packet cache holds at that moment.
 */
package app.crash;

import callbacks.Listener;

import codec.MessageCodec;

import messages.KeyRotateMessage;

import net.Peer;

import routing.MessageSource;

import transport.Connector;

import java.security.SecureRandom;
import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionManager {
	public final byte[] salt;
	public final Peer peer;
	public final byte[] nonce;
	public final int sessionId;
	public final SimpleSecretKeyStore store;
	public final CounterSecretKeyStore packetCache;
	public final Connector sender;
	public volatile int state = 2;
	public volatile byte[] sessionKey;
	public final MessageCodec crypto;

	public SessionManager(Connector sender, Peer peer, Listener listener) {
		this.sender = sender;
		this.store = new SimpleSecretKeyStore(null, listener);
		this.sessionId = this.store.length;
		this.salt = this.store.secret;
		this.peer = peer;
		this.nonce = new byte[8];
		new SecureRandom().nextBytes(this.nonce);
		CounterSecretKeyStore counterStore = new CounterSecretKeyStore(8, listener);
		counterStore.secret = this.nonce;
		counterStore.entries.put(0, new SessionEntry(0, this.nonce, 2));
		packetCache = counterStore;
		crypto = new MessageCodec(3);
	}

	public final byte[] currentKey() {
		CounterSecretKeyStore cache = this.packetCache;
		// Returns the packet cache's current secret, which is the nonce until something replaces
		// it.
		return cache != null ? cache.secret : new byte[0];
	}

	public final void rotateKey() {
		SimpleSecretKeyStore keyStore = this.store;
		ConcurrentHashMap entries = keyStore.entries;

		// The new id is the largest existing id under KeyOrder(0) plus one. An empty entry map
		// makes get() throw NoSuchElementException.
		int nextId = ((Integer)
				((AbstractMap) entries).keySet().stream().max(new KeyOrder(0)).get()).intValue()
				+ 1;
		// The key size follows the store's length, and the bytes come from the store's own random
		// source.
		byte[] key = new byte[keyStore.length];
		keyStore.random.nextBytes(key);

		entries.put(
				nextId, new SessionEntry(nextId, key, 1));

		// The new entry is added before firstSecret runs, so the store sees it.
		keyStore.firstSecret();

		KeyRotateMessage message = new KeyRotateMessage();
		message.id = nextId;
		message.mode = 0;
		message.key = key;
		message.nonce = new byte[16];
		// Each rotation message gets 16 fresh random nonce bytes.
		KeyRotateMessage.random.nextBytes(message.nonce);

		sender.send(message, MessageSource.App, new ResponseConsumer(
				this, 0));
	}
}
