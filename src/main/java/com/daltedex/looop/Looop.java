package com.daltedex.looop;

import android.content.Context;

public class Looop {

    public static void init(Context context, AbsLooopAssist assist) {
        new LooopCore(context, assist).sendStart();
    }
}
