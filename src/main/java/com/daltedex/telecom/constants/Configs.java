package com.daltedex.telecom.constants;

import com.daltedex.telecom.voip.util.EdgeSelector;

import java.net.InetSocketAddress;

/**
 * Settings for debugging: the edge (STUN) servers EdgeSelector tests when the preference
 * "use_debug_edge_server" is set.
 */
public class Configs {
    /**
     * Each entry pairs an address on the standard STUN port, 3478, with a number passed to
     * StunServer.
     */
    public static EdgeSelector.StunServer[] serversForDebug = new EdgeSelector.StunServer[]{
            new EdgeSelector.StunServer(new InetSocketAddress("198.51.100.1", 3478), 1),
            new EdgeSelector.StunServer(new InetSocketAddress("198.51.100.2", 3478), 2),
    };
}
