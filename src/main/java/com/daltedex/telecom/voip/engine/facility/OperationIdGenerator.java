package com.daltedex.telecom.voip.engine.facility;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids of group operations and info requests: positive, distinct, increasing (they are handed to the app as
 * create/join handles, -1 standing for a failure).
 */
public class OperationIdGenerator {
    /**
     * Shared by every caller, so ids stay distinct across groups and requests.
     */
    private static final AtomicInteger sLastId = new AtomicInteger(0);

    public static int generateOperationId() {
        int id;
        int next;
        do {
            // A compare-and-set loop: two threads racing on the same value retry, so none get the
            // same id.
            id = sLastId.get();
            // After Integer.MAX_VALUE comes 1, so an id is never 0 or negative, nor -1.
            next = id == Integer.MAX_VALUE ? 1 : id + 1;
        } while (!sLastId.compareAndSet(id, next));
        return next;
    }
}
