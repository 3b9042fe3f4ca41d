/*
 * A mutable holder for one room's state. Both constructors are package-private, so only this
 * package creates instances.
 */
package com.daltedex.cootekcrane;

public class RoomStatus {
    public String roomId;//房间名
    public int viewId;//画面ID，用以区分画面
    public boolean isOtherPlay;//其他人在玩
    public boolean isUserPlay;//本人在玩

    RoomStatus(){}
    RoomStatus(String roomId, int viewId, boolean isOtherPlay, boolean isUserPlay){
        this.roomId = roomId;
        this.viewId = viewId;
        this.isOtherPlay = isOtherPlay;
        this.isUserPlay = isUserPlay;
    }
}
