/*
 * A record as a path paired with its content string.
 */
package com.daltedex.baker;

public class RecordItem {
    public String path;
    public String content;

    public RecordItem(String path, String content) {
        this.path = path;
        this.content = content;
    }
}
