/*
 * Keeps a single background socket connection, created on the first addEventHandler call, and
 * routes each received line by its type either to Android Handlers or to EventBus. All writes go
 * through one daemon executor, so lines never interleave. The reader loop runs on this thread and
 * reconnects three seconds after any failure or end of stream. The shared output stream is
 * volatile and is set to null between connections, so writes made in that gap fail and, for chat,
 * are answered with -1. The static methods synchronize on the class to guard creation of the
 * single instance.
 */
package com.meltetor.dolly.rongyun;

import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meltetor.dolly.App;
import com.meltetor.dolly.Message.HoldTheDollMessage;
import com.meltetor.dolly.model.HoldDollyModel;
import com.meltetor.dolly.rongyun.message.RMessage;
import com.meltetor.dolly.rongyun.message.SendMessage;
import com.meltetor.dolly.util.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 房间长连接: one socket to the game server, opened when the first handler is added and kept (reconnecting) from then
 * on, bound to the logged-in uid. One JSON object a line each way.
 * Handlers get: what 0 → RMessage (someone's chat in the room); 1 / -1 → String {"data":{"content":..}}, one's own chat
 * sent / not sent. Posts SendMessage "bind_socket_success" (bound, again after a reconnection) and HoldTheDollMessage
 * "start_success" (the server's call to play: HoldDollyModel uid, count); takes SendMessage "unbind_socket_success"
 * (leaving roomid) and "bind_socket_roomid_error" (the server lost the binding: bind again).
 */
public class SocksThread extends Thread {
    private static final String TAG = "SocksThread";
    static final String HOST = "dolly-api.example";
    static final int PORT = 8990;
    /**
     * CopyOnWriteArrayList lets deliver iterate on the socket or writer thread while other threads
     * add or remove handlers, without locking.
     */
    private static final List<Handler> handlers = new CopyOnWriteArrayList<>();
    /**
     * A single thread writes tasks in queue order. It is a daemon so it does not keep the process
     * alive.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, TAG + "-write");
        t.setDaemon(true);
        return t;
    });
    /**
     * The single instance. Nothing in this class resets it to null once it is set.
     */
    private static SocksThread thread;
    private final Gson gson = new Gson();
    /**
     * Volatile because the socket thread sets it and the writer thread reads it. It is null while
     * disconnected.
     */
    private volatile OutputStream out;

    private SocksThread() {
        super(TAG);
        setDaemon(true);
    }

    /**
     * The first call creates and starts the thread, which binds once it connects; later calls
     * queue another bind on the current connection. The EventBus registration is checked on every
     * call, so the instance is registered only once.
     */
    public static synchronized void addEventHandler(Handler handler) {
        handlers.add(handler);
        if (thread == null) {
            thread = new SocksThread();
            thread.start();
        } else {
            thread.bind();
        }
        if (!EventBus.getDefault().isRegistered(thread)) {
            EventBus.getDefault().register(thread);
        }
    }

    /**
     * This only removes the handler; the connection stays open even when no handlers are left.
     */
    public static synchronized void removeEventHandler(Handler handler) {
        handlers.remove(handler);
    }

    /** 发言: the answer comes to the handlers (what 1 / -1). */
    public static synchronized void send(String roomid, String nickname, String content) {
        // Before any handler has been added there is no thread, so the message fails at once and
        // its text is handed back in the same wrapped form a failed write uses.
        if (thread == null) {
            deliver(-1, content(content));
        } else {
            // The content is passed a second time so a failed write can report it back. Success
            // comes only from the server's say reply.
            thread.write(line("say", "uid", uid(), "roomid", roomid, "nickname", nickname, "content", content), content);
        }
    }

    @Override
    public void run() {
        // Loops forever; only an interrupt during the pause ends the thread.
        while (true) {
            try (Socket socket = new Socket()) {
                // The connect times out after 5000 ms. Any exception here, or later in this block,
                // falls through to the catch.
                socket.connect(new InetSocketAddress(HOST, PORT), 5000);
                out = socket.getOutputStream();
                // out is set first because the queued bind reads it when it runs. Binding after
                // every connect tells the server the uid again after a reconnection.
                bind();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                // readLine returns null when the server closes the connection, which ends the loop
                // and leads to a reconnect.
                for (String s; (s = in.readLine()) != null; ) {
                    receive(s);
                }
            } catch (Exception e) {
                // An exception thrown while parsing a received line also ends up here, closing
                // this connection before the reconnect.
                Log.v(TAG, "socket: " + e);
            }
            // Cleared before the pause so that writes during reconnection fail at once instead of
            // reaching the closed stream.
            out = null;
            try {
                // The 3000 ms pause between attempts. For example, an unreachable host costs up to
                // the 5 s connect timeout plus 3 s per round.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Runs on the socket thread. Handlers get Messages on their own loopers, and EventBus posts
     * are made from this thread.
     */
    private void receive(String s) {
        JsonObject m = gson.fromJson(s, JsonObject.class);
        String type = m.get("type").getAsString();
        // ok is true only when state is present and equals 1. A missing state counts as failure,
        // so {"type":"say"} is delivered as -1.
        boolean ok = m.has("state") && m.get("state").getAsInt() == 1;
        switch (type) {
            case "bind":
                // A failed bind posts nothing.
                if (ok) {
                    SendMessage message = new SendMessage();
                    message.msg = "bind_socket_success";
                    EventBus.getDefault().post(message);
                }
                break;
            case "say":
                // The raw line is passed on, so handlers parse exactly the JSON the server sent.
                deliver(ok ? 1 : -1, s);
                break;
            case "chat":
                deliver(0, new RMessage(m.get("nickname").getAsString(), m.get("content").getAsString()));
                break;
            case "start":
                HoldTheDollMessage<HoldDollyModel> message = new HoldTheDollMessage<>();
                message.msg = "start_success";
                // Gson maps data onto HoldDollyModel by field name.
                message.data = gson.fromJson(m.get("data"), HoldDollyModel.class);
                EventBus.getDefault().post(message);
                break;
            // Unknown types are ignored.
            default:
                break;
        }
    }

    @Subscribe
    public void onEvent(SendMessage message) {
        switch (message.msg) {
            case "unbind_socket_success":
                // The unbind carries the room being left; no reply to it is handled.
                write(line("unbind", "uid", uid(), "roomid", message.roomid), null);
                break;
            case "bind_socket_roomid_error":
                bind();
                break;
            default:
                break;
        }
    }

    /**
     * Uses the uid stored at call time, or an empty string if none is stored.
     */
    private void bind() {
        write(line("bind", "uid", uid()), null);
    }

    // chat: a line not written is answered -1
    private void write(final String line, final String chat) {
        // out is read only when the task runs, not when it is queued, so a line queued before a
        // reconnect goes to whichever connection is current at that moment.
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The newline ends the record, because the server side reads line by line.
                    // UTF-8 matches the reader's encoding.
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (Exception e) {
                    Log.v(TAG, "not sent: " + e);
                    if (chat != null) {
                        deliver(-1, content(chat));
                    }
                }
            }
        });
    }

    /**
     * Each handler gets its own Message. A handler added later does not receive earlier
     * deliveries.
     */
    private static void deliver(int what, Object obj) {
        for (Handler h : handlers) {
            h.obtainMessage(what, obj).sendToTarget();
        }
    }

    private static String uid() {
        return SpUtil.getString(App.getContext(), "uid", "");
    }

    /**
     * Wraps the text as {"data":{"content":...}}, so a local failure has the shape handlers expect
     * for what -1.
     */
    private static String content(String content) {
        JsonObject data = new JsonObject();
        data.addProperty("content", content);
        JsonObject m = new JsonObject();
        m.add("data", data);
        return m.toString();
    }

    /**
     * Treats kv as alternating key and value. For example, line("bind","uid","7") gives
     * {"type":"bind","uid":"7"}.
     */
    private static String line(String type, String... kv) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        // The i + 1 < kv.length test stops before a key that has no value; five items give two
        // pairs.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.addProperty(kv[i], kv[i + 1]);
        }
        return m.toString();
    }
}
