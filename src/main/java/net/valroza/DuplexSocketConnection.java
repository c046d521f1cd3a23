/*
 * Combines the SocketConnection contract with ni.u_2 in one interface and declares nothing of its
 * own.
 */
package net.valroza;

import ni.u_2;

public interface DuplexSocketConnection extends SocketConnection, u_2 {}
