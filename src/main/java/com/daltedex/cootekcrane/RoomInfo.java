package com.daltedex.cootekcrane;

/**
 * A room of claw machines as DaltedexCrane lists it: its id, the price of a play and the SDK type of its machine.
 */
public class RoomInfo {
    public final String roomId;
    public final int price;
    public final String sdktype;

    public RoomInfo(String roomId, int price, String sdktype) {
        this.roomId = roomId;
        this.price = price;
        this.sdktype = sdktype;
    }

    @Override
    public String toString() {
        // The quotes around roomId and sdktype keep an empty value apart from a missing one in
        // logs.
        return "RoomInfo{roomId='" + roomId + "', price=" + price + ", sdktype='" + sdktype + "'}";
    }
}
