/*
 * Handles HTTP exchanges with an empty method, so each exchange is left untouched here.
 */
package com.CalreZa.KLNEKit.Daemon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public final class KLDaemonHTTPHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) {
    }
}
