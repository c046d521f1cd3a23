/*
 * Contract for a pooled connection that is closed through closePooledConnection.
 */
package com.CalreZa.KLNEKit.Manager;

public interface KLPooledIndexConnection {

    void closePooledConnection();

}
