/*
 * Abstracts a closable two-way byte connection with input and output streams and a closed check.
 */
package com.CalreZa.KLNEKit.Communication;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

public interface KLComConnection extends Closeable {
   InputStream inputStream();

   OutputStream outputStream();

   boolean isClosed();
}
