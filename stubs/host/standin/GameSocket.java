// Stands in for the game server's socket side (the app's rongyun.SocksThread connects to dolly-api.example:8990): one
// JSON object a line. A client binds with its uid ({"type":"bind","uid"} → {"type":"bind","state":1}); its chat
// ({"type":"say","uid","roomid","nickname","content"}) is answered {"type":"say","state":1,"data":{"content"}} and goes
// to the room's other members as {"type":"chat","nickname","content"}; {"type":"unbind","uid","roomid"} leaves the room.
// The members of a room are the game server's watchers (Instruct/addroom) less those who left it since they last bound.
// When nobody plays in a room and someone queues (Instruct/addqueue), the first in the queue is called to play:
// {"type":"start","data":{"uid","count"}}, count "1" when they had no one to wait for (start at once), else "0"; one
// called and not playing within CALL_TIMEOUT_MS leaves the queue, as the server's time-out would have it.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static standin.Site.obj;

public final class GameSocket {
    public static final int PORT = 8990;
    static final long CALL_TIMEOUT_MS = 20000;
    /** Who takes the connections: held by the system class loader's copy, like StandIns.SERVERS (JDK types only). */
    static final AtomicReference<Consumer<Socket>> TAKER = new AtomicReference<>();
    private static final Gson GSON = new Gson();
    private static GameSocket current;

    private final GameServer game;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final Map<String, Set<String>> left = new HashMap<>();       // uid → rooms left since the last bind
    private final Map<String, String> called = new HashMap<>();          // roomid → uid called to play
    private final Map<String, Long> calledAt = new HashMap<>();
    private final Set<String> waited = new HashSet<>();                  // "roomid/uid": queued while someone played

    private GameSocket(GameServer game) {
        this.game = game;
    }

    /** Serves {@code game}'s rooms from now on (the port is opened once per JVM). */
    static synchronized void serve(GameServer game) {
        GameSocket s = new GameSocket(game);
        current = s;
        AtomicReference<Consumer<Socket>> taker = jvmTaker();
        synchronized (taker) {
            boolean first = taker.get() == null;
            taker.set(s::take);
            if (first) listen(taker);
        }
        Thread t = new Thread(s::callLoop, "standin-socket-calls");
        t.setDaemon(true);
        t.start();
    }

    /** The socket side of the running stand-ins. */
    public static synchronized GameSocket current() {
        StandIns.start();
        return current;
    }

    /** Someone else's chat in a room, as the server would pass it on to the room's members. */
    public void say(String roomid, String nickname, String content) {
        for (String uid : members(roomid)) send(uid, obj("type", "chat", "nickname", nickname, "content", content));
    }

    // ---------------------------------------------------------------- connections

    private final class Client {
        final OutputStream out;
        volatile String uid = "";

        Client(Socket socket) throws Exception {
            out = socket.getOutputStream();
        }

        synchronized void write(Object m) {
            try {
                out.write((GSON.toJson(m) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception e) {
                clients.remove(this);
            }
        }
    }

    private void take(Socket socket) {
        Thread t = new Thread(() -> {
            Client c = null;
            try (Socket s = socket) {
                c = new Client(s);
                clients.add(c);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) receive(c, GSON.fromJson(line, JsonObject.class));
            } catch (Exception e) {
                // the client went away
            } finally {
                clients.remove(c);
            }
        }, "standin-socket");
        t.setDaemon(true);
        t.start();
    }

    private void receive(Client c, JsonObject m) {
        String type = str(m, "type"), uid = str(m, "uid"), roomid = str(m, "roomid");
        switch (type) {
            case "bind":
                c.uid = uid;
                synchronized (this) {
                    left.remove(uid);
                }
                c.write(obj("type", "bind", "state", uid.isEmpty() ? 0 : 1));
                break;
            case "unbind":
                synchronized (this) {
                    left.computeIfAbsent(uid, k -> new HashSet<>()).add(roomid);
                }
                break;
            case "say":
                String content = str(m, "content");
                List<String> members = members(roomid);
                boolean in = !c.uid.isEmpty() && c.uid.equals(uid) && members.contains(uid);
                c.write(obj("type", "say", "state", in ? 1 : 0, "data", obj("content", content)));
                if (in) {
                    for (String other : members) {
                        if (!other.equals(uid)) send(other, obj("type", "chat", "nickname", str(m, "nickname"), "content", content));
                    }
                }
                break;
            default:
                break;
        }
    }

    private boolean send(String uid, Object m) {
        boolean sent = false;
        for (Client c : clients) {
            if (c.uid.equals(uid)) {
                c.write(m);
                sent = true;
            }
        }
        return sent;
    }

    // ---------------------------------------------------------------- the game server's rooms

    private List<String> members(String roomid) {
        List<String> out = new ArrayList<>();
        synchronized (game) {
            for (GameServer.Room r : rooms()) {
                if (r.roomid.equals(roomid)) out.addAll(r.watchers);
            }
        }
        synchronized (this) {
            out.removeIf(uid -> left.getOrDefault(uid, Set.of()).contains(roomid));
        }
        return out;
    }

    /** Calls the first in each free room's queue to play (every 200 ms, while this serves). */
    private void callLoop() {
        while (current == this) {
            Map<String, Object> calls = new HashMap<>();
            long now = System.currentTimeMillis();
            synchronized (game) {
                synchronized (this) {
                    for (GameServer.Room r : rooms()) {
                        if (r.player != null) {
                            for (String uid : r.queue) waited.add(r.roomid + "/" + uid);
                            called.remove(r.roomid);
                        } else if (!r.queue.isEmpty()) {
                            String head = r.queue.get(0);
                            if (!head.equals(called.get(r.roomid))) {
                                String count = waited.remove(r.roomid + "/" + head) ? "0" : "1";
                                calls.put(head, obj("type", "start", "data", obj("uid", head, "count", count)));
                                called.put(r.roomid, head);
                                calledAt.put(r.roomid, now);
                            } else if (now - calledAt.get(r.roomid) > CALL_TIMEOUT_MS) {
                                r.queue.remove(head);
                                called.remove(r.roomid);
                            }
                        } else {
                            called.remove(r.roomid);
                        }
                    }
                }
            }
            calls.forEach(this::send);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private List<GameServer.Room> rooms() {
        return game.rooms;
    }

    private static String str(JsonObject m, String key) {
        return m.has(key) && !m.get(key).isJsonNull() ? m.get(key).getAsString() : "";
    }

    // ---------------------------------------------------------------- the port, once per JVM

    @SuppressWarnings("unchecked")
    private static AtomicReference<Consumer<Socket>> jvmTaker() {
        try {
            Class<?> c = Class.forName(GameSocket.class.getName(), true, ClassLoader.getSystemClassLoader());
            Field f = c.getDeclaredField("TAKER");
            f.setAccessible(true);
            return (AtomicReference<Consumer<Socket>>) f.get(null);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            return TAKER;
        }
    }

    private static void listen(AtomicReference<Consumer<Socket>> taker) {
        ServerSocket server;
        try {
            server = new ServerSocket(PORT, 50, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in can't listen on 127.0.0.1:" + PORT, e);
        }
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();      // then the taker of now, not of when the wait began
                    taker.get().accept(socket);
                } catch (Exception e) {
                    // go on taking
                }
            }
        }, "standin-" + PORT);
        t.setDaemon(true);
        t.start();
    }
}
