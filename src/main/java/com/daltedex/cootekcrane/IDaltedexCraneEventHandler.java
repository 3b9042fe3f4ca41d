/*
 * Callbacks for room status changes, joining a room, and play results, including whether something
 * was caught.
 */
package com.daltedex.cootekcrane;

public interface IDaltedexCraneEventHandler {
    void onRoomStatusChanged(RoomStatus roomStatus);
    void onjoinRoomSucceed();
    void onjoinRoomFailed();
    void onPlaySucceed(int videoId);
    void onPlayFailed();
    void onPlayFinish(boolean caught);
}
