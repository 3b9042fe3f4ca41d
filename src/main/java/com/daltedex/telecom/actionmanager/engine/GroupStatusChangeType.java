/*
 * Kinds of group change: membership, silent mode, member state or options, name.
 */
package com.daltedex.telecom.actionmanager.engine;

public enum GroupStatusChangeType {
    MEMBER_JOIN,
    MEMBER_LEAVE,
    DISABLE_SILENT,
    ENABLE_SILENT,
    GROUP_MEMBER_ONLINE_STATE,
    GROUP_MEMBER_OPTIONS,
    NAME_CHANGED
}
