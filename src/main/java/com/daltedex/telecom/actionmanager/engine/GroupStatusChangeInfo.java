/*
 * Wraps the list of group member ids whose status changed, with a toString that prints null when
 * no list was given.
 */
package com.daltedex.telecom.actionmanager.engine;

import java.util.ArrayList;

public class GroupStatusChangeInfo {
    public ArrayList<String> changedGroupMembers;

    public GroupStatusChangeInfo(final ArrayList<String> changedGroupMembers) {
        this.changedGroupMembers = changedGroupMembers;
    }

    @Override
    public String toString() {
        return "GroupStatusChangeInfo{" +
                "changedGroupMembers=" + (changedGroupMembers == null ? null : changedGroupMembers.toString()) +
                '}';
    }
}
