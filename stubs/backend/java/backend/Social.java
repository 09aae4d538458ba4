/*
 * Stand-in for the app's server, which can't be had here: the commands for groups, friends, the
 * profile, favourites, notices and public accounts. Each one changes or reads the state kept in
 * Backend and pushes the cmd messages the app handles to the users concerned.
 */
package backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static backend.Backend.*;

public class Social {

    static final Map<String, List<Map<String, Object>>> favourites = new HashMap<>();
    static final Map<String, Set<String>> noticeSigns = new HashMap<>();
    static final Map<String, String> friendNumbers = new HashMap<>();
    static final List<Object> feedback = new ArrayList<>();
    static int groupSeq, favoSeq;

    /** Answers one command, or null when it is not one of these. */
    static Map<String, Object> command(String cmd, String me, Map<String, Object> data) {
        Map<String, Object> g = groups.get(str(data.get("groupId")));
        switch (cmd) {
            // Groups
            case "createGrp":
                return createGrp(me, data);
            case "addGrpMember":
                if (g == null) return gone();
                for (String id : str(data.get("userIds")).split(",")) {
                    join(g, id);
                }
                notifyMembers(g, me, "addGrpMember", str(g.get("groupId")));
                return ok(obj("result", "true"));
            case "exitGrp":
                if (g == null) return gone();
                list(g.get("members")).remove(me);
                if (members(g).isEmpty()) {
                    groups.remove(str(g.get("groupId")));
                }
                sync();
                notifyMembers(g, me, "exitGrp", str(g.get("groupId")));
                return ok(obj("result", "true"));
            case "dropGrp":
                if (g == null) return gone();
                if (!me.equals(g.get("createUser"))) {
                    return reply(false, "503", "只有群主可以解散群组", obj());
                }
                groups.remove(str(g.get("groupId")));
                sync();
                notifyMembers(g, me, "dropGrp", me + "," + g.get("groupId"));
                return ok(obj("result", "true"));
            case "updateUsrGrpNotifyStatus":
                if (g == null) return gone();
                List<Object> muted = list(g.get("muted"));
                g.put("muted", muted);
                muted.remove(me);
                if ("0".equals(str(data.get("isNotify")))) {
                    muted.add(me);
                }
                sync();
                return ok(obj("result", true));
            case "modifyGroupTags":
                if (g == null) return gone();
                g.put("groupTags", str(data.get("groupTags")));
                return ok(obj("result", "true"));
            case "updateGrpHeadImg":
                if (g == null) return gone();
                g.put("headImg", str(data.get("headImg")));
                sync();
                notifyMembers(g, me, "virtualGrpUpdateNotify", str(g.get("groupId")));
                return ok(obj("result", "true"));
            case "getJoinGrpQrCode":
                if (g == null) return gone();
                return ok(obj("qrCodeSrc", qr("grp_" + g.get("groupId"),
                        GSON.toJson(obj("type", "joinGrp", "groupId", str(g.get("groupId")), "groupName", str(g.get("groupName")))))));
            case "searchGrp": {
                List<Object> grps = new ArrayList<>();
                for (Map<String, Object> each : groups.values()) {
                    if (("," + str(data.get("groupType")) + ",").contains("," + each.get("groupType") + ",")
                            && str(each.get("groupName")).contains(str(data.get("groupName")))) {
                        grps.add(group(each, me));
                    }
                }
                return ok(obj("grps", page(grps, data.get("pageNo"), data.get("pageSize"))));
            }
            case "queryStrangeGrpInfo": {
                if (g == null) return gone();
                Map<String, Object> owner = users.get(str(g.get("createUser")));
                List<Object> admins = new ArrayList<>();
                if (owner != null) {
                    admins.add(obj("memberId", str(owner.get("userId")), "memberName", str(owner.get("userName")),
                            "headImg", str(owner.get("headImg"))));
                }
                return ok(obj("userGroup", group(g, me), "members", admins, "memberSize", admins.size()));
            }
            case "applyToJoinGrp": {
                if (g == null) return gone();
                Map<String, Object> detail = user(users.get(me));
                detail.put("groupId", str(g.get("groupId")));
                request(str(g.get("createUser")), "applyToJoinGrp", detail,
                        users.get(me).get("userName") + "申请加入群" + g.get("groupName"));
                return ok(obj("result", "true"));
            }
            case "acceptJoinGrp":
                if (g == null) return gone();
                join(g, str(data.get("memberId")));
                notifyMembers(g, me, "addGrpMember", str(g.get("groupId")));
                return ok(obj("result", "true"));
            case "acceptJoinGrpRequest":
                if (g == null) return gone();
                join(g, me);
                notifyMembers(g, me, "addGrpMember", str(g.get("groupId")));
                return ok(obj("result", "true"));

            // Friends
            case "findUser": {
                List<Object> found = new ArrayList<>();
                String key = str(data.get("keyword"));
                for (Map<String, Object> u : users.values()) {
                    if (!key.isEmpty() && (str(u.get("userId")).contains(key) || str(u.get("userName")).contains(key))) {
                        found.add(pick(u, "userId", "userName", "headImg", "type", "dept", "profName"));
                    }
                }
                return ok(obj("users", found));
            }
            case "sendFriendReq": {
                String to = str(data.get("receiverId"));
                if (!users.containsKey(to)) {
                    return reply(false, "404", "用户不存在", obj());
                }
                request(to, "friendValidate", user(users.get(me)), str(data.get("validateMsg")));
                return ok(obj("result", "true"));
            }
            case "addFriend":
                befriend(me, str(data.get("friend_id")));
                return ok(obj("result", "true"));
            case "delFriend": {
                String other = str(data.get("friend_id"));
                friends(me).remove(other);
                if (users.containsKey(other)) {
                    friends(other).remove(me);
                }
                sync();
                pushCmd(other, "endFriendship", me, "好友关系已解除", true);
                return ok(obj("result", true));
            }
            case "createFriendNumber": {
                friendNumbers.values().remove(me);
                String number;
                do {
                    number = String.valueOf(100000 + new Random().nextInt(900000));
                } while (friendNumbers.containsKey(number));
                friendNumbers.put(number, me);
                return ok(obj("number", Integer.parseInt(number)));
            }
            case "validateFriendNumber": {
                String owner = friendNumbers.get(str(data.get("number")));
                if (owner == null || owner.equals(me)) {
                    return ok(obj("result", 1, "resultInfo", "验证码错误或已失效"));
                }
                friendNumbers.remove(str(data.get("number")));
                befriend(me, owner);
                return ok(obj("result", 0, "resultInfo", ""));
            }
            case "updateFriendConfig":
                users.get(me).put("friendRange", "1".equals(str(data.get("isFriendAccept"))) ? str(data.get("friendRange")) : "");
                return ok(obj("result", "true"));

            // Profile
            case "updateUserInfo":
                for (Map.Entry<String, Object> e : data.entrySet()) {
                    String key = e.getKey().equals(e.getKey().toUpperCase()) ? e.getKey().toLowerCase() : e.getKey();
                    if (!key.equals("user_id")) {
                        users.get(me).put(key, str(e.getValue()));
                    }
                }
                sync();
                return ok(obj("result", true));
            case "updateHeadImg":
                users.get(me).put("headImg", str(data.get("headImg")));
                sync();
                return ok(obj("result", true));
            case "getUserQrCode":
                return ok(obj("qrCodeSrc", qr("user_" + me, GSON.toJson(obj("type", "user", "userId", me)))));
            case "submitFeedBack":
                feedback.add(obj("userId", me, "content", str(data.get("content"))));
                return ok(obj("result", "true"));
            case "versionCheck": {
                Map<String, Object> v = map(seed.get("version"));
                if (newer(str(v.get("VERSION_ESN")), str(data.get("appVersion")))) {
                    Map<String, Object> answer = map(norm(v));
                    answer.put("FILENAME", url(str(v.get("FILENAME"))));
                    answer.put("IS_MUST_INSTALL", newer(str(v.get("MIN_VERSION")), str(data.get("appVersion"))) ? "Y" : "N");
                    return ok(answer);
                }
                return ok(obj());
            }

            // Favourites
            case "addFavoMessage": {
                Map<String, Object> f = map(norm(data));
                Map<String, Object> sender = users.getOrDefault(str(f.get("senderId")), new HashMap<>());
                f.put("id", "favo" + (++favoSeq));
                f.put("senderName", str(sender.get("userName")));
                f.put("headImg", str(sender.get("headImg")));
                f.put("favoTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
                f.putIfAbsent("length", "");
                favourites.computeIfAbsent(me, k -> new ArrayList<>()).add(0, f);
                return ok(obj("result", "true", "favoId", f.get("id")));
            }
            case "queryFavoMessages":
                return ok(obj("favoMessages", page(new ArrayList<>(favourites.getOrDefault(me, new ArrayList<>())),
                        data.get("pageNo"), data.get("pageSize"))));
            case "delFavoMessage":
                favourites.getOrDefault(me, new ArrayList<>()).removeIf(f -> f.get("id").equals(str(data.get("favoId"))));
                return ok(obj("result", "true"));

            // Signing and notices
            case "signMass":
                signs(str(data.get("massId"))).add(me);
                return ok(obj("result", "true"));
            case "signNoticeMass":
                signs(str(data.get("insCode"))).add(me);
                return ok(obj("result", "true"));
            case "queryNoSignNotices":
            case "querySignNoticeUsers": {
                List<Object> signed = new ArrayList<>();
                List<Object> unsigned = new ArrayList<>();
                Msg notice = notice(str(data.get("insCode")));
                if (g != null && notice != null) {
                    for (String id : members(g)) {
                        if (!id.equals(notice.sender) && users.containsKey(id)) {
                            Map<String, Object> row = person(id, id, str(g.get("groupId")), "user");
                            (signs(str(data.get("insCode"))).contains(id) ? signed : unsigned).add(row);
                        }
                    }
                }
                return ok(obj("noSignNoticeNum", String.valueOf(unsigned.size()),
                        "noticeUsers", obj("noSignNoticeUsers", unsigned, "signNoticeUsers", signed)));
            }

            // Public accounts
            case "getAppById":
                for (Object app : Work.apps(me)) {
                    if (str(map(app).get("appId")).equals(str(data.get("appId")))) {
                        return ok(obj("app", app));
                    }
                }
                return reply(false, "404", "应用不存在", obj());
            case "queryMenus":
                return ok(obj("menu", obj("button", links(list(map(app(str(data.get("public_id")))).get("menu"))))));
            case "queryAppHisMass": {
                List<Object> msgs = new ArrayList<>();
                for (Object o : list(map(app(str(data.get("publicId")))).get("mass"))) {
                    Map<String, Object> m = map(links(o));
                    msgs.add(obj("id", m.get("id"), "update_time", m.get("sendTime"), "content", m));
                }
                return ok(obj("msgs", msgs));
            }
            case "sendEvent": {
                // The account answers a click on one of its menu items with a text message to the user.
                String app = str(data.get("publicId"));
                Map<String, Object> item = clickItem(list(map(app(app)).get("menu")), str(data.get("eventKey")));
                if (item == null) {
                    return reply(false, "404", "菜单不存在", obj());
                }
                Map<String, Object> content = obj("messageType", "p2p", "mediaType", "text", "senderId", app,
                        "receiverId", me, "text", "您选择了：" + str(item.get("name")));
                deliver(app, content, List.of(me), true);
                return ok(obj("result", "true"));
            }
            default:
                return null;
        }
    }

    static Map<String, Object> createGrp(String me, Map<String, Object> data) {
        String type = str(data.get("groupType"));
        List<String> invited = new ArrayList<>();
        for (String id : str(data.get("userIds")).split(",")) {
            if (users.containsKey(id) && !id.equals(me) && !invited.contains(id)) {
                invited.add(id);
            }
        }
        String name = str(data.get("groupName"));
        if (name.isEmpty()) {
            StringBuilder b = new StringBuilder(str(users.get(me).get("userName")));
            for (String id : invited.subList(0, Math.min(2, invited.size()))) {
                b.append("、").append(users.get(id).get("userName"));
            }
            name = b.toString();
        }
        do {
            groupSeq++;
        } while (groups.containsKey("usergrp" + groupSeq));
        Map<String, Object> g = obj("groupId", "usergrp" + groupSeq, "groupName", name, "groupType", type,
                "createUser", me, "headImg", "", "groupTags", str(data.get("groupTags")),
                "parentId", str(data.get("toMountGroupId")), "members", new ArrayList<>(List.of(me)));
        groups.put(str(g.get("groupId")), g);
        if ("3".equals(type)) {
            // A discussion group takes its members at once.
            list(g.get("members")).addAll(invited);
            sync();
            notifyMembers(g, me, "createGrp", str(g.get("groupId")));
        } else {
            // A group invites them; each joins with acceptJoinGrpRequest.
            sync();
            Map<String, Object> u = users.get(me);
            for (String id : invited) {
                request(id, "sendJoinGrpRequest", obj("groupId", str(g.get("groupId")), "groupName", name,
                        "userId", me, "headImg", str(u.get("headImg")), "memberType", "0"),
                        u.get("userName") + "邀请你加入群" + name);
            }
        }
        return ok(obj("result", "true", "groupId", str(g.get("groupId"))));
    }

    static void join(Map<String, Object> g, String id) {
        if (users.containsKey(id) && !members(g).contains(id)) {
            list(g.get("members")).add(id);
        }
        sync();
    }

    /** Pushes a group cmd to every member of the group except the one who acted. */
    static void notifyMembers(Map<String, Object> g, String me, String businessId, String detail) {
        for (String id : members(g)) {
            if (!id.equals(me) && users.containsKey(id)) {
                pushCmd(id, businessId, detail, "群组" + g.get("groupName") + "已更新", true);
            }
        }
    }

    /** A request the receiver answers in FriendVerifyListActivity: a cmd message whose detail is JSON. */
    static void request(String to, String businessId, Map<String, Object> detail, String text) {
        Map<String, Object> content = obj("messageType", "cmd", "mediaType", "text", "senderId", "system",
                "receiverId", to, "businessId", businessId, "detail", GSON.toJson(detail), "text", text);
        deliver("system", content, List.of(to), true);
    }

    static void befriend(String me, String other) {
        if (!users.containsKey(other)) {
            return;
        }
        if (!friends(me).contains(other)) {
            friends(me).add(other);
        }
        if (!friends(other).contains(me)) {
            friends(other).add(me);
        }
        sync();
        pushCmd(other, "becomeFriend", me, "你们已经成为好友", true);
    }

    static List<Object> friends(String user) {
        Map<String, Object> lists = map(users.get(user).get("lists"));
        users.get(user).put("lists", lists);
        List<Object> friends = list(lists.get("Friend"));
        lists.put("Friend", friends);
        return friends;
    }

    static Set<String> signs(String code) {
        return noticeSigns.computeIfAbsent(code, k -> new HashSet<>());
    }

    static Msg notice(String insCode) {
        for (Msg m : messages) {
            if (insCode.equals(m.content.get("insCode"))) {
                return m;
            }
        }
        return null;
    }

    static Object app(String appId) {
        for (Object app : list(seed.get("apps"))) {
            if (str(map(app).get("appId")).equals(appId)) {
                return app;
            }
        }
        return null;
    }

    /** The account's click menu item (or sub-item) of that key, or null. */
    static Map<String, Object> clickItem(List<Object> menu, String key) {
        for (Object o : menu) {
            Map<String, Object> m = map(o);
            if ("click".equals(m.get("type")) && !key.isEmpty() && key.equals(m.get("key"))) {
                return m;
            }
            Map<String, Object> sub = clickItem(list(m.get("sub_button")), key);
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }

    static List<Object> page(List<Object> all, Object pageNo, Object pageSize) {
        int size = number(pageSize) > 0 ? number(pageSize) : all.size();
        int from = Math.max(number(pageNo) - 1, 0) * size;
        return new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + size, all.size())));
    }

    static boolean newer(String offered, String have) {
        String[] a = offered.split("\\.");
        String[] b = have.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    static Map<String, Object> gone() {
        return reply(false, "1001", "该群组不存在或已被解散", obj());
    }

    /** Writes a QR picture of the text under dataDir/qr and gives its absolute URL. */
    static String qr(String name, String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < m.getWidth(); x++) {
                for (int y = 0; y < m.getHeight(); y++) {
                    img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            File f = new File(dataDir, "qr/" + name + ".png");
            f.getParentFile().mkdirs();
            ImageIO.write(img, "png", f);
            return url("/qr/" + name + ".png");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
