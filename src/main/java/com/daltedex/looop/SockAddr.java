package com.daltedex.looop;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class SockAddr implements Parcelable {

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<SockAddr> CREATOR = new Creator<SockAddr>() {
        @Override
        public SockAddr createFromParcel(Parcel source) {
            return new SockAddr(source);
        }

        @Override
        public SockAddr[] newArray(int size) {
            return new SockAddr[size];
        }
    };
    public String ip;
    public int port;

    public SockAddr(String ip, int port) {
        // TextUtils.isEmpty covers both null and "", so objects built here never hold a null ip
        // for equals or hashCode.
        if (TextUtils.isEmpty(ip))
            this.ip = "0.0.0.0";
        else
            this.ip = ip;
        this.port = port;
    }

    public SockAddr(Parcel source) {
        // Must read in the same order writeToParcel writes: the string first, then the int.
        ip = source.readString();
        port = source.readInt();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SockAddr) {
            SockAddr addr = (SockAddr) o;
            return ip.equals(addr.ip) && port == addr.port;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal addresses always produce equal hash codes.
        return ip.hashCode() * 17 + port * 31;
    }

    @Override
    public String toString() {
        return ip + ":" + port;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ip);
        dest.writeInt(port);
    }
}
