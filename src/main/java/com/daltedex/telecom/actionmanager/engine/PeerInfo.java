/*
 * Identifies a message receiver by id and type. Group ids are recognised by PEER_ID_SUFFIX_GROUP,
 * and user ids may carry PEER_ID_SUFFIX_USER. generatePeerInfo derives both type and id from a raw
 * id, and equality compares type and id together.
 */
package com.daltedex.telecom.actionmanager.engine;

import com.daltedex.telecom.utils.TextUtils;

import java.io.Serializable;

public class PeerInfo implements Serializable{

    //群Id的后缀
    public static final String PEER_ID_SUFFIX_GROUP = "@group.telecom.example";
    //peer方的后缀
    public static final String PEER_ID_SUFFIX_USER = "@user.telecom.example";
    //单聊
    public static final int PEER_TYPE_SINGLE = 0;
    //群聊
    public static final int PEER_TYPE_GROUP = 1;
    /**
     * Never produced by generatePeerInfo or getPeerType, which only return single or group.
     */
    public static final int PEER_TYPE_LIVE = 2;

    //消息接收者的Id，可能是群Id也可能是用户Id
    public String peerId;
    //单聊/群聊
    public int peerType;

    public PeerInfo(final int peerType, final String peerId) {
        //peer方的Id
        this.peerId = peerId;
        //消息类型
        this.peerType = peerType;
    }

    /**
     * Same as equals. The static equals wraps it and returns false when either side is null, even
     * when both are null.
     */
    public boolean isEqualTo(PeerInfo peerInfo) {
        return equals(peerInfo);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals a PeerInfo.
        if (o == null || getClass() != o.getClass()) return false;

        PeerInfo peerInfo = (PeerInfo) o;

        if (peerType != peerInfo.peerType) return false;
        return peerId != null ? peerId.equals(peerInfo.peerId) : peerInfo.peerId == null;

    }

    @Override
    public String toString() {
        return "PeerInfo: {" +
                "peerId='" + peerId + '\'' +
                ", peerType=" + peerType +
                '}';
    }

    public static PeerInfo generatePeerInfo(String inPeerId){
        if(TextUtils.isEmpty(inPeerId)) {
            return null;
        }

        String peerId = inPeerId;
        int peerType = PeerInfo.PEER_TYPE_SINGLE;

        //根据后缀判断消息类型
        int index = inPeerId.indexOf(PeerInfo.PEER_ID_SUFFIX_GROUP);
        if(index != -1) {
            peerType = PeerInfo.PEER_TYPE_GROUP;
        }

        if(peerType == PeerInfo.PEER_TYPE_SINGLE) {
            index = inPeerId.indexOf(PeerInfo.PEER_ID_SUFFIX_USER);
            if(index != -1) {
                peerId = inPeerId.substring(0, index);
            }
        }

        return new PeerInfo(peerType, peerId);
    }

    public static int getPeerType(String peerId) {
        int peerType = PeerInfo.PEER_TYPE_SINGLE; //默认单聊
        // peerId must not be null, since contains is called on it directly; isPeerGroup below
        // accepts null and empty ids.
        if(peerId.contains(PeerInfo.PEER_ID_SUFFIX_GROUP)) {
            peerType = PeerInfo.PEER_TYPE_GROUP;
        }
        return peerType;
    }
    
    public static boolean equals(PeerInfo peerInfo1, PeerInfo peerInfo2){
        if(peerInfo1 == null || peerInfo2 == null){
            return false;
        }
        return peerInfo1.isEqualTo(peerInfo2);
    }

    //是否是群
    public static boolean isPeerGroup(String peerId) {
        return !TextUtils.isEmpty(peerId) && peerId.contains(PEER_ID_SUFFIX_GROUP);
    }
}
