/*
 * Picks a UDP edge server by probing a list of STUN servers over one datagram socket and ranking
 * them by failed replies, average latency and variance. selectEdge builds an Edge per server and
 * starts a background AsyncTask running getResponse to collect replies, while sendStunRequest
 * sends the probe rounds from the calling thread. After the task ends, replies are matched to
 * edges by sender address, only edges tied at the fewest failures are kept, and the
 * lowest-variance edge within 20 ms of the fastest wins, with a random pick among surviving edges
 * of its group. select skips probing and returns the server set through setSipStunServer. Static
 * fields hold the default server list and the last selection for all instances.
 */
package com.daltedex.telecom.voip.util;

import android.os.AsyncTask;

import com.daltedex.telecom.constants.Configs;
import com.daltedex.telecom.utils.PrefUtil;
import com.daltedex.telecom.voip.VoipConstant;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

/**
 * UDP边缘服务器选取。
 * 检测方法是发送STUN Bind请求到各服务器查看是否收到Response
 * 然后选取UDP包延迟最优，成功率最高的服务器
 */
public class EdgeSelector {
    private static final String TAG = "EdgeSelector";

    /**
     * Set to true at the start of every selectEdge call and cleared once any edge has fewer
     * failures than the round count; being static, it reflects the latest run from any instance.
     */
    public static boolean allFailed = false;
    /**
     * Installed by setSipStunServer; when non-null, select returns it without probing.
     */
    private static InetSocketAddress mSipSelectEdge;

    /**
     * Address paired with a group id; selectEdge treats surviving servers that share the best
     * server's group id as interchangeable and picks one of them at random.
     */
    public static class StunServer {
        public InetSocketAddress mAddress;
        public int mGroupId;

        public StunServer(InetSocketAddress addr, int group) {
            mAddress = addr;
            mGroupId = group;
        }
    }

    /**
     * Shared by the sending thread and the background receiver during one selectEdge call; created
     * at its start and closed in its finally block, so the probe methods only work inside that
     * call.
     */
    private DatagramSocket mUdpSo = null;

    // STUN configuration. Change MAX_LATENCY to adjust when the connection
    // is considered poor. If user can only establish a connection that has latency higher
    // than MAX_LATENCY, mIsPoorConnection is set.
    private static final int MAX_LATENCY = 800;
    private static final int MAX_LATENCY_2G = 5000;
    private static final int MTU = 1480;
    // SOCKET_READ_TIMEOUT设置的稍大一些，这样可以等待stun response超时以后记录Edge选择的结果，
    // 否则的话收到的过晚的packet会被记录在下一次select的结果里。

    // 对于Edge选择的过程：我们设置了一个total timeout作为它选择所花的总时间
    // 每次接收packet前都会计算这点时间
    // 如果接收超时或者packet到达则会记录数据
    // 处理完后判断时间是否超时，如果没有超时则继续等packet
    // 如果超时，则退出。
    private static final int SOCKET_READ_TIMEOUT = 2000;
    //特别处理2G环境，增加超时
    private static final int SOCKET_READ_TIMEOUT_2G = 5000;

    /**
     * Probe rounds; each round sends one request to every edge and then sleeps for the test
     * interval. The 2G values replace these when is2g is set.
     */
    private static final int TEST_COUNT = 5;
    private static final int TEST_COUNT_2G = 3;
    private static final int TEST_INTERVAL = 100;
    private static final int TEST_INTERVAL_2G = 1500;

    /**
     * A best edge with more failed probes than this is flagged as a poor connection; in 2G mode
     * the limit becomes the test count minus one, 2 with TEST_COUNT_2G = 3.
     */
    private static final int EDGE_TEST_MAX_LOSS = 2;
    /**
     * Reply count after which getResponse stops waiting in 2G mode, so a single answer ends
     * collection early.
     */
    private static final int EXPECTED_RESULT_2G = 1;
    /**
     * Written by select when it returns and by selectEdge when it reaches the final pick; the
     * early null returns of selectEdge leave it unchanged.
     */
    private static InetSocketAddress lastSelectEdge;

    public static InetSocketAddress getLastSelectEdge() {
        return lastSelectEdge;
    }

    /**
     * selectEdge overwrites these with the 2G values when is2g is true and never sets them back,
     * so a later non-2G call on the same instance keeps the 2G limits.
     */
    private int mMaxLatency = MAX_LATENCY;
    private int mSocketTimeout = SOCKET_READ_TIMEOUT;
    private int mTestInterval = TEST_INTERVAL;
    private int mTestCount = TEST_COUNT;
    private int mTestMaxLoss = EDGE_TEST_MAX_LOSS;

    private Edge mLastChoice = null;
    /**
     * Set by selectEdge from the best edge; left unchanged when every edge failed.
     */
    private boolean mIsPoorConnection = false;

    private StunServer[] mStunServers;

    /**
     * Default list for the no-argument constructor unless the debug preference is set;
     * setStunServers replaces it with a copy of the given array.
     */
    private static StunServer[] stunServers = new StunServer[]{
            new StunServer(new InetSocketAddress("203.0.113.1", 25052), 1),
            new StunServer(new InetSocketAddress("203.0.113.2", 3478), 1),
            new StunServer(new InetSocketAddress("203.0.113.3", 3478), 2),
            new StunServer(new InetSocketAddress("203.0.113.4", 3478), 3),
            new StunServer(new InetSocketAddress("203.0.113.5", 3478), 4),
            new StunServer(new InetSocketAddress("203.0.113.6", 25052), 5),
            new StunServer(new InetSocketAddress("203.0.113.7", 3478), 6),
            new StunServer(new InetSocketAddress("203.0.113.8", 3478), 7),
            new StunServer(new InetSocketAddress("203.0.113.9", 25052), 8),
            new StunServer(new InetSocketAddress("203.0.113.10", 3478), 8),
            new StunServer(new InetSocketAddress("203.0.113.11", 3478), 9),
            new StunServer(new InetSocketAddress("203.0.113.12", 3478), 10),
            new StunServer(new InetSocketAddress("203.0.113.13", 3478), 11),
            new StunServer(new InetSocketAddress("203.0.113.14", 3478), 12),
            new StunServer(new InetSocketAddress("203.0.113.15", 3478), 13),
            new StunServer(new InetSocketAddress("203.0.113.16", 3478), 14),

    };

    /**
     * Reads the use_debug_edge_server preference once; the instance keeps the array referenced
     * now, so a later setStunServers does not affect it.
     */
    public EdgeSelector() throws SocketException {
        if ( PrefUtil.getKeyBoolean ( "use_debug_edge_server", false ) ) {
            mStunServers = Configs.serversForDebug;
        } else {
            mStunServers = stunServers;
        }
    }

    /**
     * Probes one host on VoipConstant.VOIP_TURN_PORT, in group 1.
     */
    public EdgeSelector(String stunAddr) throws SocketException {
        mStunServers = new StunServer[]{new StunServer(new InetSocketAddress(stunAddr, VoipConstant
                .VOIP_TURN_PORT), 1)};

    }

    public EdgeSelector(String host, int port) throws SocketException {
        mStunServers = new StunServer[]{new StunServer(new InetSocketAddress(host, port), 1)};
    }


    /**
     * Every address uses the TURN port and group 1, so the final pick is random among all edges
     * left after the failure filter.
     */
    public EdgeSelector(List<String> stunAddrs) throws SocketException {
        List<StunServer> stunlst = new ArrayList<>();
        for (String s : stunAddrs) {
            stunlst.add(new StunServer(new InetSocketAddress(s, VoipConstant.VOIP_TURN_PORT), 1));
        }

        mStunServers = new StunServer[stunlst.size()];
        stunlst.toArray(mStunServers);
    }

    /**
     * Stores a copy so later changes to the caller's array are not seen; a null argument throws
     * NullPointerException from clone.
     */
    public static void setStunServers(StunServer[] servers) {
        stunServers = servers.clone();
    }

    public static void setSipStunServer(InetSocketAddress server) {
        mSipSelectEdge = server;
    }

    /**
     * Returns a copy, so callers cannot replace or reorder entries of the shared default list.
     */
    public static StunServer[] getStunServers() {
        return stunServers.clone();
    }

    /**
     * One received reply: the transaction id parsed from it, the sender address, and the arrival
     * time taken when getResponse creates the object.
     */
    class bind_res {
        public bind_res(long id, InetAddress addr) {
            trans_id_ = id;
            address_ = addr;
        }

        public long trans_id_;
        public InetAddress address_;
        public long res_time_ = System.currentTimeMillis();
    }

    public Edge getLastChoice() {
        return mLastChoice;
    }

    public boolean isPoorConnection() {
        return mIsPoorConnection;
    }

    /**
     * Ignores is2g and sends nothing: returns the address from setSipStunServer, recording it as
     * the last selection, or null when none was set.
     */
    public InetSocketAddress select(boolean is2g) {
        if (mSipSelectEdge != null) {
            lastSelectEdge = mSipSelectEdge;
            return mSipSelectEdge;
        }
        LogUtil.e("EdgeSelector", "select failed!");
        return null;
    }

    /**
     * 这是客户端选择最优边缘服务器的函数。
     *
     * @return 最优的edge地址；全部失败时返回null
     * @throws IOException
     */
    public InetSocketAddress selectEdge(boolean is2g) throws IOException {
        LogUtil.d("VOIPENGINE", String.format("EdgeSelector::select(is2g = %b)",
                is2g));
        // Assume failure until the scoring loop finds an edge with fewer failures than the round
        // count.
        allFailed = true;
        mUdpSo = new DatagramSocket();
        // 2G mode lengthens the latency limit and read timeout, cuts rounds to 3 and allows up to
        // 2 losses before the result counts as poor.
        if (is2g) {
            mMaxLatency = MAX_LATENCY_2G;
            mSocketTimeout = SOCKET_READ_TIMEOUT_2G;
            mTestCount = TEST_COUNT_2G;
            mTestInterval = TEST_INTERVAL;
            mTestMaxLoss = mTestCount - 1;
        }
        // getResponse replaces this timeout before each receive with the time still left.
        mUdpSo.setSoTimeout(mSocketTimeout);
        try {
            List<Edge> edges = new LinkedList<Edge>();
            for (StunServer address : mStunServers)
                edges.add(new Edge(address.mAddress, address.mGroupId));

            // Reply count that ends collection early: 1 in 2G mode, otherwise servers times
            // TEST_COUNT, e.g. 16 servers times 5 gives 80.
            int expected_result = is2g ? EXPECTED_RESULT_2G : edges.size() * TEST_COUNT;
            // Filled by the background receiver; this thread reads it only after task.get returns.
            final List<bind_res> results = new Vector<EdgeSelector.bind_res>();
            final int i = expected_result;
            // Receiving runs on the AsyncTask background thread while requests go out from this
            // thread; task.get below blocks here until getResponse returns.
            AsyncTask<Void, Integer, Long> task = new AsyncTask<Void, Integer, Long>() {

                @Override
                protected Long doInBackground(Void... params) {

                    try {
                        // A read error is logged and ends collection; replies gathered so far are
                        // still scored.
                        getResponse(results, i);
                    } catch (IOException e) {

                        e.printStackTrace();
                    }

                    return null;
                }

            };
            task.execute();
            sendStunRequest(edges);
            try {
                task.get();
            } catch (InterruptedException e) {

                e.printStackTrace();
            } catch (ExecutionException e) {

                e.printStackTrace();
            }
            // Starts above any failure count the test can produce, so the first edge sets it.
            int min_failed = 1000;
            for (Edge edge : edges) {
                // Replies are matched by sender IP only, not port; each match hands its
                // transaction id and arrival time to Edge.endTask.
                for (bind_res result : results) {
                    if (result.address_.equals(edge.getAddr().getAddress())) {
                        edge.endTask(result.trans_id_, result.res_time_);
                    }
                }
                // Scores the edge from its begun and ended tasks; the getters below read that
                // result.
                edge.calcResult();
                LogUtil.d("VOIPENGINE", "edge test result: addr:" + edge.getAddr()
                        + ", latency" + edge.getAverage()
                        + ", failed" + edge.getFailed()
                        + ", variance" + edge.getVariance());
                // Any edge whose failure count is below the round count clears allFailed.
                if (edge.getFailed() < mTestCount)
                    allFailed = false;
                if (edge.getFailed() < min_failed) {
                    min_failed = edge.getFailed();
                }
            }
            if (allFailed) {
                LogUtil.d("VOIPENGINE", "edge selection test all failed");
                return null;
            }
            // Keeps only edges tied at the lowest failure count; e.g. failures 0, 1, 0 keep the
            // first and third edge.
            Iterator<Edge> edge = edges.iterator();
            while (edge.hasNext()) {
                Edge e = edge.next();
                if (e.getFailed() > min_failed) {
                    edge.remove();
                }
            }
            if (edges.isEmpty()) {
                return null;
            } else {
                // 按延迟排序
                Collections.sort(edges, new Comparator<Edge>() {
                    @Override
                    public int compare(Edge lhs, Edge rhs) {
                        return (int) (lhs.getAverage() - rhs.getAverage());
                    }
                });
                // 在20ms差距内选稳定性最高的
                long min_latency = edges.get(0).getAverage();
                // Starting bound: an edge with variance of 1E6 or more is never picked, leaving
                // best null.
                double min_variance = 1E6;
                Edge best = null;
                for (Edge edge2 : edges) {
                    // E.g. averages 50, 60, 75 with variances 9, 4, 1 pick the 60 ms edge, since
                    // 75 is 25 ms over the fastest.
                    if (edge2.getAverage() - min_latency < 20 && edge2.getVariance() < min_variance) {
                        min_variance = edge2.getVariance();
                        best = edge2;
                    }
                }

                if (best != null) {
                    LogUtil.d("VOIPENGINE", "edge test best result: addr:" + best.getAddr()
                            + ", latency" + best.getAverage()
                            + ", failed" + best.getFailed()
                            + ", variance" + best.getVariance());

                    // Poor connection is judged on the edge chosen by latency and variance, before
                    // the random group pick may swap it.
                    if (best.getAverage() > mMaxLatency
                            || best.getFailed() > mTestMaxLoss) {
                        LogUtil.i("VOIPENGINE", "Poor connection alert");
                        mIsPoorConnection = true;
                    } else {
                        mIsPoorConnection = false;
                    }

                    // 在同groupId中随机选择一个作为最终的服务器
                    Vector<Edge> best_group = new Vector<Edge>();
                    // Candidates come only from edges that survived the failure filter, and best
                    // itself is one of them.
                    for (Edge edge2 : edges) {
                        if (edge2.getGroupId() == best.getGroupId()) {
                            best_group.add(edge2);
                        }
                    }
                    if (best_group.size() > 1) {
                        best = best_group.get(new Random().nextInt(best_group.size()));
                        LogUtil.d("VOIPENGINE", "edge random select :" + best.getAddr());
                    }
                    mLastChoice = best;
                } else {
                    mLastChoice = null;
                }
                lastSelectEdge = best != null ? best.getAddr() : null;
                return lastSelectEdge;
            }
        } finally {
            // Closed on every exit path, including exceptions from sending; the next selectEdge
            // call makes a new socket.
            mUdpSo.close();
        }
    }

    /**
     * Sends mTestCount rounds of one 20-byte request per edge, sleeping mTestInterval after each
     * round, the last included. One buffer is reused: its first bytes stay fixed and bytes 4 to 19
     * are rewritten with a fresh transaction id from Edge.beginTask before each send.
     */
    private void sendStunRequest(List<Edge> edges) throws IOException {
        byte[] buf = new byte[20];
        buf[0] = 0;
        buf[1] = 14;
        // fill the transId
        for (int i = 0; i < mTestCount; i++) {
            for (Edge edge : edges) {
                long trans_id = edge.beginTask();
                for (int j = 4; j < 20; j++) {
                    // Byte j holds bits (j mod 8) times 8 of the id, so bytes 4 to 11 and 12 to 19
                    // repeat the same pattern; byte 4 holds bits 32 to 39 and byte 8 bits 0 to 7.
                    buf[j] = (byte) (trans_id >> j % 8 * 8);
                }
                // An edge without an address still uses up a transaction id but sends nothing.
                if (edge.getAddr() != null) {

                    DatagramPacket packet = new DatagramPacket(buf, buf.length, edge.getAddr().getAddress(), edge.getAddr()
                            .getPort());
                    try {
                        // A PortUnreachableException is ignored so the remaining probes go out;
                        // any other IOException ends the rounds and propagates out of selectEdge.
                        mUdpSo.send(packet);
                    } catch (PortUnreachableException e) {
                    }
                }
            }
            try {
                Thread.sleep(mTestInterval);
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Receives into one MTU-sized buffer until the budget mSocketTimeout, counted from entry, is
     * used up, a read times out, or expected_return matching replies have arrived.
     */
    private void getResponse(List<bind_res> results, int expected_return) throws IOException {
        byte[] response = new byte[MTU];
        int used = 0;
        long n = System.currentTimeMillis();
        int return_count = 0;
        while (used < mSocketTimeout) {
            DatagramPacket packet = new DatagramPacket(response, response.length);
            try {
                // Shrinking the timeout to the time left keeps the whole loop within one budget;
                // with 2000 ms and 1200 used, the next receive waits at most 800 ms, and the loop
                // condition keeps this value above zero.
                mUdpSo.setSoTimeout(mSocketTimeout - used);
                mUdpSo.receive(packet);
                used = (int) (System.currentTimeMillis() - n);
            } catch (PortUnreachableException e) {
                used = (int) (System.currentTimeMillis() - n);
                continue;
            } catch (InterruptedIOException e) {
                used = (int) (System.currentTimeMillis() - n);
                break;
            } finally {
                used = (int) (System.currentTimeMillis() - n);
            }

            // Only packets whose first two bytes form this type value are counted; others are
            // dropped but still use up time.
            if ((((response[0] << 8) & 0xff00) | (response[1] & 0xff)) == 0x3eae) {
                long trans_id = 0;
                // Long shifts wrap modulo 64, so bytes 4 to 7 fill bits 32 to 63 and bytes 8 to 11
                // bits 0 to 31, mirroring how sendStunRequest wrote them.
                for (int i = 4; i < 12; i++) {
                    trans_id += (long) (response[i] & 0xff) << i * 8;
                }
                results.add(new bind_res(trans_id, packet.getAddress()));
                return_count++;
                // In 2G mode expected_return is 1, so the first counted reply ends collection.
                if (return_count == expected_return)
                    break;
            }
        }
    }

}
