/*
 * Joins the record and message callbacks so one object can serve both.
 */
package com.daltedex.andesbaker;

public interface IAndesBakerCallback extends IAndesRecordCallback, IAndesMessageCallback {

}
