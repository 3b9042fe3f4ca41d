/*
 * Runs small UDP edges on the loopback address, each answering a fixed number of probes after a
 * fixed delay, installs them as the probed list and checks which address selectEdge returns and
 * what it records about losses. start saves the installed edge list and the debug list, and stop
 * puts both back, so each test can replace them freely. The tests expect a lossless edge with the
 * shortest round trip to win, more than two lost probes out of five to mark a poor connection, and
 * null when no edge answers.
 */
package com.daltedex.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daltedex.telecom.constants.Configs;
import com.daltedex.telecom.utils.PrefUtil;
import com.daltedex.telecom.voip.util.EdgeSelector;
import com.daltedex.telecom.voip.util.EdgeSelector.StunServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * EdgeSelector's choice among edge (STUN) servers, measured against UDP edges this test runs on 127.0.0.1. The list
 * probed is set with EdgeSelector.setStunServers, the setter through which the SDK installs the downloaded edge list
 * (MicroCallManager.doUpdateStunServers); the fixed addresses in the code are never probed.
 */
@RunWith(RobolectricTestRunner.class)
public class EdgeSelectorTest {
    /**
     * Closing each socket in stop makes its reader's receive throw, which ends that reader thread.
     */
    private final List<DatagramSocket> edges = new ArrayList<>();
    /**
     * A single scheduler sends every delayed reply; shutdownNow in stop drops any reply that is
     * still waiting.
     */
    private final ScheduledExecutorService replies = Executors.newSingleThreadScheduledExecutor();
    private StunServer[] savedList;
    private StunServer[] savedDebugList;

    @Before
    public void start() {
        // new EdgeSelector() reads the preference store, opened with the context initialize sets
        WalkieTalkie.initialize(RuntimeEnvironment.getApplication(), "appkey", TelecomStoreTest.quietCallback(),
                WalkieTalkie.ACCOUNT_BIBI);
        // Both lists are statics that outlive a test, so they are restored in stop rather than
        // left as the test set them.
        savedList = EdgeSelector.getStunServers();
        savedDebugList = Configs.serversForDebug;
    }

    @After
    public void stop() {
        EdgeSelector.setStunServers(savedList);
        Configs.serversForDebug = savedDebugList;
        // The debug switch is a stored preference, so it is removed even when a test fails before
        // deleting it itself.
        PrefUtil.deleteKey("use_debug_edge_server");
        replies.shutdownNow();
        for (DatagramSocket s : edges) {
            s.close();
        }
    }

    /**
     * An edge on 127.0.0.1 that answers its first |answers| probes as EdgeSelector expects (0x3eae, then the probe's
     * transaction id bytes), each |delayMs| after it came; the later ones go unanswered.
     */
    private StunServer edge(int group, long delayMs, int answers) throws IOException {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        edges.add(socket);
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[1500];
            // seen counts every probe received, answered or not: with answers = 3, probes 1 to 3
            // get replies and probes 4 and 5 get none.
            for (int seen = 0; !socket.isClosed(); seen++) {
                DatagramPacket probe = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(probe);
                } catch (IOException e) {
                    return;
                }
                if (seen >= answers) {
                    continue;
                }
                // The reply keeps the probe's bytes, and with them its transaction id, and
                // overwrites only the first two bytes.
                byte[] answer = new byte[probe.getLength()];
                System.arraycopy(buf, 0, answer, 0, answer.length);
                answer[0] = 0x3e;
                answer[1] = (byte) 0xae;
                DatagramPacket reply = new DatagramPacket(answer, answer.length, probe.getSocketAddress());
                // The reply is scheduled instead of sent inline, so the reader keeps receiving
                // while delayMs passes; that delay is the round trip the selector measures.
                replies.schedule(() -> {
                    try {
                        socket.send(reply);
                    } catch (IOException ignored) {
                        // the selector has closed its socket
                    }
                }, delayMs, TimeUnit.MILLISECONDS);
            }
        });
        // As a daemon, a reader still blocked in receive does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        return new StunServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), socket.getLocalPort()), group);
    }

    @Test
    public void theFullTestTakesTheLosslessEdgeWithTheShortestRoundTrip() throws IOException {
        // Of five probes, lossyFast answers three, so two are lost; quick then wins over slow on
        // round trip, 40 ms against 150 ms.
        StunServer lossyFast = edge(1, 0, 3); // 2 of 5 probes lost: out, however fast
        StunServer slow = edge(2, 150, 5);
        StunServer quick = edge(3, 40, 5);
        EdgeSelector.setStunServers(new StunServer[]{lossyFast, slow, quick});

        EdgeSelector selector = new EdgeSelector();
        InetSocketAddress chosen = selector.selectEdge(false);
        assertEquals(quick.mAddress, chosen);
        assertEquals(quick.mAddress, EdgeSelector.getLastSelectEdge());
        assertEquals(0, selector.getLastChoice().getFailed());
        // The measured average must sit between quick's 40 ms delay and slow's 150 ms, which shows
        // quick's own replies were timed.
        assertTrue(selector.getLastChoice().getAverage() >= 40 && selector.getLastChoice().getAverage() < 150);
        assertFalse(selector.isPoorConnection());
        assertFalse(EdgeSelector.allFailed);
    }

    @Test
    public void lostProbesAreCountedBeyondTheLimitAPoorConnectionAndNoAnswerNoEdge() throws IOException {
        // lossy still beats silent, which answers nothing, but its three losses are what makes the
        // connection count as poor.
        StunServer lossy = edge(1, 0, 2); // 3 of 5 lost: more than the 2 allowed
        StunServer silent = edge(2, 0, 0);
        EdgeSelector.setStunServers(new StunServer[]{silent, lossy});
        EdgeSelector selector = new EdgeSelector();
        assertEquals(lossy.mAddress, selector.selectEdge(false));
        assertEquals(3, selector.getLastChoice().getFailed());
        assertTrue(selector.isPoorConnection());

        // With only the silent edge left, every probe goes unanswered, so no edge is returned and
        // allFailed is set.
        EdgeSelector.setStunServers(new StunServer[]{silent});
        assertNull(new EdgeSelector().selectEdge(false));
        assertTrue(EdgeSelector.allFailed);
    }

    @Test
    public void on2gTheFirstEdgeToAnswerIsTakenWithoutWaitingForTheRest() throws IOException {
        // the mode CallbackInviter selects with
        StunServer steady = edge(1, 150, 5);
        // fastOnce answers only its first probe, at once, while steady answers every probe after
        // 150 ms.
        StunServer fastOnce = edge(2, 0, 1);
        EdgeSelector.setStunServers(new StunServer[]{steady, fastOnce});
        EdgeSelector selector = new EdgeSelector();
        long begin = System.currentTimeMillis();
        assertEquals(fastOnce.mAddress, selector.selectEdge(true));
        assertTrue(System.currentTimeMillis() - begin < 3000); // its socket timeout is 5 s
        assertFalse(selector.isPoorConnection());
    }

    @Test
    public void theDebugSwitchProbesTheDebugEdgesInstead() throws IOException {
        StunServer listed = edge(1, 0, 5);
        StunServer debug = edge(2, 0, 5);
        EdgeSelector.setStunServers(new StunServer[]{listed});
        Configs.serversForDebug = new StunServer[]{debug}; // the debug list has no setter: its public field
        PrefUtil.setKey("use_debug_edge_server", true);
        assertEquals(debug.mAddress, new EdgeSelector().selectEdge(false));
        // Once the switch is removed, a new selector probes the listed edges again.
        PrefUtil.deleteKey("use_debug_edge_server");
        assertEquals(listed.mAddress, new EdgeSelector().selectEdge(false));
    }
}
