package com.daltedex.telecom.net;

/**
 * An edge server of the voip_edge_list that UDPUpdater downloads: its address, port and group.
 */
public class EDGEItem {
    /**
     * address stays a String and is not resolved here. port and group are kept as the list gives
     * them.
     */
    public String address;
    public int port;
    public int group;

    public EDGEItem(String address, int port, int group) {
        this.address = address;
        this.port = port;
        this.group = group;
    }

    @Override
    public String toString() {
        return "EDGEItem{address='" + address + "', port=" + port + ", group=" + group + '}';
    }
}
