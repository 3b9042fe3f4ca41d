// Stands in for WeChat's OAuth endpoints (https://api.weixin.qq.com/sns/oauth2/access_token and /sns/userinfo):
// a code is exchanged for an access token and an openid (the same code always gives the same openid), and
// a token it issued gives that user's openid, nickname and avatar; anything else gets WeChat's error JSON.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static standin.Site.obj;

public final class WeChatOAuth {
    public static final String HOST = "api.weixin.qq.com";
    private final Map<String, String> openidByToken = new HashMap<>();
    private final Map<String, String> nicknames = new HashMap<>();
    private int issued;

    void registerOn(Site site) {
        site.register(HOST, "/sns/oauth2/access_token", this::accessToken);
        site.register(HOST, "/sns/userinfo", this::userInfo);
    }

    /** The openid that {@code code} stands for. */
    public static String openidFor(String code) {
        return "o" + GameServer.hex(sha("wx-code:" + code)).substring(0, 27);
    }

    /** Gives the WeChat user behind {@code openid} a nickname (otherwise one made from the openid). */
    public synchronized void setNickname(String openid, String nickname) {
        nicknames.put(openid, nickname);
    }

    private void accessToken(HttpExchange ex) throws IOException {
        Map<String, String> p = Site.params(ex);
        String code = p.getOrDefault("code", "");
        Object answer;
        if (p.getOrDefault("appid", "").isEmpty()) {
            answer = error(41002, "appid missing");
        } else if (code.isEmpty()) {
            answer = error(41008, "missing code");
        } else {
            String openid = openidFor(code);
            String token;
            synchronized (this) {
                token = GameServer.hex(sha("wx-token:" + code + ":" + (++issued))).substring(0, 40);
                openidByToken.put(token, openid);
            }
            answer = obj("access_token", token, "expires_in", 7200, "refresh_token", GameServer.hex(sha("wx-refresh:" + token)).substring(0, 40),
                    "openid", openid, "scope", "snsapi_userinfo", "unionid", "u" + openid.substring(1));
        }
        Site.json(ex, answer);
    }

    private void userInfo(HttpExchange ex) throws IOException {
        Map<String, String> p = Site.params(ex);
        String openid;
        String nickname;
        synchronized (this) {
            openid = openidByToken.get(p.getOrDefault("access_token", ""));
            nickname = openid == null ? null : nicknames.getOrDefault(openid, "微信用户" + openid.substring(openid.length() - 4));
        }
        if (openid == null) {
            Site.json(ex, error(40001, "invalid credential, access_token is invalid or not latest"));
        } else if (!openid.equals(p.get("openid"))) {
            Site.json(ex, error(40003, "invalid openid"));
        } else {
            Site.json(ex, obj("openid", openid, "nickname", nickname, "sex", 0, "province", "", "city", "", "country", "CN",
                    "headimgurl", GameServer.IMG + "wx/" + openid + ".png", "privilege", List.of(), "unionid", "u" + openid.substring(1)));
        }
    }

    private static Map<String, Object> error(int code, String message) {
        return obj("errcode", code, "errmsg", message);
    }

    private static byte[] sha(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
