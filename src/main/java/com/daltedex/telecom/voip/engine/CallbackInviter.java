/*
 * Places a call-back request with an edge server over UDP and reports the outcome through a
 * listener. invite first settles which edge host to use, probing the configured one and
 * reselecting a reachable one if needed, then builds a text request carrying an MD5-based token.
 * It retransmits the request until the exact TRYING reply for its call id arrives, then waits
 * within a fixed time budget for a result line, reports it and answers with an ACK. The edge host
 * and port are static, so setters and reselection affect every instance and later call.
 */
package com.daltedex.telecom.voip.engine;

import com.daltedex.telecom.voip.util.EdgeSelector;
import com.daltedex.telecom.voip.util.LogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallbackInviter {
    /**
     * Requests always go to this port on the edge host; the configured edge port is used only to
     * probe reachability.
     */
    private static final int callback_server_port = 5069; 
    private static final int INVITE_TOUCH_EDGE_MAX_TIMES = 3;

    /**
     * Overwritten by invite when reselection happens, so a reselected host stays in effect for
     * later invites on every instance.
     */
    private static String mEdgeAddress;

    /**
     * Saved from each invite call and echoed back as the first argument of every listener
     * notification.
     */
    private int mCid;
    private static int mEdgePort;

    public static void setEdgeAddress(String edgeAddr) {
        mEdgeAddress = edgeAddr;
    }

    public static void setEdgePort(int edgePort) {
        mEdgePort = edgePort;
    }
    
    public interface callback_listener {
        /**
         * invite itself reports only SUCCESS or FAILED; the failure paths use code 408 with one of
         * the reason strings below.
         */
        int TRYING = 1;
        int SUCCESS = 2;
        int FAILED = 3;
        void on_call_status_changed(int cid, String callId, int status, int code,
                String reason, String headers);
    }
    
    /**
     * At most INVITE_RETRY × WAIT_TRYING_TIME = 5 × 2000 ms = 10 s waiting for TRYING, then a
     * separate 15 s budget for the result.
     */
    private static final int WAIT_TRYING_TIME = 2000;
    private static final int WAIT_RESULT_TIME = 15000;
    private static final int INVITE_RETRY = 5;
    private static final int REQUEST_TIMEOUT = 408;
    public static final String RESULT_CANT_TOUCH_TURN = "connect to turn server timeout";
    public static final String TRYING_TIMEOUT_REASON = "wait for trying timeout";
    public static final String RESULT_TIMEOUT_REASON = "wait for result timeout";

    public boolean invite(String user, String ua, callback_listener listener, String callee, String env, int cid)
            throws IOException {
        LogUtil.d("VOIPENGINE",
                "CallbackInviter request invite " +
                " user : " + user + "ua : " + ua +
                ", callee : " + callee + ", env : " + env);
        this.mCid = cid;
        InetSocketAddress serverAddress;

        // reselect the edge server once if the configured one can't be reached
        if (mEdgeAddress == null || mEdgeAddress.isEmpty() || mEdgePort == 0 ||
                new EdgeSelector(mEdgeAddress, mEdgePort).selectEdge(true) == null) {
            if (mEdgeAddress != null && !mEdgeAddress.isEmpty()) {
                LogUtil.i("VOIPENGINE", String.format("touch to turn server %s timeout, reselect edge.", mEdgeAddress));
            }
            // The no-argument selector picks its own candidate; only the host of its answer is
            // kept, and the request still goes to callback_server_port.
            InetSocketAddress addr = new EdgeSelector().selectEdge(true);
            if (addr == null) {
                LogUtil.i("VOIPENGINE", "can't touch any turn server");
                // No call id has been built yet, so the listener receives an empty one.
                listener.on_call_status_changed(mCid, "", callback_listener.FAILED, REQUEST_TIMEOUT, RESULT_CANT_TOUCH_TURN, null);
                return false;
            }
            LogUtil.i("VOIPENGINE", "reselect edge server " + addr.getAddress().getHostAddress());
            mEdgeAddress = addr.getAddress().getHostAddress();
        }

        serverAddress = new InetSocketAddress(mEdgeAddress, callback_server_port);
        LogUtil.d("VOIPENGINE", "callback inviter addr " + mEdgeAddress);
        String auth;
        try {
            auth = makeAuth(user);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.w("VOIPENGINE", "CallbackInviter calc auth failed, error:" + e.getMessage());
            return false;
        }
        // Drops the first character of user and callee and appends the current epoch milliseconds,
        // e.g. "u1001" and "u2002" at 12345 give "1001-2002-12345". Both strings must be non-empty
        // or substring throws, and the id must match the result pattern's call-id class (letters,
        // digits, hyphens) or no result can ever match.
        String callId = user.substring(1) + "-" + callee.substring(1) + "-"
                + new Date().getTime();
        String request = "INVITE;from=" + user + ";to=" + callee + ";auth=\"" + auth
                + "\";call-id=" + callId + ";ua=" + ua + ";env=" + env;
        // Compared with exact string equality, so any extra text in the reply makes it count as a
        // non-match.
        String target = "TRYING;call-id=" + callId;
        LogUtil.d("VOIPENGINE", "CallbackInviter make requst: " + request);
        byte[] reqData = request.getBytes();
        DatagramSocket socket;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(WAIT_TRYING_TIME);
            // Connecting the socket limits received datagrams to packets from the server address.
            socket.connect(serverAddress);
            DatagramPacket sendPacket = new DatagramPacket(reqData,
                    reqData.length);
            // Replies longer than 512 bytes are cut to the buffer size, so the result line and its
            // headers must fit.
            byte[] recv_data = new byte[512];
            DatagramPacket recvPacket = new DatagramPacket(
                    recv_data, 512);
            boolean receivedTrying = false;
            // Every attempt resends the request and waits up to 2 s; a timeout, another
            // IOException and a non-matching reply each use up one attempt.
            for (int i = 0; i < INVITE_RETRY; ++i) {
                try {
                    socket.send(sendPacket);
                    socket.receive(recvPacket);
                    String recvInfo = new String(recvPacket.getData(), 0,
                            recvPacket.getLength());
                    LogUtil.d("VOIPENGINE", "recvstr " + recvInfo);
                    if (recvInfo.equals(target)) {
                        receivedTrying = true;
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!receivedTrying) {
                LogUtil.d("VOIPENGINE", "CallbackInviter recv trying failed");
                socket.close();
                listener.on_call_status_changed(mCid, callId, callback_listener.FAILED, REQUEST_TIMEOUT, TRYING_TIMEOUT_REASON, null);
                return false;
            }
            // Counts elapsed time from the first result wait; each receive gets only the remaining
            // budget, e.g. after 6000 ms the timeout becomes 9000 ms. The loop condition keeps the
            // timeout above zero, which the socket would otherwise treat as an unlimited wait.
            int wasted_ms = 0;
            long socket_start = System.currentTimeMillis();
            // Groups are result, reason, code and call id; find() lets the match start anywhere in
            // the first line.
            Pattern recvInfoPattern = Pattern
                    .compile("result=(true|false);reason=([a-zA-Z0-9 ]+);code=(\\d+);call-id=([a-zA-Z0-9\\-]+)");
            while (wasted_ms < WAIT_RESULT_TIME) {
                try {
                    socket.setSoTimeout(WAIT_RESULT_TIME - wasted_ms);
                    socket.receive(recvPacket);
                    String recvInfo = new String(recvPacket.getData(), 0,
                            recvPacket.getLength());
                    LogUtil.d("VOIPENGINE", "CallbackInviter get result:"
                            + recvInfo);
                    String headers = null;
                    // anything after the first line is passed on as extra headers
                    int lineEndPos = recvInfo.indexOf("\r\n");
                    if (-1 != lineEndPos) {
                        headers = recvInfo.substring(lineEndPos + 2);
                        recvInfo = recvInfo.substring(0, lineEndPos);
                    }
                    Matcher matcher = recvInfoPattern.matcher(recvInfo);
                    // A well-formed result for another call id is ignored and the loop keeps
                    // waiting on the same budget.
                    if (matcher.find() && matcher.groupCount() == 4
                            && matcher.group(4).equals(callId)) {
                        boolean success = matcher.group(1).equals("true");
                        String reason = matcher.group(2);
                        int code = Integer.parseInt(matcher.group(3));
                        listener.on_call_status_changed(mCid, callId, success ? callback_listener.SUCCESS
                                        : callback_listener.FAILED, code, reason, headers);
                        // The ACK is sent once, after the listener has been notified, and a send
                        // failure here is caught by the handlers below.
                        byte[] sendData = ("ACK;call-id=" + callId).getBytes();
                        DatagramPacket sendPacket1 = new DatagramPacket(sendData,
                                sendData.length);
                        socket.send(sendPacket1);
                        socket.close();
                        return true;
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Recomputed from the start time in finally, so time spent on ignored packets
                    // and failed receives also counts against the budget.
                    wasted_ms = (int) (System.currentTimeMillis() - socket_start);
                }
            }
            LogUtil.d("VOIPENGINE", "CallbackInviter wait for result timeout");
            listener.on_call_status_changed(mCid, callId, callback_listener.FAILED,
                    REQUEST_TIMEOUT, RESULT_TIMEOUT_REASON, null);
            socket.close();
            return false;
        } catch (SocketException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the token from user + expiry time + reversed user, where the expiry is now plus one
     * day in the local time zone. For user "ab" the hashed text is "ab" + time + "ba", and the
     * result is "auth=<32 hex chars>;expired=\"<time>\"".
     */
    private String makeAuth(String user) throws NoSuchAlgorithmException {
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        date = calendar.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US);
        String time = dateFormat.format(date);
        StringBuilder tmp = new StringBuilder();
        tmp.append(user);
        tmp = tmp.reverse();
        String r_user = tmp.toString();
        try {
            String sum = md5(user + time + r_user);
            return "auth=" + sum + ";expired=\"" + time + "\"";
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw e;
        }
    }

    static final char[] HexDigits = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Uses the platform default charset for the input bytes and writes each digest byte as two
     * lowercase hex digits, high nibble first, so the 16-byte digest gives 32 characters. For byte
     * 0xff, which is -1, the value widens to int and >>> 4 then & 0xf gives 15, 'f', for both
     * digits.
     */
    private String md5(String str) throws NoSuchAlgorithmException {
        byte[] strTemp = str.getBytes();
        MessageDigest mdTemp = MessageDigest.getInstance("MD5");
        mdTemp.update(strTemp);
        byte[] md = mdTemp.digest();
        int j = md.length;
        char[] hexStr = new char[2 * j];
        int k = 0;
        for (byte byte0 : md) {
            hexStr[k++] = HexDigits[byte0 >>> 4 & 0xf];
            hexStr[k++] = HexDigits[byte0 & 0xf];
        }
        return new String(hexStr);
    }
}
