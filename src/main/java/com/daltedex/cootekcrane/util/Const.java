/*
 * Holds the app's name string as one shared static constant.
 */
package com.daltedex.cootekcrane.util;

public class Const {
    public static final String APP_NAME = "daltedex.cranesdk.android.public";
}
