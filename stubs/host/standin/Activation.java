// Stands in for the crane SDK's activation servers (https, com.daltedex.cootekcrane.Activator):
// channel.service.example /doll/management/get_channel_code gives an app its channel code (an app_id is
// registered with the app_secret it first comes with; another secret is refused with 403), and
// auth.service.example /auth/activate makes a user for a device identifier of a known channel (the same
// identifier keeps its user) and hands out a fresh 36-character token as the cookie "auth_token"; the doll
// server takes that token ("_token") as the user's.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static standin.Site.obj;

public final class Activation {
    public static final String CHANNEL_HOST = "channel.service.example", AUTH_HOST = "auth.service.example";
    private final Map<String, String[]> apps = new HashMap<>();     // app_id -> {secret, channel code}
    private final Map<String, String> users = new HashMap<>();      // channel_identifier -> user id
    private final Map<String, String> tokens = new HashMap<>();     // token -> user id
    private int nextUser = 70001;

    void registerOn(Site site) {
        site.register(CHANNEL_HOST, "/doll/management/get_channel_code", this::channelCode);
        site.register(AUTH_HOST, "/auth/activate", this::activate);
    }

    /** The user a token was handed out to, or null. */
    public synchronized String userOf(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** Activates another device of the first registered app, as its own Activator would: its token. */
    public synchronized String activateDevice(String identifier) {
        String channel = apps.values().iterator().next()[1];
        return tokenFor(users.computeIfAbsent(channel + "_" + identifier, k -> String.valueOf(nextUser++)));
    }

    private synchronized String tokenFor(String user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    static JsonObject body(HttpExchange ex) throws IOException {
        try {
            return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private void channelCode(HttpExchange ex) throws IOException {
        JsonObject in = body(ex);
        String app = str(in, "app_id"), secret = str(in, "app_secret");
        String[] known;
        synchronized (this) {
            known = app.isEmpty() || secret.isEmpty() ? null
                    : apps.computeIfAbsent(app, k -> new String[]{secret, "CD" + String.format("%06d", apps.size() + 1)});
        }
        if (known == null || !known[0].equals(secret)) Site.send(ex, 403, "application/json", "{\"error\":\"unknown app or wrong secret\"}");
        else Site.json(ex, obj("channel_code", known[1]));
    }

    private void activate(HttpExchange ex) throws IOException {
        JsonObject in = body(ex);
        String channel = str(in, "channel_code"), identifier = str(in, "identifier");
        String user = null, token = null;
        synchronized (this) {
            boolean known = apps.values().stream().anyMatch(a -> a[1].equals(channel));
            if (known && identifier.startsWith(channel + "_") && "new".equals(str(in, "activate_type"))) {
                user = users.computeIfAbsent(identifier, k -> String.valueOf(nextUser++));
                token = tokenFor(user);
            }
        }
        if (user == null) {
            Site.json(ex, obj("error_code", 1001, "error_msg", "unknown channel or identifier"));
            return;
        }
        ex.getResponseHeaders().add("Set-Cookie", "auth_token=" + token + "; Path=/; HttpOnly");
        Site.json(ex, obj("error_code", 0, "user_id", user));
    }
}
