/*
 * A plain holder of one baker record: its type, its path and its content, printable through
 * toString.
 */
package com.daltedex.andesbaker;

public class AndesBakerRecord {
    public BakerRecordType recordType;
    public String path;
    public String content;

    @Override
    public String toString() {
        return String.format("AndesBakerRecord{recordType=[%s], path=[%s], content=[%s]}", recordType, path, content);
    }
}
