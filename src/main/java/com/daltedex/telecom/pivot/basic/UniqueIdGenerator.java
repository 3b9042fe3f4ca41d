package com.daltedex.telecom.pivot.basic;

import java.util.UUID;

/**
 * The unique ids of messages (sent with them as "uniqueId").
 */
public class UniqueIdGenerator {

    public static String generateUniqueMessageId() {
        // A random version 4 UUID of 36 characters, not ordered by time.
        return UUID.randomUUID().toString();
    }
}
