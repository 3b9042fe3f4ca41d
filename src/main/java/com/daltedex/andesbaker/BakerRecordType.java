/*
 * The kinds of baker record; GROUP is the only kind defined here.
 */
package com.daltedex.andesbaker;

public enum BakerRecordType {
    GROUP
}
