/*
 * Holds the JSON keys, page size, halt delay and group id suffix shared by the message request,
 * response parsing and per-message fields.
 */
package com.daltedex.baker;

class BakerConstant {

    // message item json parameters
    static final String KEY_GROUP_ID = "group_id";
    static final String KEY_MSG_ID = "msg_id";

    // message fetch result json parameters
    static final String KEY_CONTENT = "content";
    static final String KEY_MSG_SEQ = "seq";
    static final String KEY_MSG_CONTENT = "msg";
    static final String KEY_TIMESTAMP = "ts";

    static final String USER_ID = "user_id";
    static final String START_VERSION = "start";
    static final String REQUEST_COUNT = "count";
    /**
     * Page size sent as count in each message request; once a processed version is this far past
     * the last request start, polling halts before the next request.
     */
    static final int MSG_REQUEST_COUNT = 50;
    /**
     * Delay in milliseconds, passed to Handler.postDelayed, before a halted message fetch resumes.
     */
    static final long MSG_REQUEST_HALT_INTERVAL = 1000;
    static final String RESULT = "result";

    static final String DISPATCH_TIMESTAMP = "dispatch-timestamp";
    static final String FROM_REVISION = "from_revision";
    static final String TO_REVISION = "to_revision";
    static final String CONTENT = "content";


    static final String PATCH_TEXT = "patch_text";

    static final String GROUP_ID_POSTFIX = "@dialer.group.example";
}
