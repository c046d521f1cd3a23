/*
 * Reads a packet as bytes from an input stream, and writes a packet, starting at an offset, to an
 * output stream.
 */
package com.CalreZa.KLNEKit.TUN.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface KLTUNPacketCodec {
   byte[] readPacket(InputStream input) throws IOException;
   void writePacket(OutputStream output, byte[] packet, int offset);
}
