/*
 * Holds an address string and a port, both set in the constructor; only getters are exposed.
 */
package com.daltedex.telecom.voip.engine;

public class IPAddress {

    private String mAddress = "";
    private int mPort = 0;

    public IPAddress(String addr, int tmport) {
        mAddress = addr;
        mPort = tmport;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getPort() {
        return mPort;
    }

}
