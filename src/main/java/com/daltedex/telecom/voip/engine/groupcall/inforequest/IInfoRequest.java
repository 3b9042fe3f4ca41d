/*
 * Defines the request kinds the group-call info senders handle and one parameter holder per kind.
 * The holders are mutable because the senders merge later requests into them in place.
 */
package com.daltedex.telecom.voip.engine.groupcall.inforequest;

import java.util.HashSet;

interface IInfoRequest {
    /**
     * Each value keys exactly one sender in InfoRequestSenderProxy.
     */
    enum InfoRequestType {
        SET_SILENT,
        SET_GROUP_NAME,
        ADD_GROUP_MEMBER,
        REMOVE_GROUP_MEMBER,
        SET_GROUP_MEMBER_OPTIONS,
        SET_GROUP_ROLE
    }

    /**
     * Marker type; senders check the concrete class with instanceof and ignore params of other
     * kinds.
     */
    interface IInfoRequestParam {}

    class SetSilentParam implements IInfoRequestParam {
        boolean isSilent;

        SetSilentParam(boolean isSilent) {
            this.isSilent = isSilent;
        }
    }

    class SetGroupNameParam implements IInfoRequestParam {
        String groupName;

        SetGroupNameParam(String groupName) {
            this.groupName = groupName;
        }
    }

    class AddGroupMemberParam implements IInfoRequestParam {
        /**
         * The add and remove senders union these sets when they merge requests.
         */
        HashSet<String> memberIds;

        AddGroupMemberParam(HashSet<String> memberIds) {
            this.memberIds = memberIds;
        }
    }

    class RemoveGroupMemberParam implements IInfoRequestParam {
        HashSet<String> memberIds;

        RemoveGroupMemberParam(HashSet<String> memberIds) {
            this.memberIds = memberIds;
        }
    }

    class SetGroupMemberOptionsParam implements IInfoRequestParam {
        /**
         * Replaced by the newest value on merge, not combined.
         */
        String options;

        SetGroupMemberOptionsParam(String options) {
            this.options = options;
        }
    }

    class SetGroupRoleParam implements IInfoRequestParam {
        String member;
        String role;
        boolean unique;

        SetGroupRoleParam(String member, String role, boolean unique) {
            this.member = member;
            this.role = role;
            this.unique = unique;
        }
    }

}
