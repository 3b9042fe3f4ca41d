package com.daltedex.telecom;

/**
 * The value of an option set through {@link WalkieTalkie#setOption}, {@link WalkieTalkie#setCallOption} and
 * {@link WalkieTalkie#setVideoInGroupOption}: two integers and an object (a Surface, a server address ...).
 */
public class OptionParam {
    public int arg0;
    public int arg1;
    public Object obj;

    /**
     * Leaves both ints at 0 and obj null. Set the public fields directly afterwards.
     */
    public OptionParam() {
    }

    public OptionParam(int arg0, int arg1, Object obj) {
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.obj = obj;
    }

    @Override
    public String toString() {
        return "OptionParam{arg0=" + arg0 + ", arg1=" + arg1 + ", obj=" + obj + '}';
    }
}
