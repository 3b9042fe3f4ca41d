package com.daltedex.andesbaker;

class ConvertUtils {

    static final String GROUP_RECORD_PREFIX = "groups/";

    private static final String GROUP_FILE_NAME_SUFFIX = ".basic.json";

    private static final String GROUP_ID_SUFFIX = "@dialer.group.vendor.example";

    static String convertGroupIdToPath(String groupId) {
        if (groupId == null) {
            return "";
        }
        // replace strips every occurrence of the suffix, not only a trailing one. A null id gives
        // "".
        return String.format("%s%s%s", GROUP_RECORD_PREFIX, groupId.replace(GROUP_ID_SUFFIX, ""), GROUP_FILE_NAME_SUFFIX);
    }

    static String convertPathToGroupId(String groupPath) {
        if (groupPath == null) {
            return "";
        }
        return String.format("%s%s",
                groupPath.replace(GROUP_RECORD_PREFIX, "").replace(GROUP_FILE_NAME_SUFFIX, ""), GROUP_ID_SUFFIX);
    }
}
