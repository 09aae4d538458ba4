/*
 * Stand-in for the app's server, which can't be had here: a small working replacement written from the
 * app's own callers. It answers the app's commands on POST /mqtt/execute.jsp (DES-encrypted envelopes),
 * stores and serves files under /fe, and runs an embedded MQTT broker to which it publishes the pushes.
 * Its state lives in memory, loaded at start from the seed file; every answer is computed from that
 * state and the request.
 *
 * Start: java -cp <classpath> backend.Backend <httpPort> <mqttPort> <seedJsonPath> [<dataDir>]
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {

    static final Gson GSON = new Gson();
    static final String[] PROFILE = {"userId", "userName", "type", "sex", "refId", "dept", "profName", "className",
            "headImg", "friendRange", "fixedTel", "phone", "qq", "email", "address", "nickName", "prov", "city",
            "userTags", "workStatus", "linkInfoState"};
    static final String[] PERSONAL_LISTS = {"Friend", "Classmate", "Workmate", "Roommate", "Teacher", "Instructor",
            "ClassStudent", "InstruStudent"};

    static final List<String> LINKS = List.of("PicUrl", "Url", "url", "headImg", "bannerPic", "indexUrl", "weatherPic");

    static String requestKey, replyKey;
    static int httpPort, mqttPort;
    static File seedFiles, dataDir;
    static Server broker;

    // State, loaded from the seed and changed by the commands.
    static Map<String, Object> seed;
    static final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
    static final Map<String, Map<String, Row>> books = new HashMap<>();
    static final List<Msg> messages = new ArrayList<>();
    static final Map<String, Set<String>> pending = new HashMap<>();
    static final Map<String, String> terminals = new HashMap<>();
    static int version, seq;

    /** One address-book row of one user, with the book version at which it last changed. */
    static class Row {
        Map<String, Object> fields;
        int version;
        String time;
    }

    /** One message as the server keeps it: who sent it, who gets it, who has read it. */
    static class Msg {
        String id, sender;
        long time;
        Map<String, Object> content;
        List<String> to = new ArrayList<>();
        Set<String> readBy = new HashSet<>();
    }

    public static void main(String[] args) throws Exception {
        httpPort = Integer.parseInt(args[0]);
        mqttPort = Integer.parseInt(args[1]);
        File seedFile = new File(args[2]).getAbsoluteFile();
        seedFiles = new File(seedFile.getParentFile(), "files");
        dataDir = args.length > 3 ? new File(args[3]) : Files.createTempDirectory("backend").toFile();
        seed = GSON.fromJson(new String(Files.readAllBytes(seedFile.toPath()), UTF_8), Map.class);
        requestKey = str(map(seed.get("keys")).get("request"));
        replyKey = str(map(seed.get("keys")).get("reply"));
        for (Object o : list(seed.get("users"))) {
            users.put(str(map(o).get("userId")), map(o));
        }
        for (Object o : list(seed.get("groups"))) {
            groups.put(str(map(o).get("groupId")), map(o));
        }
        sync();
        Work.start();

        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(mqttPort));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("allow_anonymous", "true");
        broker = new Server();
        broker.startServer(new MemoryConfig(p));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/mqtt/execute.jsp", Backend::execute);
        http.createContext("/fe", Backend::files);
        http.start();
        System.out.println("BACKEND READY");
    }

    // ---------------------------------------------------------------------------------------------
    // Commands

    static void execute(HttpExchange x) throws IOException {
        Map<String, String> form = form(new String(x.getRequestBody().readAllBytes(), UTF_8));
        String reply;
        synchronized (Backend.class) {
            reply = enc(GSON.toJson(handle(dec(form.get("string"), requestKey))), replyKey);
        }
        send(x, 200, "text/plain; charset=utf-8", reply.getBytes(UTF_8));
    }

    static Map<String, Object> handle(String json) {
        Map<String, Object> envelope = map(GSON.fromJson(json, Map.class));
        Map<String, Object> head = map(envelope.get("head"));
        Map<String, Object> data = map(envelope.get("data"));
        String cmd = str(head.get("command_id"));
        if (cmd.startsWith("http")) {
            // serverCallSync: the real command is another envelope in data.string. Its whole reply
            // goes back as this reply's data, which is what the callers read from the cache.
            return ok(handle(dec(str(data.get("string")), requestKey)));
        }
        String me = str(head.get("user_id"));
        System.err.println("backend: " + cmd + " user=" + me);
        try {
            return command(cmd, me, head, data);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return reply(false, "500", "服务器内部错误", obj());
        }
    }

    static Map<String, Object> command(String cmd, String me, Map<String, Object> head, Map<String, Object> data) {
        switch (cmd) {
            case "loginCheck": {
                String account = str(data.get("USER_NAME"));
                Map<String, Object> u = users.get(account);
                if (u == null || !str(u.get("password")).equals(str(data.get("USER_PASSWORD")))) {
                    return reply(false, "201", "用户名或密码错误", obj());
                }
                String terminal = str(head.get("uuid"));
                String before = terminals.put(account, terminal);
                if (before != null && !before.isEmpty() && !before.equals(terminal)) {
                    pushCmd(account, "login_out", terminal, "您的账号在其他地方登录", false);
                }
                return ok(obj("userinfo", userinfo(u), "isAll", str(u.get("isAll")),
                        "open_notice", str(u.get("open_notice")),
                        "txl", txl(account, number(data.get("AddressBookVersion"))),
                        "apps", Work.apps(account), "dict", norm(list(seed.get("dict")))));
            }
            case "loginOut":
                terminals.remove(me);
                return ok(obj("result", "true"));
            case "getMqtt":
                return ok(obj("mqttUrl", "tcp://127.0.0.1:" + mqttPort));
            case "getAppAdPath":
                return ok(obj("adPicPath", url(str(seed.get("adPic")))));
            case "queryGuestNews":
                return ok(obj("articles", links(seed.get("news"))));
            case "refreshAdBook":
                return ok(obj("txl", txl(me, number(data.get("AddressBookVersion")))));
            case "refreshAdBookForced":
                return ok(obj("txl", txl(me, 0)));
            case "queryKewordsList": {
                Map<String, Object> k = map(seed.get("keywords"));
                return ok(obj("keywordMaxVersion", str(k.get("version")), "list", norm(k.get("list"))));
            }
            case "queryApps":
                return ok(obj("apps", Work.apps(me), "dict", norm(list(seed.get("dict")))));
            case "checkIn": {
                Map<String, Object> u = users.get(me);
                if (u == null || !(password(u, head.get("user_password")) || password(u, data.get("USER_PASSWORD")))) {
                    return ok(obj("result", "true", "isLoginInvalid", "true", "msg", new ArrayList<>()));
                }
                List<Object> msg = new ArrayList<>();
                for (Msg m : messages) {
                    if (pending(me).contains(m.id)) {
                        msg.add(envelope(m, me));
                    }
                }
                return ok(obj("result", "true", "msg", msg, "txl", txl(me, number(data.get("AddressBookVersion"))),
                        "isAll", str(u.get("isAll")), "isLoginInvalid", "false",
                        "keywordMaxVersion", str(map(seed.get("keywords")).get("version"))));
            }
            case "receiptMessages":
                for (Object id : list(data.get("MSGS"))) {
                    pending(me).remove(str(id));
                }
                return ok(obj());
            case "readMessages":
                for (Object id : list(data.get("MSGS"))) {
                    Msg m = message(str(id));
                    if (m != null) {
                        m.readBy.add(me);
                    }
                    pending(me).remove(str(id));
                }
                return ok(obj());
            case "queryMsgStatus": {
                List<Object> read = new ArrayList<>();
                for (Object id : list(data.get("MSGS"))) {
                    Msg m = message(str(id));
                    if (m != null && !m.readBy.isEmpty()) {
                        read.add(m.id);
                    }
                }
                return ok(obj("result", "success", "readMsgs", read));
            }
            case "sendMessage":
                return sendMessage(me, data);
            case "queryHisMessage":
                return queryHisMessage(me, data);
            case "queryUserInfo":
            case "queryUserById": {
                Map<String, Object> u = users.get(str(data.get("query_user_id")));
                if (u == null) {
                    return reply(false, "404", "用户不存在", obj());
                }
                return ok(obj("user", user(u)));
            }
            case "queryGroupInfo": {
                Map<String, Object> g = groups.get(str(data.get("groupId")));
                if (g == null) {
                    return reply(false, "1001", "群组不存在", obj());
                }
                return ok(obj("group", group(g, me)));
            }
            case "updateGrpName": {
                Map<String, Object> g = groups.get(str(data.get("groupId")));
                if (g == null) {
                    return reply(false, "1001", "群组不存在", obj());
                }
                String name = str(data.get("groupName"));
                g.put("groupName", name);
                sync();
                for (String member : members(g)) {
                    if (!member.equals(me)) {
                        pushCmd(member, "updateGrpName", me + "," + g.get("groupId") + "," + name, "群名称已修改为" + name, true);
                    }
                }
                return ok(obj("result", "true"));
            }
            default:
                Map<String, Object> answer = Social.command(cmd, me, data);
                if (answer == null) {
                    answer = Work.command(cmd, me, data);
                }
                if (answer != null) {
                    return answer;
                }
                System.err.println("backend: unknown command " + cmd);
                return reply(false, "404", "未知命令：" + cmd, obj());
        }
    }

    static Map<String, Object> sendMessage(String me, Map<String, Object> data) {
        Map<String, Object> content = map(norm(data));
        String sender = me.isEmpty() ? str(content.get("senderId")) : me;
        for (String local : new String[]{"isSucceed", "waitSendId", "update_time", "file", "uri", "state"}) {
            content.remove(local);
        }
        List<String> to = new ArrayList<>();
        if ("p2g".equals(content.get("messageType"))) {
            Map<String, Object> g = groups.get(str(content.get("groupId")));
            if (g == null) {
                return reply(false, "1001", "群组不存在", obj("result", "false"));
            }
            if (!members(g).contains(sender)) {
                return reply(false, "1002", "你已不在该群组中", obj("result", "false"));
            }
            for (String member : members(g)) {
                if (!member.equals(sender)) {
                    to.add(member);
                }
            }
        } else {
            // A forward names several receivers: "a,b".
            for (String id : str(content.get("receiverId")).split(",")) {
                if (users.containsKey(id) && !id.equals(sender)) {
                    to.add(id);
                }
            }
        }
        if ("notice".equals(content.get("mediaType"))) {
            content.putIfAbsent("insCode", "ins" + (seq + 1));
        }
        Map<String, Object> u = users.get(sender);
        if (u != null) {
            content.put("senderName", str(u.get("userName")));
            content.put("senderHeadImg", str(u.get("headImg")));
        }
        content.put("senderId", sender);
        Msg m = deliver(sender, content, to, true);
        return ok(obj("result", "true", "sendTime", str(m.content.get("sendTime")), "msgId", m.id));
    }

    static Map<String, Object> queryHisMessage(String me, Map<String, Object> data) {
        String other = str(data.get("receiverId"));
        boolean group = "p2g".equals(data.get("messageType"));
        long before = System.currentTimeMillis();
        try {
            before = new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(str(data.get("timestamp"))).getTime();
        } catch (Exception e) {
            // No usable timestamp: everything up to now.
        }
        List<Object> msg = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && msg.size() < 10; i--) {
            Msg m = messages.get(i);
            boolean mine = group ? other.equals(m.content.get("groupId"))
                    : !"p2g".equals(m.content.get("messageType")) && !"cmd".equals(m.content.get("messageType"))
                    && (m.sender.equals(me) && m.to.contains(other) || m.sender.equals(other) && m.to.contains(me));
            if (mine && m.time < before) {
                msg.add(envelope(m, me));
            }
        }
        return ok(obj("msg", msg));
    }

    // ---------------------------------------------------------------------------------------------
    // Messages and pushes

    /** Stores a message, publishes it to each recipient's topics and, when kept, holds it for their checkIn. */
    static Msg deliver(String sender, Map<String, Object> content, List<String> to, boolean keep) {
        Msg m = new Msg();
        m.id = "msg" + (++seq);
        m.sender = sender;
        m.time = System.currentTimeMillis();
        m.to.addAll(to);
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(m.time));
        content.put("sendTime", now);
        content.put("update_time", now);
        m.content = content;
        messages.add(m);
        for (String user : to) {
            if (keep) {
                pending(user).add(m.id);
            }
            publish(user, m);
        }
        return m;
    }

    static void pushCmd(String user, String businessId, String detail, String text, boolean keep) {
        Map<String, Object> content = obj("messageType", "cmd", "mediaType", "text", "senderId", "system",
                "receiverId", user, "businessId", businessId, "detail", detail, "text", text);
        deliver("system", content, List.of(user), keep);
    }

    /** Publishes to both private topics: csu_U (cut to 20 chars, MessageService) and that plus U (MqttUtil). */
    static void publish(String user, Msg m) {
        Map<String, Object> payload = obj("data", obj("RECORDS", List.of(envelope(m, user))));
        byte[] bytes = enc(GSON.toJson(payload), replyKey).getBytes(UTF_8);
        String topic = "csu_" + user;
        if (topic.length() > 20) {
            topic = topic.substring(0, 20);
        }
        for (String t : new String[]{topic, topic + user}) {
            broker.internalPublish(MqttMessageBuilders.publish().topicName(t).retained(false)
                    .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(bytes)).build(), "backend");
        }
        System.err.println("backend: push " + m.id + " to " + user);
    }

    /** The message as one user sees it: {id, content} with its read state for that user. */
    static Map<String, Object> envelope(Msg m, String user) {
        Map<String, Object> content = new LinkedHashMap<>(m.content);
        content.put("state", m.sender.equals(user) || m.readBy.contains(user) ? "true" : "false");
        return obj("id", m.id, "content", content);
    }

    static Msg message(String id) {
        for (Msg m : messages) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    static Set<String> pending(String user) {
        return pending.computeIfAbsent(user, k -> new LinkedHashSet<>());
    }

    // ---------------------------------------------------------------------------------------------
    // Users, groups, apps and the address book

    static Map<String, Object> userinfo(Map<String, Object> u) {
        Map<String, Object> m = pick(u, PROFILE);
        m.put("realUserId", str(u.get("userId")));
        m.put("pwd", str(u.get("password")));
        return m;
    }

    static Map<String, Object> user(Map<String, Object> u) {
        Map<String, Object> m = pick(u, PROFILE);
        m.put("qp", str(u.get("qp")));
        m.put("nj", str(u.get("nj")));
        m.put("position", str(u.get("position")));
        return m;
    }

    static Map<String, Object> group(Map<String, Object> g, String me) {
        Map<String, Object> m = pick(g, "groupId", "groupName", "groupType", "createUser", "headImg", "groupTags");
        m.put("parentName", str(groups.getOrDefault(str(g.get("parentId")), new HashMap<>()).get("groupName")));
        m.put("isNotify", list(g.get("muted")).contains(me) ? "0" : "1");
        return m;
    }

    static List<String> members(Map<String, Object> g) {
        List<String> ids = new ArrayList<>();
        for (Object o : list(g.get("members"))) {
            ids.add(str(o));
        }
        return ids;
    }

    static boolean password(Map<String, Object> u, Object given) {
        String p = str(u.get("password"));
        return !p.isEmpty() && (p.equals(str(given)) || p.equals(dec(str(given), requestKey)));
    }

    /** The rows a user's address book holds now, keyed by PK_ID. */
    static Map<String, Map<String, Object>> book(String me) {
        Map<String, Map<String, Object>> b = new LinkedHashMap<>();
        Map<String, Object> lists = map(users.get(me).get("lists"));
        for (String list : PERSONAL_LISTS) {
            for (Object id : list(lists.get(list))) {
                if (users.containsKey(str(id))) {
                    b.put(list + "_" + id, person(list + "_" + id, str(id), list, "user"));
                }
            }
        }
        for (Object o : list(seed.get("orgs"))) {
            Map<String, Object> org = map(o);
            String id = str(org.get("id"));
            boolean parent = false;
            for (Object c : list(seed.get("orgs"))) {
                parent |= id.equals(map(c).get("parent"));
            }
            b.put("org_" + id, obj("PK_ID", "org_" + id, "ID", id, "NAME", str(org.get("name")), "TYPE", "O",
                    "REF_ID", str(org.get("parent")), "ORG_TYPE", "org", "ATTR1", str(org.get("sort")), "ATTR2", "",
                    "HAS_CHILD", parent ? "1" : "0", "OPERATE", "U", "IS_ACTIVATED", "1", "QP", "", "HEAD_IMG", ""));
        }
        Work.levelLinkRows(b);
        for (Map<String, Object> u : users.values()) {
            if ("T".equals(u.get("type"))) {
                String id = str(u.get("userId"));
                Map<String, Object> r = person("orgm_" + id, id, str(u.get("refId")), "orgMembers");
                r.put("ATTR2", "1");
                r.put("POSITION", str(u.get("position")));
                r.put("TITLE", str(u.get("position")));
                b.put("orgm_" + id, r);
            }
        }
        for (Map<String, Object> g : groups.values()) {
            if (!members(g).contains(me)) {
                continue;
            }
            String id = str(g.get("groupId"));
            String type = str(g.get("groupType"));
            b.put(id, obj("PK_ID", id, "ID", id, "NAME", str(g.get("groupName")), "TYPE", "O", "REF_ID", type,
                    "ORG_TYPE", "3".equals(type) ? "Chat" : "Group", "HEAD_IMG", str(g.get("headImg")),
                    "HAS_CHILD", me.equals(g.get("createUser")) ? "1" : "0", "OPERATE", "U",
                    "IS_ACTIVATED", list(g.get("muted")).contains(me) ? "0" : "1", "QP", "",
                    "CREATE_USER", str(g.get("createUser"))));
            for (String member : members(g)) {
                if (users.containsKey(member)) {
                    b.put(id + "_" + member, person(id + "_" + member, member, id, "user"));
                }
            }
        }
        return b;
    }

    static Map<String, Object> person(String pk, String id, String refId, String orgType) {
        Map<String, Object> u = users.get(id);
        return obj("PK_ID", pk, "ID", id, "NAME", str(u.get("userName")), "TYPE", str(u.get("type")), "REF_ID", refId,
                "ORG_TYPE", orgType, "OPERATE", "U", "HEAD_IMG", str(u.get("headImg")), "SEX", str(u.get("sex")),
                "QP", str(u.get("qp")), "DEPT", str(u.get("dept")), "PROF_NAME", str(u.get("profName")),
                "CLASS_NAME", str(u.get("className")), "NJ", str(u.get("nj")), "IS_ACTIVATED", "1", "HAS_CHILD", "0",
                "ATTR1", "", "ATTR2", "", "WORK_STATUS", str(u.get("workStatus")));
    }

    /** Brings every user's stored rows up to date with the state: changed rows get a new version, gone rows an OPERATE "D". */
    static void sync() {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        for (String me : users.keySet()) {
            Map<String, Row> have = books.computeIfAbsent(me, k -> new LinkedHashMap<>());
            Map<String, Map<String, Object>> want = book(me);
            for (Map.Entry<String, Map<String, Object>> e : want.entrySet()) {
                Row r = have.get(e.getKey());
                if (r == null || !r.fields.equals(e.getValue())) {
                    have.put(e.getKey(), row(e.getValue(), now));
                }
            }
            for (Map.Entry<String, Row> e : have.entrySet()) {
                if (!want.containsKey(e.getKey()) && !"D".equals(e.getValue().fields.get("OPERATE"))) {
                    Map<String, Object> gone = new LinkedHashMap<>(e.getValue().fields);
                    gone.put("OPERATE", "D");
                    e.setValue(row(gone, now));
                }
            }
        }
    }

    static Row row(Map<String, Object> fields, String now) {
        Row r = new Row();
        r.fields = fields;
        r.version = ++version;
        r.time = now;
        return r;
    }

    /** {version, updates}: the user's rows changed after the given version (all live rows for 0). */
    static Map<String, Object> txl(String me, int since) {
        List<Object> updates = new ArrayList<>();
        for (Row r : books.getOrDefault(me, new HashMap<>()).values()) {
            if (r.version > since && !(since == 0 && "D".equals(r.fields.get("OPERATE")))) {
                Map<String, Object> f = new LinkedHashMap<>(r.fields);
                if (str(f.get("ORG_TYPE")).contains("org")) {
                    f.put("UPDATE_TIME", r.time);
                }
                updates.add(f);
            }
        }
        return obj("version", String.valueOf(version), "updates", updates);
    }

    // ---------------------------------------------------------------------------------------------
    // Files under /fe

    static void files(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().substring("/fe".length());
        if ("POST".equals(x.getRequestMethod()) && path.equals("/FileServlet")) {
            upload(x);
            return;
        }
        File f = null;
        for (String p : new String[]{path, path.replaceFirst("^/upload/", "/")}) {
            for (File dir : new File[]{dataDir, seedFiles}) {
                if (f == null && new File(dir, p).isFile()) {
                    f = new File(dir, p);
                }
            }
        }
        System.err.println("backend: GET /fe" + path + (f == null ? " 404" : ""));
        if (f == null) {
            send(x, 404, "text/plain", "not found".getBytes(UTF_8));
        } else {
            send(x, 200, type(f.getName()), Files.readAllBytes(f.toPath()));
        }
    }

    static void upload(HttpExchange x) throws IOException {
        String ct = x.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "")).getBytes(UTF_8);
        byte[] body = x.getRequestBody().readAllBytes();
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0 && pos + boundary.length + 2 <= body.length && body[pos + boundary.length] != '-') {
            int start = pos + boundary.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(UTF_8), start);
            int next = indexOf(body, boundary, headEnd + 4);
            String headers = new String(body, start, headEnd - start, UTF_8);
            byte[] part = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = headers.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) {
                file = part;
            } else {
                fields.put(name, new String(part, UTF_8));
            }
            pos = next;
        }
        String savePath = fields.getOrDefault("SavePath", "");
        System.err.println("backend: " + fields.get("cmd") + " " + savePath);
        Map<String, Object> answer;
        if ("writeFile".equals(fields.get("cmd")) && file != null && savePath.startsWith("/")) {
            File f = new File(dataDir, savePath);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), file);
            answer = obj("CODE", "200", "DESC", "ok", "URL", savePath, "STATUS", "SUCCEED");
        } else {
            answer = obj("CODE", "500", "DESC", "bad upload", "URL", "", "STATUS", "FAIL");
        }
        send(x, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(UTF_8));
    }

    static String type(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".amr")) return "audio/amr";
        return "application/octet-stream";
    }

    static String url(String path) {
        return path.isEmpty() || path.startsWith("http") ? path : "http://127.0.0.1:" + httpPort + "/fe" + path;
    }

    // ---------------------------------------------------------------------------------------------
    // Wire helpers

    static Map<String, Object> ok(Map<String, Object> data) {
        return reply(true, "0", "成功", data);
    }

    static Map<String, Object> reply(boolean success, String code, String desc, Map<String, Object> data) {
        return obj("head", obj("success", String.valueOf(success), "code", code, "desc", desc), "data", data);
    }

    static String enc(String plain, String key) {
        try {
            Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes(UTF_8), 8), "DES"));
            return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String dec(String text, String key) {
        try {
            Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes(UTF_8), 8), "DES"));
            return new String(c.doFinal(Base64.getMimeDecoder().decode(text)), UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return form;
    }

    static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------------------------------------
    // JSON helpers: replies carry every scalar as a string.

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> pick(Map<String, Object> from, String... keys) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : keys) {
            m.put(k, str(from.get(k)));
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    static String str(Object o) {
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) {
            return String.valueOf(((Double) o).longValue());
        }
        return o == null ? "" : o.toString();
    }

    static int number(Object o) {
        try {
            return (int) Double.parseDouble(str(o));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Like norm, and the seed's picture and page paths ("/x.png") made absolute URLs of /fe. */
    static Object links(Object o) {
        Object copy = norm(o);
        if (copy instanceof List) {
            List<Object> l = list(copy);
            l.replaceAll(Backend::links);
        } else if (copy instanceof Map) {
            for (Map.Entry<String, Object> e : map(copy).entrySet()) {
                if (e.getValue() instanceof String && LINKS.contains(e.getKey())) {
                    e.setValue(url((String) e.getValue()));
                } else {
                    e.setValue(links(e.getValue()));
                }
            }
        }
        return copy;
    }

    /** A deep copy with numbers turned into strings (booleans stay booleans). */
    static Object norm(Object o) {
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                m.put(String.valueOf(e.getKey()), norm(e.getValue()));
            }
            return m;
        }
        if (o instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object e : (List<?>) o) {
                l.add(norm(e));
            }
            return l;
        }
        return o instanceof Number ? str(o) : o;
    }
}
