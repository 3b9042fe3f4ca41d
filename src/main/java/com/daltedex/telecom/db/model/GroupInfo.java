/*
 * Row model for a group keyed by groupId, which also keeps two user-id lists as semicolon-joined
 * strings: members as type 0 and invitees still to respond as type 1. getUserIdList parses the
 * chosen string. addUserIdToList and removeUserIdFromList edit that list, join it back into the
 * field, then save the whole row through GroupSqlUtil for the current database name.
 */
package com.daltedex.telecom.db.model;

import android.content.ContentValues;

import com.daltedex.telecom.MicroCallManager;
import com.daltedex.telecom.db.annotation.PrimaryKey;
import com.daltedex.telecom.db.sqlutils.GroupSqlUtil;
import com.daltedex.telecom.utils.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

public class GroupInfo extends BaseDBInfo {

    /**
     * Becomes the TEXT primary key column in getCreateTableSql.
     */
    @PrimaryKey
    private String groupId;
    private String groupName;
    /**
     * Saved through isSilent() because no getIsSilent is declared; the column type is INTEGER.
     */
    private boolean isSilent;
    /**
     * Member ids joined by semicolons, e.g. a;b;c; list type 0.
     */
    private String groupUserIdList;
    private String inviterUserId;
    /**
     * Invitee ids joined the same way; list type 1.
     */
    private String pendingRespondInviteeIdList;

    public boolean isSilent() {
        return isSilent;
    }

    public void setSilent(boolean silent) {
        isSilent = silent;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupUserIdList() {
        return groupUserIdList;
    }

    public void setGroupUserIdList(String groupUserIdList) {
        this.groupUserIdList = groupUserIdList;
    }

    public String getInviterUserId() {
        return inviterUserId;
    }

    public void setInviterUserId(String inviterUserId) {
        this.inviterUserId = inviterUserId;
    }

    public String getPendingRespondInviteeIdList() {
        return pendingRespondInviteeIdList;
    }

    public void setPendingRespondInviteeIdList(String pendingRespondInviteeIdList) {
        this.pendingRespondInviteeIdList = pendingRespondInviteeIdList;
    }

    @Override
    public String toString() {
        return "GroupInfo{" + "groupId='" + groupId + '\'' + ", groupName='" + groupName + '\'' + ", isSilent=" + isSilent
                + ", groupUserIdList='" + groupUserIdList + '\'' + ", inviterUserId='" + inviterUserId + '\''
                + ", pendingRespondInviteeIdList='" + pendingRespondInviteeIdList + '\'' + '}';
    }

    @Override
    public ContentValues toContentValues(){
        return getContentValues(this);
    }

    /**
     * Appends userId only if it is absent; e.g. type 0 with a;b and c gives a;b;c, then saves the
     * row. A duplicate id changes and saves nothing. A type other than 0 or 1 updates neither
     * field, yet the row is still saved.
     */
    public void addUserIdToList(int userListType, String userId) {
        ArrayList<String> userIds = getUserIdList(userListType);
        if (!userIds.contains(userId)) {
            userIds.add(userId);
            String newRecord = TextUtils.join(";", userIds);
            if (userListType == 0) {
                groupUserIdList = newRecord;
            } else if (userListType == 1) {
                pendingRespondInviteeIdList = newRecord;
            }
            GroupSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).saveOrUpdate(this);
        }
    }

    /**
     * Drops userId and rewrites the list, e.g. b from a;b;c leaves a;c, then saves the row; an id
     * not in the list leaves the row unsaved.
     */
    public void removeUserIdFromList(int userListType, String userId) {
        ArrayList<String> userIds = getUserIdList(userListType);
        if (userIds.contains(userId)) {
            userIds.remove(userId);
            String newRecord = TextUtils.join(";", userIds);
            if (userListType == 0) {
                groupUserIdList = newRecord;
            } else if (userListType == 1) {
                pendingRespondInviteeIdList = newRecord;
            }
            GroupSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).saveOrUpdate(this);
        }
    }

    /**
     * Builds a fresh list from the stored record on each call, so editing the returned list
     * changes nothing until the joined result is written back, as the add and remove methods do.
     */
    public ArrayList<String> getUserIdList(int userListType) {
        String userListRecord = getUserListRecord(userListType);
        ArrayList<String> userIdList = new ArrayList<>();
        if (!TextUtils.isEmpty(userListRecord)) {
            String[] userIds = userListRecord.split(";");
            Collections.addAll(userIdList, userIds);
        }
        return userIdList;
    }


    /**
     * Maps type 0 to groupUserIdList and 1 to pendingRespondInviteeIdList; any other type gives
     * null.
     */
    private String getUserListRecord(int userListType) {
        String userListRecord = null;
        switch (userListType) {
            case 0:
                userListRecord = groupUserIdList;
                break;
            case 1:
                userListRecord = pendingRespondInviteeIdList;
                break;
            default:
                break;
        }
        return userListRecord;
    }
}
