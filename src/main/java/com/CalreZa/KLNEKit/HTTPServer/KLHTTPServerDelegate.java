package com.CalreZa.KLNEKit.HTTPServer;

import com.CalreZa.KLNEKit.Network.KLHTTPHeader;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public interface KLHTTPServerDelegate {
    /**
     * Tells the delegate that the server receives a HTTP request.
     * @param request The HTTP header sent by client.
     * @param body The entire body received.
     * @param session The {@link KLHTTPSession} associated with the request.
     */
    void httpServerDidReceiveRequest(KLHTTPHeader request, byte[] body, KLHTTPSession session)
            throws UnsupportedEncodingException, NoSuchAlgorithmException;
}
