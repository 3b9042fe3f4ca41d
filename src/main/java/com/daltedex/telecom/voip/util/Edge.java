package com.daltedex.telecom.voip.util;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * One edge (STUN) server under test by EdgeSelector: each probe sent is a task with its own transaction id;
 * the answers received end the tasks, and calcResult() sums them up into the average round trip time (ms),
 * its variance and the number of probes left unanswered.
 */
public class Edge {
    /**
     * One generator for all edges; beginTask keeps the ids within one edge distinct.
     */
    private static final Random sRandom = new Random();

    private final InetSocketAddress mAddr;
    private final int mGroupId;
    /** transaction id -> time the probe was sent */
    private final Map<Long, Long> mPendingTasks = new HashMap<>();
    private final List<Long> mRoundTripTimes = new ArrayList<>();
    /**
     * Counts every probe begun, answered or not.
     */
    private int mTaskCount;

    private long mAverage;
    private double mVariance;
    private int mFailed;

    public Edge(InetSocketAddress addr, int group) {
        mAddr = addr;
        mGroupId = group;
    }

    public InetSocketAddress getAddr() {
        return mAddr;
    }

    public int getGroupId() {
        return mGroupId;
    }

    /**
     * Starts a probe; returns its transaction id, to be sent with it.
     */
    public synchronized long beginTask() {
        long transId;
        do {
            // A random id already pending is drawn again, so an answer can't match two probes.
            transId = sRandom.nextLong();
        } while (mPendingTasks.containsKey(transId));
        // The send time taken here is what endTask subtracts from.
        mPendingTasks.put(transId, System.currentTimeMillis());
        mTaskCount++;
        return transId;
    }

    /**
     * Ends the probe |transId| answered at |responseTime|; an id this edge did not send is ignored.
     */
    public synchronized void endTask(long transId, long responseTime) {
        // Removed on the first answer, so a repeated answer to the same probe is ignored.
        Long sentTime = mPendingTasks.remove(transId);
        if (sentTime != null) {
            // Clamped to 0, so a clock that steps back gives no negative time.
            mRoundTripTimes.add(Math.max(0, responseTime - sentTime));
        }
    }

    public synchronized void calcResult() {
        // Probes still pending count as failed; 5 sent and 3 answered give 2.
        mFailed = mTaskCount - mRoundTripTimes.size();
        if (mRoundTripTimes.isEmpty()) {
            // With no answer the edge gets the largest average and variance, so it ranks behind
            // any edge that answered.
            mAverage = Long.MAX_VALUE;
            mVariance = Double.MAX_VALUE;
            return;
        }
        double sum = 0;
        for (long rtt : mRoundTripTimes) {
            sum += rtt;
        }
        // Times 10, 20 and 30 ms give a mean of 20.
        double mean = sum / mRoundTripTimes.size();
        double squares = 0;
        for (long rtt : mRoundTripTimes) {
            squares += (rtt - mean) * (rtt - mean);
        }
        mAverage = Math.round(mean);
        // Divided by n, not n-1: 10, 20, 30 give (100+0+100)/3 = 66.7.
        mVariance = squares / mRoundTripTimes.size();
    }

    public long getAverage() {
        return mAverage;
    }

    public double getVariance() {
        return mVariance;
    }

    public int getFailed() {
        return mFailed;
    }

    @Override
    public String toString() {
        return "Edge{addr=" + mAddr + ", group=" + mGroupId + ", average=" + mAverage + ", variance=" + mVariance
                + ", failed=" + mFailed + '}';
    }
}
