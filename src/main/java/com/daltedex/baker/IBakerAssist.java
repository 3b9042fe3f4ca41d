/*
 * Supplies host settings the library needs: proxy, server addresses, user id, stored message
 * version and a log sink.
 */
package com.daltedex.baker;

import java.net.SocketAddress;

public interface IBakerAssist {

    SocketAddress getHttpProxy();

    String getPatchServerAddr();

    String getMessageServerAddr();

    String getUserId();

    long getMessageVersion();

    void logMessage(String tag, String log);
}
