/*
 * Supplies the ids of all groups and the record content of each group.
 */
package com.daltedex.andesbaker;

import java.util.ArrayList;

public interface IBakerDataProvider {

    ArrayList<String> getAllGroupIds();

    String getGroupRecordContent(String groupId);
}
