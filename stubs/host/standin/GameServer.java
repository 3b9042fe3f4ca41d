// Stands in for the app's own game server (http://{dolly-api,api.dolly,api.clawgame}.example:8989/index.php/zww/...):
// users, rooms and plays, won dolls, addresses, shipping and top-up payments, orders, the points mall,
// sign-in, invite codes, all in memory and answered from each request. Payments are never settled by
// themselves: only a test's call to markPaid(..) settles one (the billing stand-in answers unpaid).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static standin.Site.obj;

public final class GameServer {
    public static final String[] HOSTS = {"dolly-api.example", "api.dolly.example", "api.clawgame.example"};
    static final String PREFIX = "/index.php/zww/";
    static final String BASE = "http://api.clawgame.example:8989";
    static final String IMG = "http://dolly-api.example:8989/static/";
    public static final String[] LABELS = {"全部", "新手", "最新", "热门", "精品"};
    public static final int SHIPPING_FEE = 10, NEW_COINS = 100, NEW_POINTS = 120, INVITE_REWARD = 20, CHEST_REWARD = 30;
    static final int TO_RECEIVE = 1, UNPAID = 2, EXCHANGED = 3, SHIPPING = 4;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The images handed out are solid-colour PNGs in stubs/host/static: a doll's or goods' cover takes its colour from its number. */
    static final Path STATIC = Paths.get("stubs/host/static");

    static final class User {
        String uid, type, openid, token, nickname, cover, invitedWith;
        int coins = NEW_COINS, points = NEW_POINTS, grabs, topups;
        boolean chestOpened, webPay;
        final List<Won> dolls = new ArrayList<>();
        final List<Address> addresses = new ArrayList<>();
        final List<Map<String, Object>> coinLog = new ArrayList<>(), pointLog = new ArrayList<>();
        final Set<LocalDate> signed = new LinkedHashSet<>();
    }

    static final class Room {
        long id;                 // the doll's id
        String roomid, name, cover, label, intro, player;
        int money, gold;
        boolean credited;
        final Set<String> watchers = new LinkedHashSet<>();
        final List<String> queue = new ArrayList<>();
        final List<Map<String, Object>> records = new ArrayList<>();
    }

    static final class Won {
        long gid;
        Room doll;
        LocalDateTime at;
        int status;
    }

    static final class Address {
        long aid;
        String name, phone, province, city, area, detail;
        boolean isDefault;
    }

    static final class Goods {
        long id;
        String name, cover, intro;
        int price;
    }

    static final class Pack {
        int money, buy, give;
        boolean sale;
    }

    static final class Payment {
        String no, uid, paytype;
        int money;
        List<Won> dolls;         // shipping payment
        Address address;
        Pack pack;               // top-up payment
        boolean paid;
    }

    static final class Order {  // a paid shipping order or a points-mall order
        String number, uid, track = "", trackNumber = "";
        int money, status = 1;
        List<Won> dolls;
        Goods goods;
        Address address;
        LocalDateTime at;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> byLogin = new LinkedHashMap<>();
    final List<Room> rooms = new ArrayList<>();   // also read by GameSocket
    private final List<Goods> goods = new ArrayList<>();
    private final List<Pack> packs = new ArrayList<>();
    private final List<Pack> friendPacks = new ArrayList<>();
    private final Map<String, Payment> payments = new LinkedHashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private long nextUid = 10001, nextGid = 1, nextAid = 1, nextNo = 1;
    private int dayShift;

    GameServer() {
        String[] names = {"皮卡丘", "小黄鸭", "哆啦A梦", "长草颜团子", "熊本熊", "布朗熊", "可妮兔", "小猪佩奇", "海绵宝宝", "派大星",
                "史迪仔", "龙猫", "独角兽", "柴犬", "企鹅", "恐龙", "兔斯基", "招财猫", "星黛露", "玉桂狗"};
        for (int i = 0; i < names.length; i++) {
            Room r = new Room();
            r.id = i + 1;
            r.roomid = String.valueOf(101 + i);
            r.name = names[i];
            r.money = 10 + 5 * (i % 4);
            r.gold = r.money * 3;
            r.label = LABELS[1 + i % (LABELS.length - 1)];
            r.cover = IMG + "doll" + r.id + ".png";
            r.intro = r.name + "，高约25厘米，毛绒材质。";
            rooms.add(r);
        }
        String[] gifts = {"钥匙扣", "手机支架", "数据线", "抱枕", "保温杯", "蓝牙耳机", "充电宝", "双肩包", "电动牙刷", "小音箱", "台灯", "平板电脑"};
        int[] prices = {50, 80, 100, 150, 200, 300, 400, 500, 800, 1000, 1500, 3000};
        for (int i = 0; i < gifts.length; i++) {
            Goods g = new Goods();
            g.id = i + 1;
            g.name = gifts[i];
            g.price = prices[i];
            g.cover = IMG + "goods" + g.id + ".png";
            g.intro = gifts[i] + "，积分兑换，包邮到家。";
            goods.add(g);
        }
        int[][] top = {{1, 10, 10, 1}, {12, 120, 80, 1}, {6, 60, 0, 0}, {30, 300, 30, 0}, {68, 680, 100, 0}, {128, 1280, 200, 0},
                {328, 3280, 600, 0}, {648, 6480, 1500, 0}};
        for (int[] t : top) packs.add(pack(t[0], t[1], t[2], t[3] == 1));
        int[][] friend = {{6, 60, 6}, {30, 300, 40}, {68, 680, 120}, {128, 1280, 300}};
        for (int[] t : friend) friendPacks.add(pack(t[0], t[1], t[2], false));
    }

    private static Pack pack(int money, int buy, int give, boolean sale) {
        Pack p = new Pack();
        p.money = money;
        p.buy = buy;
        p.give = give;
        p.sale = sale;
        return p;
    }

    void registerOn(Site site) {
        for (String h : HOSTS) {
            site.register(h, PREFIX, this::serve);
            site.register(h, "/static/", ex -> Site.send(ex, 200, "image/png", Files.readAllBytes(STATIC.resolve(image(ex.getRequestURI().getPath())))));
        }
    }

    /** The file for an image URL of IMG: doll7.png, goods3.png and goods3b.png (a second image) are covers, banner1-3 are the banner's pages. */
    static String image(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".png".length()), number = name.replaceAll("\\D", "");
        if (name.startsWith("banner") || name.equals("avatar")) return name + ".png";
        if (number.isEmpty()) return "poster.png";                                     // invite.png, share.png
        return "cover" + (Integer.parseInt(number) + (name.endsWith("b") ? 2 : 0)) % 5 + ".png";
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PREFIX.length()).replaceFirst("\\.html$", "");
        Map<String, String> p = Site.params(ex);
        if (path.equals("pay/cashier")) {           // the web cashier's page for a payment
            Payment pm;
            synchronized (this) {
                pm = payments.get(p.getOrDefault("no", ""));
            }
            String body = pm == null ? "<html><body>no such payment</body></html>"
                    : "<html><body><h1>收银台</h1><p>" + pm.no + "：￥" + pm.money + (pm.paid ? " 已支付" : " 待支付") + "</p></body></html>";
            Site.send(ex, pm == null ? 404 : 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Object answer;
        synchronized (this) {
            answer = answer(path.toLowerCase(Locale.ROOT), p);
        }
        if (answer == null) {
            System.err.println("[standin] game server has no endpoint " + path);
            Site.send(ex, 404, "text/plain", "no endpoint " + path);
        } else {
            Site.json(ex, answer);
        }
    }

    // ---------------------------------------------------------------- endpoints

    private Object answer(String path, Map<String, String> p) {
        User u = users.get(p.getOrDefault("uid", ""));
        switch (path) {
            case "user/login": return login(p);
            case "user/user_info": return u == null ? fail("no such user") : ok(userJson(u));
            case "index/label": return ok(List.of(LABELS));
            case "index/index": return rooms(p);
            case "index/banner": return ok(List.of(
                    obj("type", 2, "appto", 2, "url", "", "title", "充值", "image", IMG + "banner1.png"),
                    obj("type", 2, "appto", 1, "url", "", "title", "邀请好友", "image", IMG + "banner2.png"),
                    obj("type", 1, "appto", 0, "url", BASE + "/index.php/zww/index/notice.html", "title", "活动公告", "image", IMG + "banner3.png")));
            case "instruct/addroom": return addRoom(u, p);
            case "instruct/addqueue": return queue(u, p);
            case "instruct/down_query": return leaveQueue(u, p);
            case "instruct/start_game": return startGame(u, p);
            case "instruct/over_game": return overGame(u, p);
            case "room/set_force": return room(p) == null ? fail("no such room") : ok();
            case "room/grad_recode": return grabRecord(p);
            case "room/grab_list": return roomById(p.get("id")) == null ? fail("no such doll") : ok(roomById(p.get("id")).records);
            case "room/wawa_info": return roomById(p.get("id")) == null ? fail("no such doll") : ok(dollGoodsJson(roomById(p.get("id"))));
            case "childorder/get_list": return u == null ? fail("no such user") : ok(dollsJson(u, "2".equals(p.get("status")) ? UNPAID : TO_RECEIVE));
            case "childorder/converts_list": return u == null ? fail("no such user") : ok(dollsJson(u, EXCHANGED));
            case "childorder/set_grab": return setGrab(u, p);
            case "childorder/unset_grab": return unsetGrab(u, p);
            case "childorder/grab_isexceed": return isExceed(u, p);
            case "childorder/converts_info": return convertsInfo(u, p);
            case "childorder/converts": return converts(u, p);
            case "childorder/order_info": return orderInfo(u, p);
            case "pay/pay": return pay(u, p);
            case "pay/payinfo": return payInfo(u);
            case "pay/recharge": return recharge(u, p);
            case "pay/replace_pay": return replacePay();
            case "user/order_list": return u == null ? fail("no such user") : ok(ordersJson(u, true, p.get("status")));
            case "user/get_address": return u == null ? fail("no such user") : ok(addressesJson(u));
            case "user/add_address": return saveAddress(u, null, p);
            case "user/edit_address": return u == null ? fail("no such user") : saveAddress(u, address(u, p.get("aid")), p);
            case "user/del_address": return deleteAddress(u, p);
            case "user/set_address": return defaultAddress(u, p);
            case "integralgoods/get_list": return goodsList(p);
            case "integralgoods/goods_info": return goodsById(p.get("id")) == null ? fail("no such goods") : ok(goodsJson(goodsById(p.get("id")), true));
            case "integralgoods/get_user_address": return u == null ? fail("no such user") : ok(addressJson(defaultAddress(u)));
            case "integralgoods/good_convert": return convertGoods(u, p);
            case "integralgoods/goods_order_list": return u == null ? fail("no such user") : ok(ordersJson(u, false, p.get("status")));
            case "user/usersign_info": return u == null ? fail("no such user") : ok(signInfo(u));
            case "user/usersign_do": return signIn(u);
            case "user/usersign": return chest(u);
            case "user/user_invite": return u == null ? fail("no such user") : ok(obj("url", BASE + "/index.php/zww/user/invite_page.html?code=" + inviteCode(u.uid) + "&uid=", "image", IMG + "invite.png"));
            case "user/get_share_image": return u == null ? fail("no such user") : ok(obj("type", 2, "appto", 1, "url", "", "title", "我的邀请码 " + inviteCode(u.uid), "image", IMG + "share.png"));
            case "user/settnvite": return useInvite(u, p);
            case "user/gold_detail": return ledger(u, p, true);
            case "user/goal_detail": return ledger(u, p, false);
            default: return null;
        }
    }

    private Object login(Map<String, String> p) {
        String type = p.getOrDefault("type", ""), openid = p.getOrDefault("openid", "");
        if (type.isEmpty() || openid.isEmpty()) return fail("type and openid are needed");
        User u = byLogin.get(type + ":" + openid);
        if (u == null) {
            u = new User();
            u.uid = String.valueOf(nextUid++);
            u.type = type;
            u.openid = openid;
            users.put(u.uid, u);
            byLogin.put(type + ":" + openid, u);
            u.nickname = p.getOrDefault("nickname", "").isEmpty() ? "玩家" + u.uid : p.get("nickname");
            u.cover = p.getOrDefault("cover", "").isEmpty() ? IMG + "avatar.png" : p.get("cover");
            log(u, true, "新用户赠送", NEW_COINS);
            log(u, false, "新用户赠送", NEW_POINTS);
        }
        u.token = hex(sha(u.uid + ":" + System.nanoTime())).substring(0, 32);
        if (!p.getOrDefault("nickname", "").isEmpty()) u.nickname = p.get("nickname");
        if (!p.getOrDefault("cover", "").isEmpty()) u.cover = p.get("cover");
        return ok(obj("uid", u.uid, "token", u.token, "nickname", u.nickname));
    }

    private Object rooms(Map<String, String> p) {
        String label = p.getOrDefault("label", "");
        List<Object> all = new ArrayList<>();
        for (Room r : rooms) {
            if (label.isEmpty() || label.equals(LABELS[0]) || label.equals(r.label)) {
                all.add(obj("id", r.id, "name", r.name, "money", r.money, "roomid", r.roomid, "cover", r.cover, "status", r.player == null ? 1 : 2));
            }
        }
        return page(all, p.get("start"), p.get("limit"));
    }

    private Object addRoom(User u, Map<String, String> p) {
        Room r = room(p);
        if (r == null) return fail("no such room");
        if (u != null) r.watchers.add(u.uid);
        List<Object> watching = new ArrayList<>();
        for (String w : r.watchers) watching.add(gameUser(users.get(w)));
        return ok(obj("users", watching, "gameuser", r.player == null ? null : gameUser(users.get(r.player)),
                "total", r.watchers.size(), "query", r.queue.size()));
    }

    private Object queue(User u, Map<String, String> p) {
        Room r = room(p);
        if (u == null || r == null || u.coins < r.money) return state(2, null);   // 2: can't play (balance)
        if (!r.queue.contains(u.uid)) r.queue.add(u.uid);
        return ok();
    }

    private Object leaveQueue(User u, Map<String, String> p) {
        Room r = room(p);
        if (u == null || r == null) return fail("no such room or user");
        r.queue.remove(u.uid);
        return ok();
    }

    private Object startGame(User u, Map<String, String> p) {
        Room r = room(p);
        if (u == null || r == null || u.coins < r.money) return state(2, null);   // 2: not enough coins
        u.coins -= r.money;
        u.grabs++;
        log(u, true, "抓娃娃 " + r.name, -r.money);
        r.queue.remove(u.uid);
        r.player = u.uid;
        r.credited = false;
        return ok();
    }

    private Object overGame(User u, Map<String, String> p) {
        Room r = room(p);
        if (u == null || r == null) return fail("no such room or user");
        if (u.uid.equals(r.player)) r.player = null;
        return ok();
    }

    /** The app reports a catch with the doll's id: the room's current play is credited (once) to its player. */
    private Object grabRecord(Map<String, String> p) {
        Room r = roomById(p.get("id"));
        if (r == null) return fail("no such doll");
        if (r.player != null && !r.credited && users.containsKey(r.player)) {
            r.credited = true;
            win(users.get(r.player), r, now());
        }
        return ok(r.records);
    }

    private Object setGrab(User u, Map<String, String> p) {
        List<Won> ws = owned(u, p.get("gids"), TO_RECEIVE);
        if (ws == null) return fail("not yours to order");
        for (Won w : ws) if (expired(w)) return fail("over 7 days: coins only");
        for (Won w : ws) w.status = UNPAID;
        return ok();
    }

    private Object unsetGrab(User u, Map<String, String> p) {
        List<Won> ws = owned(u, p.get("gids"), UNPAID);
        if (ws == null) return fail("not unpaid");
        for (Won w : ws) w.status = TO_RECEIVE;
        return ok();
    }

    private Object isExceed(User u, Map<String, String> p) {
        List<Won> ws = owned(u, p.get("gids"), UNPAID);
        if (ws == null) return state(2, null);
        boolean fresh = true;
        for (Won w : ws) {
            if (expired(w)) {
                w.status = TO_RECEIVE;      // past 7 days it can only be swapped for coins
                fresh = false;
            }
        }
        return fresh ? ok() : state(2, null);
    }

    private Object convertsInfo(User u, Map<String, String> p) {
        List<Won> ws = owned(u, p.get("gids"), TO_RECEIVE, UNPAID);
        if (ws == null) return fail("not yours to swap");
        int sum = 0;
        for (Won w : ws) sum += w.doll.gold;
        return ok(obj("goods", dollsJson(ws), "gold_sum", sum, "count", ws.size()));
    }

    private Object converts(User u, Map<String, String> p) {
        List<Won> ws = owned(u, p.get("gids"), TO_RECEIVE, UNPAID);
        if (ws == null) return fail("not yours to swap");
        for (Won w : ws) {
            w.status = EXCHANGED;
            u.coins += w.doll.gold;
            log(u, true, "娃娃兑换 " + w.doll.name, w.doll.gold);
        }
        return ok(obj("price", u.coins));
    }

    private Object orderInfo(User u, Map<String, String> p) {
        List<Won> ws = owned(u, p.get("gids"), TO_RECEIVE, UNPAID);
        if (ws == null) return fail("not yours to ship");
        return ok(obj("money", SHIPPING_FEE, "count", ws.size(), "address", addressJson(defaultAddress(u)), "goods", dollsJson(ws)));
    }

    private Object pay(User u, Map<String, String> p) {
        List<Won> ws = owned(u, p.get("gids"), TO_RECEIVE, UNPAID);
        Address a = u == null ? null : address(u, p.get("aid"));
        if (ws == null && owned(u, p.get("gids"), SHIPPING) != null) return state(3, null);    // 3: paid already
        if (ws == null || a == null) return fail("no such dolls or address");
        for (Won w : ws) w.status = UNPAID;
        Payment pm = newPayment(u, p.get("paytype"), SHIPPING_FEE);
        pm.dolls = ws;
        pm.address = a;
        return payAnswer(pm);
    }

    private Object recharge(User u, Map<String, String> p) {
        Pack pk = null;
        for (Pack k : packs) if (String.valueOf(k.money).equals(p.get("money"))) pk = k;
        if (u == null || pk == null) return fail("no such package");
        Payment pm = newPayment(u, p.get("paytype"), pk.money);
        pm.pack = pk;
        return payAnswer(pm);
    }

    private Payment newPayment(User u, String paytype, int money) {
        Payment pm = new Payment();
        pm.no = String.format("DL%s%06d", now().format(DateTimeFormatter.BASIC_ISO_DATE), nextNo++);
        pm.uid = u.uid;
        pm.paytype = paytype == null ? "" : paytype;
        pm.money = money;
        payments.put(pm.no, pm);
        return pm;
    }

    /**
     * A shipping payment of a user who pays on the web → state 4 with the server's cashier page; otherwise
     * wxpay → state 1 with WeChat's pay request fields; alipay → state 2 with an orderStr; anything else is refused.
     */
    private Object payAnswer(Payment pm) {
        if (pm.dolls != null && users.get(pm.uid).webPay) return state(4, obj("url", BASE + PREFIX + "pay/cashier.html?no=" + pm.no, "out_trade_no", pm.no));
        String nonce = hex(sha(pm.no + "nonce")).substring(0, 16);
        String ts = String.valueOf(Instant.now().getEpochSecond() + dayShift * 86400L);
        if (pm.paytype.equals("wxpay")) {
            String prepay = "wx" + pm.no;
            String sign = hex(sha("appid=wxstandin&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=1900000109&prepayid=" + prepay + "&timestamp=" + ts)).substring(0, 32).toUpperCase(Locale.ROOT);
            return state(1, obj("appid", "wxstandin", "partnerid", "1900000109", "prepayid", prepay, "noncestr", nonce,
                    "timestamp", ts, "packages", "Sign=WXPay", "sign", sign, "out_trade_no", pm.no));
        }
        if (pm.paytype.equals("alipay")) {
            String order = "app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&timestamp=" + ts
                    + "&biz_content={\"out_trade_no\":\"" + pm.no + "\",\"total_amount\":\"" + pm.money + ".00\",\"subject\":\"dolly\"}";
            return state(2, obj("orderStr", order + "&sign=" + hex(sha(order)), "out_trade_no", pm.no));
        }
        payments.remove(pm.no);
        return fail("unknown paytype " + pm.paytype);
    }

    private Object payInfo(User u) {
        if (u == null) return fail("no such user");
        List<Object> sale = new ArrayList<>(), pay = new ArrayList<>();
        for (Pack k : packs) (k.sale ? sale : pay).add(packJson(k));
        Map<String, Object> m = ok(obj("user", userJson(u), "sale", sale, "pay", pay));
        m.put("type", u.topups > 0 ? 1 : 0);         // 1: the two first-top-up offers become "特价套餐"
        return m;
    }

    private Object replacePay() {
        List<Object> list = new ArrayList<>();
        for (Pack k : friendPacks) list.add(packJson(k));
        Map<String, Object> m = ok(list);
        m.put("url", BASE + "/index.php/zww/pay/replace_page.html?uid=");
        return m;
    }

    private Object saveAddress(User u, Address a, Map<String, String> p) {
        if (u == null) return fail("no such user");
        if (p.containsKey("aid") && a == null) return fail("no such address");
        String name = p.getOrDefault("name", ""), phone = p.getOrDefault("phone", ""), detail = p.getOrDefault("detail", "");
        if (name.isEmpty() || phone.isEmpty() || detail.isEmpty()) return fail("name, phone and detail are needed");
        if (a == null) {
            a = new Address();
            a.aid = nextAid++;
            a.isDefault = u.addresses.isEmpty();
            u.addresses.add(a);
        }
        a.name = name;
        a.phone = phone;
        a.detail = detail;
        a.province = p.getOrDefault("province", "");
        a.city = p.getOrDefault("city", "");
        a.area = p.getOrDefault("area", "");
        return ok(addressJson(a));
    }

    private Object deleteAddress(User u, Map<String, String> p) {
        Address a = u == null ? null : address(u, p.get("aid"));
        if (a == null) return fail("no such address");
        u.addresses.remove(a);
        if (a.isDefault && !u.addresses.isEmpty()) u.addresses.get(0).isDefault = true;
        return ok();
    }

    private Object defaultAddress(User u, Map<String, String> p) {
        Address a = u == null ? null : address(u, p.get("aid"));
        if (a == null) return fail("no such address");
        for (Address b : u.addresses) b.isDefault = b == a;
        return ok();
    }

    private Object goodsList(Map<String, String> p) {
        List<Object> all = new ArrayList<>();
        for (Goods g : goods) all.add(goodsJson(g, false));
        return page(all, p.get("start"), p.get("limit"));
    }

    private Object convertGoods(User u, Map<String, String> p) {
        Goods g = goodsById(p.get("gid"));
        Address a = u == null ? null : address(u, p.get("aid"));
        if (g == null || a == null) return fail("no such goods or address");
        if (u.points < g.price) return fail("not enough points");
        u.points -= g.price;
        log(u, false, "兑换 " + g.name, -g.price);
        Order o = new Order();
        o.number = String.format("JF%s%06d", now().format(DateTimeFormatter.BASIC_ISO_DATE), nextNo++);
        o.uid = u.uid;
        o.goods = g;
        o.money = g.price;
        o.address = a;
        o.at = now();
        orders.add(o);
        return ok(obj("goal", u.points));
    }

    private Map<String, Object> signInfo(User u) {
        LocalDate today = now().toLocalDate();
        boolean signedToday = u.signed.contains(today);
        int streak = streak(u, signedToday ? today : today.minusDays(1));
        int done = signedToday ? (streak - 1) % 7 + 1 : streak % 7;     // days signed in this 7-day round
        int todayAt = signedToday ? done - 1 : done;
        List<Object> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) days.add(obj("is_now", i == todayAt ? 1 : 0, "is_sign", i < done ? 1 : 0));
        return obj("sinfo", days, "conts", streak);
    }

    private Object signIn(User u) {
        if (u == null) return fail("no such user");
        LocalDate today = now().toLocalDate();
        if (!u.signed.add(today)) return fail("signed in already today");
        int streak = streak(u, today);
        int reward = 5 * ((streak - 1) % 7 + 1);        // day 1 of a round: 5 coins ... day 7: 35
        u.coins += reward;
        log(u, true, "签到", reward);
        return ok(obj("price", reward, "contins", streak, "sum", u.coins));
    }

    private Object chest(User u) {
        if (u == null || u.chestOpened) return fail("no treasure chest");
        u.chestOpened = true;
        u.coins += CHEST_REWARD;
        log(u, true, "新手宝箱", CHEST_REWARD);
        return ok(obj("price", CHEST_REWARD));
    }

    private Object useInvite(User u, Map<String, String> p) {
        String code = p.getOrDefault("invite", "").trim();
        User from = null;
        for (User o : users.values()) if (inviteCode(o.uid).equalsIgnoreCase(code)) from = o;
        if (u == null || from == null || from == u || u.invitedWith != null) return fail("invalid invite code");
        u.invitedWith = code;
        for (User o : List.of(u, from)) {
            o.coins += INVITE_REWARD;
            log(o, true, "邀请奖励", INVITE_REWARD);
        }
        return ok();
    }

    private Object ledger(User u, Map<String, String> p, boolean coins) {
        if (u == null) return fail("no such user");
        List<Object> all = new ArrayList<>(coins ? u.coinLog : u.pointLog);
        Collections.reverse(all);         // newest first
        Map<String, Object> m = page(all, p.get("start"), p.getOrDefault("limt", p.get("limit")));
        if (coins) m.put("price", u.coins);
        m.put("goal", u.points);
        return m;
    }

    // ---------------------------------------------------------------- what tests may call

    /** The uid of the user that logged in with {@code type} ("wx"/"qq") and {@code openid}, or null. */
    public synchronized String uidOf(String type, String openid) {
        User u = byLogin.get(type + ":" + openid);
        return u == null ? null : u.uid;
    }

    public synchronized int coins(String uid) {
        return user(uid).coins;
    }

    public synchronized int points(String uid) {
        return user(uid).points;
    }

    public synchronized void setCoins(String uid, int coins) {
        user(uid).coins = coins;
    }

    public synchronized void setPoints(String uid, int points) {
        user(uid).points = points;
    }

    /** From now on the user's shipping payments go through the server's web cashier (a page) instead of WeChat or Alipay. */
    public synchronized void payOnTheWeb(String uid) {
        user(uid).webPay = true;
    }

    /** Gives the user a won doll (the doll of room {@code dollId}), to receive; returns its gid. */
    public synchronized long giveDoll(String uid, long dollId) {
        return win(user(uid), roomById(String.valueOf(dollId)), now()).gid;
    }

    /** The gids of the user's dolls with a status: 1 to receive, 2 unpaid, 3 swapped for coins, 4 paid for shipping. */
    public synchronized List<Long> gids(String uid, int status) {
        List<Long> out = new ArrayList<>();
        for (Won w : user(uid).dolls) if (w.status == status) out.add(w.gid);
        return out;
    }

    /** The number of the user's latest unsettled payment (shipping or top-up), or null. */
    public synchronized String lastPayment(String uid) {
        String last = null;
        for (Payment pm : payments.values()) if (pm.uid.equals(uid) && !pm.paid) last = pm.no;
        return last;
    }

    /**
     * Settles a payment as the payment channel's notice would: a shipping payment becomes a pending order
     * (its dolls leave "unpaid"), a top-up adds its coins. False if unknown, settled already or stale.
     */
    public synchronized boolean markPaid(String paymentNo) {
        Payment pm = payments.get(paymentNo);
        if (pm == null || pm.paid) return false;
        User u = user(pm.uid);
        if (pm.pack != null) {
            u.coins += pm.pack.buy + pm.pack.give;
            u.topups++;
            log(u, true, "充值 " + pm.money + " 元", pm.pack.buy + pm.pack.give);
        } else {
            for (Won w : pm.dolls) if (w.status != UNPAID && w.status != TO_RECEIVE) return false;
            for (Won w : pm.dolls) w.status = SHIPPING;
            Order o = new Order();
            o.number = pm.no;
            o.uid = u.uid;
            o.money = pm.money;
            o.dolls = pm.dolls;
            o.address = pm.address;
            o.at = now();
            orders.add(o);
        }
        pm.paid = true;
        return true;
    }

    /** Ships an order (a paid shipping order, or a points-mall order): status 1 → 2 with a tracking number. */
    public synchronized boolean ship(String orderNumber, String track, String trackNumber) {
        for (Order o : orders) {
            if (o.number.equals(orderNumber) && o.status == 1) {
                o.status = 2;
                o.track = track;
                o.trackNumber = trackNumber;
                return true;
            }
        }
        return false;
    }

    /** The numbers of the user's orders: shipping orders, or points-mall ones. */
    public synchronized List<String> orderNumbers(String uid, boolean shipping) {
        List<String> out = new ArrayList<>();
        for (Order o : orders) if (o.uid.equals(uid) && (o.dolls != null) == shipping) out.add(o.number);
        return out;
    }

    public synchronized String inviteCode(String uid) {
        return "D" + uid;
    }

    /** The crane room ids of the rooms, in order (the doll of room i+1 has id i+1). */
    public synchronized List<String> roomIds() {
        List<String> out = new ArrayList<>();
        for (Room r : rooms) out.add(r.roomid);
        return out;
    }

    /** Moves the server's clock on (sign-in days, the 7-day limit for shipping dolls). */
    public synchronized void passDays(int days) {
        dayShift += days;
    }

    // ---------------------------------------------------------------- helpers

    private LocalDateTime now() {
        return LocalDateTime.now().plusDays(dayShift);
    }

    private User user(String uid) {
        User u = users.get(uid);
        if (u == null) throw new IllegalArgumentException("no user " + uid);
        return u;
    }

    private Won win(User u, Room r, LocalDateTime at) {
        Won w = new Won();
        w.gid = nextGid++;
        w.doll = r;
        w.at = at;
        w.status = TO_RECEIVE;
        u.dolls.add(w);
        r.records.add(0, obj("uid", u.uid, "nickname", u.nickname, "cover", u.cover, "createtime", at.format(TIME)));
        return w;
    }

    private boolean expired(Won w) {
        return w.at.plusDays(7).isBefore(now());
    }

    private int streak(User u, LocalDate last) {
        int n = 0;
        while (u.signed.contains(last.minusDays(n))) n++;
        return n;
    }

    private void log(User u, boolean coins, String title, int num) {
        (coins ? u.coinLog : u.pointLog).add(obj("title", title, "num", num, "createtime", now().format(TIME)));
    }

    /** The user's dolls named by gids ("[12, 15]" as the app sends them), all in one of the statuses; else null. */
    private List<Won> owned(User u, String gids, int... statuses) {
        if (u == null || gids == null) return null;
        List<Won> out = new ArrayList<>();
        for (String g : gids.replace("[", "").replace("]", "").split(",")) {
            if (g.trim().isEmpty()) continue;
            Won found = null;
            for (Won w : u.dolls) {
                for (int s : statuses) if (String.valueOf(w.gid).equals(g.trim()) && w.status == s) found = w;
            }
            if (found == null) return null;
            if (!out.contains(found)) out.add(found);
        }
        return out.isEmpty() ? null : out;
    }

    private Room room(Map<String, String> p) {
        for (Room r : rooms) if (r.roomid.equals(p.get("roomid"))) return r;
        return p.containsKey("roomid") ? null : roomById(p.get("id"));
    }

    private Room roomById(String id) {
        for (Room r : rooms) if (String.valueOf(r.id).equals(id)) return r;
        return null;
    }

    private Goods goodsById(String id) {
        for (Goods g : goods) if (String.valueOf(g.id).equals(id)) return g;
        return null;
    }

    private Address address(User u, String aid) {
        for (Address a : u.addresses) if (String.valueOf(a.aid).equals(aid)) return a;
        return null;
    }

    private Address defaultAddress(User u) {
        for (Address a : u.addresses) if (a.isDefault) return a;
        return null;
    }

    private Map<String, Object> page(List<Object> all, String start, String limit) {
        int from = Math.max(0, toInt(start, 0)), n = Math.max(0, toInt(limit, all.size()));
        Map<String, Object> m = ok(new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(all.size(), from + n))));
        m.put("cont", all.size());
        return m;
    }

    private static int toInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static Map<String, Object> ok() {
        return obj("state", 1);
    }

    private static Map<String, Object> ok(Object data) {
        return state(1, data);
    }

    private static Map<String, Object> state(int state, Object data) {
        return obj("state", state, "data", data);
    }

    private static Map<String, Object> fail(String why) {
        return obj("state", 0, "msg", why);
    }

    private Map<String, Object> userJson(User u) {
        return obj("uid", u.uid, "nickname", u.nickname, "cover", u.cover, "price", u.coins, "goal", u.points, "grab_sum", u.grabs);
    }

    private Map<String, Object> gameUser(User u) {
        return u == null ? obj("cover", IMG + "avatar.png", "nickname", "") : obj("uid", u.uid, "cover", u.cover, "nickname", u.nickname);
    }

    private List<Object> dollsJson(User u, int status) {
        List<Won> ws = new ArrayList<>();
        for (Won w : u.dolls) if (w.status == status) ws.add(w);
        return dollsJson(ws);
    }

    private List<Object> dollsJson(List<Won> ws) {
        List<Object> out = new ArrayList<>();
        for (Won w : ws) out.add(obj("gid", w.gid, "name", w.doll.name, "createtime", w.at.format(TIME), "cover", w.doll.cover, "gold", w.doll.gold));
        return out;
    }

    private Map<String, Object> dollGoodsJson(Room r) {
        return obj("id", r.id, "name", r.name, "cover", r.cover, "price", String.valueOf(r.money), "intro", r.intro,
                "images", List.of(obj("image_url", r.cover)));
    }

    private Map<String, Object> goodsJson(Goods g, boolean full) {
        Map<String, Object> m = obj("id", g.id, "name", g.name, "cover", g.cover, "price", String.valueOf(g.price));
        if (full) {
            m.put("intro", g.intro);
            m.put("images", List.of(obj("image_url", g.cover), obj("image_url", IMG + "goods" + g.id + "b.png")));
        }
        return m;
    }

    private static Map<String, Object> packJson(Pack k) {
        return obj("money", k.money, "sum", k.buy + k.give, "buy", k.buy, "give", k.give);
    }

    private static Map<String, Object> addressJson(Address a) {
        return a == null ? null : obj("aid", a.aid, "is_default", a.isDefault ? 1 : 0, "get_name", a.name, "get_phone", a.phone,
                "pca", (a.province + " " + a.city + " " + a.area).trim(), "detail", a.detail);
    }

    private List<Object> addressesJson(User u) {
        List<Object> out = new ArrayList<>();
        for (Address a : u.addresses) out.add(addressJson(a));
        return out;
    }

    private List<Object> ordersJson(User u, boolean shipping, String status) {
        int st = toInt(status, 1);
        List<Object> out = new ArrayList<>();
        for (Order o : orders) {
            if (!o.uid.equals(u.uid) || (o.dolls != null) != shipping || o.status != st) continue;
            out.add(shipping
                    ? obj("money", o.money, "number", o.dolls.size(), "track", o.track, "track_number", o.trackNumber, "goods", dollsJson(o.dolls))
                    : obj("goal", o.money, "goods_image", o.goods.cover, "good_name", o.goods.name, "createtime", o.at.format(TIME), "track_number", o.trackNumber));
        }
        return out;
    }

    private static byte[] sha(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
