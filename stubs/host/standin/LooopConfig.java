// Stands in for the looop and sound configuration downloads of telecom's UpdateReceiver (plain http, GET with
// "?token=<the account's token>"): config.service.example/yellowpage_v3/loop_white_list_url (saved as
// httplist.pb.data: the hosts looop's HTTP proxy carries, with a "version"), .../looop_hostlist_android (saved as
// hostlist.pb.data.push: where looop's named hosts are) and cdn.service.example/android/default/control/
// sdk_sound_config.json. A token the activation server never handed out gets 403.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import static standin.Site.obj;

public final class LooopConfig {
    public static final String CONFIG_HOST = "config.service.example", CDN_HOST = "cdn.service.example";
    public static final int VERSION = 1;
    private final Activation activation;

    LooopConfig(Activation activation) {
        this.activation = activation;
    }

    void registerOn(Site site) {
        site.register(CONFIG_HOST, "/yellowpage_v3/loop_white_list_url",
                ex -> answer(ex, obj("version", VERSION, "white_list", List.of(BakerServer.HOST, DollServer.HOST))));
        site.register(CONFIG_HOST, "/yellowpage_v3/looop_hostlist_android", ex -> answer(ex, obj("version", VERSION,
                "hosts", obj("proxy.sip.example", "127.0.0.1", "proxy.http.example", "127.0.0.1", "reg.sip.example", "127.0.0.1"))));
        site.register(CDN_HOST, "/android/default/control/sdk_sound_config.json", ex -> answer(ex, obj("version", VERSION, "sounds", List.of())));
    }

    private void answer(HttpExchange ex, Map<String, Object> file) throws IOException {
        if (activation.userOf(Site.params(ex).get("token")) == null) Site.send(ex, 403, "text/plain", "unknown token");
        else Site.json(ex, file);
    }
}
