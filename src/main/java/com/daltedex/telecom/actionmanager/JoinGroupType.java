package com.daltedex.telecom.actionmanager;

/**
 * How a create/join handle came about: the user created the group, or joined an existing one.
 */
public enum JoinGroupType {
    CREATE_GROUP,
    /**
     * JOIN covers every way into a group the user did not create.
     */
    JOIN
}
