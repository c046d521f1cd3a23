/*
 * Makes a socket connection both Closeable and ni.i0_2, adding no members of its own.
 */
package net.valroza;

import java.io.Closeable;

import ni.i0_2;

public interface SocketConnection extends Closeable, i0_2 {}
