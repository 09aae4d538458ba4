/*
 * Stand-in for the app's server, which can't be had here: the commands for the home and apps tabs
 * (each user's own app list), the calendar line and weather, schedules with their reminder pushes,
 * and the middle-cadre, campus and private address books. All are computed from Backend's state.
 */
package backend;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static backend.Backend.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class Work {

    static final Map<String, Map<String, Map<String, Object>>> appState = new HashMap<>();
    static final List<Map<String, Object>> schedules = new ArrayList<>();
    static final Map<String, String> confirmedTokens = new HashMap<>();
    static int scheduleSeq;

    /** Starts the clock that pushes scheduleAlarm when a reminder falls due. */
    static void start() throws Exception {
        themes();
        // The update package: this build's own linked package (resources and manifest, unsigned).
        File apk = new File("target/resources.ap_");
        if (apk.isFile()) {
            Files.copy(apk.toPath(), new File(dataDir, "client.apk").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
            synchronized (Backend.class) {
                remind();
            }
        }, 5, 5, TimeUnit.SECONDS);
    }

    static Map<String, Object> command(String cmd, String me, Map<String, Object> data) {
        String appId = str(data.containsKey("publicId") ? data.get("publicId") : data.get("appId"));
        switch (cmd) {
            // Apps
            case "subscribe":
                app(me, appId).put("subscribeStatus", "1");
                // A mass message to be signed stays due: a new subscriber gets those not yet signed.
                for (Object o : list(map(Social.app(appId)).get("mass"))) {
                    Map<String, Object> m = map(links(o));
                    if ("sign".equals(m.get("mediaType")) && !Social.signs(str(m.get("insCode"))).contains(me)) {
                        m.put("receiverId", me);
                        deliver(appId, m, List.of(me), true);
                    }
                }
                return ok(obj("result", "true"));
            case "unsubscribe":
                app(me, appId).put("subscribeStatus", "0");
                app(me, appId).put("isHome", "0");
                pushCmd(me, "notifyAppRefresh", appId, "应用已更新", true);
                return ok(obj("result", "true"));
            case "setMsgReceiveFlag":
                app(me, appId).put("isReceive", str(data.get("flag")));
                return ok(obj("result", "true"));
            case "updateSingleAppHomeStatus":
                app(me, appId).put("isHome", str(data.get("isHome")));
                if (data.containsKey("sort")) {
                    app(me, appId).put("userSort", str(data.get("sort")));
                }
                return ok(obj("result", "true"));
            case "setHomeApps":
                for (Object o : list(data.get("apps"))) {
                    Map<String, Object> a = map(o);
                    app(me, str(a.get("appId"))).put("isHome", str(a.get("isHome")));
                    app(me, str(a.get("appId"))).put("userSort", str(a.get("sort")));
                }
                return ok(obj("result", "true"));
            case "queryCalendar": {
                long days = 0;
                try {
                    Date start = new SimpleDateFormat("yyyy-MM-dd").parse(str(seed.get("termStart")));
                    days = (System.currentTimeMillis() - start.getTime()) / 86400000L;
                } catch (Exception e) {
                    // No term start in the seed: week 1.
                }
                String weekday = "日一二三四五六".charAt(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1) + "";
                return ok(obj("weekly", "第" + (Math.max(days, 0) / 7 + 1) + "周 星期" + weekday));
            }
            case "queryWeather": {
                Map<String, Object> all = map(seed.get("weather"));
                String city = str(data.get("cityName")).replace("市", "");
                if (!all.containsKey(city)) {
                    return reply(false, "404", "没有该城市的天气", obj());
                }
                return ok(obj("weather", links(all.get(city))));
            }

            // Schedules
            case "addSchedule":
            case "updateSchedule": {
                if (str(data.get("endTime")).compareTo(str(data.get("startTime"))) < 0) {
                    return reply(false, "400", "结束时间不能早于开始时间", obj());
                }
                Map<String, Object> s = cmd.equals("addSchedule") ? null : schedule(str(data.get("scheduleId")));
                if (s == null) {
                    s = obj("scheduleId", "sch" + (++scheduleSeq), "publishUserId", me);
                    schedules.add(s);
                }
                for (String k : new String[]{"scheduleName", "startTime", "endTime", "earlyRemind", "isWholeDay"}) {
                    s.put(k, str(data.get(k)));
                }
                List<Object> ids = new ArrayList<>();
                for (Object id : list(data.get("userIds"))) {
                    ids.add(str(id));
                }
                s.put("userIds", ids);
                s.remove("reminded");
                return ok(obj("result", "true", "scheduleId", s.get("scheduleId")));
            }
            case "deleteSchedule": {
                // The creator deletes it for all; an invitee only leaves it.
                Map<String, Object> s = schedule(str(data.get("scheduleId")));
                if (s != null && !me.equals(s.get("publishUserId"))) {
                    list(s.get("userIds")).remove(me);
                } else {
                    schedules.remove(s);
                }
                return ok(obj("result", "true"));
            }
            case "queryDaySchedules": {
                String day = str(data.get("day"));
                List<Object> found = new ArrayList<>();
                for (Map<String, Object> s : schedules) {
                    if (mine(s, me) && day.compareTo(str(s.get("startTime")).substring(0, 8)) >= 0
                            && day.compareTo(str(s.get("endTime")).substring(0, 8)) <= 0) {
                        Map<String, Object> copy = new LinkedHashMap<>(s);
                        copy.remove("reminded");
                        found.add(copy);
                    }
                }
                return ok(obj("schedules", found));
            }
            case "queryMonthFeedDays": {
                String month = str(data.get("month"));
                TreeSet<Integer> days = new TreeSet<>();
                for (Map<String, Object> s : schedules) {
                    for (int d = 1; d <= 31 && mine(s, me); d++) {
                        String day = month + (d < 10 ? "0" : "") + d;
                        if (day.compareTo(str(s.get("startTime")).substring(0, 8)) >= 0
                                && day.compareTo(str(s.get("endTime")).substring(0, 8)) <= 0) {
                            days.add(d);
                        }
                    }
                }
                List<Object> list = new ArrayList<>();
                days.forEach(d -> list.add(String.valueOf(d)));
                return ok(obj("days", list));
            }

            // Address books
            case "getMyPrivateAdbook": {
                List<Object> records = new ArrayList<>();
                for (Object o : list(seed.get("adbooks"))) {
                    Map<String, Object> b = map(o);
                    if (list(b.get("readers")).contains(me)) {
                        records.add(obj("cAdbookId", str(b.get("cAdbookId")), "name", str(b.get("name")),
                                "count", list(b.get("members")).size(), "adbookType", str(b.get("adbookType")),
                                "status", "1", "hasGroup", list(b.get("groups")).isEmpty() ? "false" : "true",
                                "isOfficial", str(b.get("isOfficial"))));
                    }
                }
                return ok(obj("RECORDS", records));
            }
            case "queryAdBookGroup": {
                List<Object> records = new ArrayList<>();
                Map<String, Object> b = adbook(str(data.get("adbookId")));
                for (Object o : list(b.get("groups"))) {
                    Map<String, Object> g = map(o);
                    records.add(obj("cAdbookId", str(b.get("cAdbookId")), "groupId", str(g.get("groupId")),
                            "name", str(g.get("name")), "count", String.valueOf(list(g.get("members")).size()),
                            "creatrTime", "2026-09-01 08:00:00", "sn", String.valueOf(records.size() + 1),
                            "status", "1", "hasGroup", "false"));
                }
                return ok(obj("RECORDS", records));
            }
            case "getPrivateAdbookUser": {
                List<Object> people = new ArrayList<>();
                List<Object> ids = new ArrayList<>();
                if (data.get("adbookId") == null) {
                    // From the contacts tab: every user the caller's address book holds.
                    for (Row r : books.getOrDefault(me, new HashMap<>()).values()) {
                        String id = str(r.fields.get("ID"));
                        if (users.containsKey(id) && !ids.contains(id) && "U".equals(r.fields.get("OPERATE"))) {
                            ids.add(id);
                        }
                    }
                } else {
                    Map<String, Object> b = adbook(str(data.get("adbookId")));
                    ids.addAll(list(b.get("members")));
                    for (Object o : list(b.get("groups"))) {
                        if (str(map(o).get("groupId")).equals(str(data.get("groupId")))) {
                            ids = list(map(o).get("members"));
                        }
                    }
                }
                String q = str(data.get("queryParam"));
                for (Object id : ids) {
                    Map<String, Object> u = users.get(str(id));
                    if (u != null && (str(u.get("userName")).contains(q) || str(u.get("qp")).contains(q) || str(u.get("userId")).contains(q))) {
                        people.add(pick(u, "userId", "userName", "headImg", "qp", "dept", "className", "position", "profName", "type"));
                    }
                }
                int page = Math.max(number(data.get("pageNum")), 1);
                return ok(obj("content", Social.page(people, page, data.get("pageSize")), "pageNum", page));
            }
            case "outPrivateAdbook":
                list(adbook(str(data.get("cAdbookId"))).get("readers")).remove(me);
                return ok(obj("result", "true"));
            case "getLevelUser":
                for (Object o : list(seed.get("levelLink"))) {
                    Map<String, Object> l = map(o);
                    if (("LL_" + l.get("id")).equals(str(data.get("id"))) || str(l.get("id")).equals(str(data.get("id")))) {
                        return ok(obj("levelUser", pick(l, "userName", "position", "mobileTel", "officeTel", "homeTel", "email", "orgNames")));
                    }
                }
                return reply(false, "404", "未找到该人员", obj());
            case "getInternalUserDetail": {
                Map<String, Object> u = users.get(str(data.get("realUserId")));
                if (u == null) {
                    return ok(obj("isCheck", "false", "detail", "未找到该人员信息"));
                }
                String orgName = "";
                for (Object o : list(seed.get("orgs"))) {
                    if (str(map(o).get("id")).equals(str(u.get("refId")))) {
                        orgName = str(map(o).get("name"));
                    }
                }
                return ok(obj("isCheck", "true", "detail", "",
                        "area1", obj("isUser", "true", "USERID", str(u.get("userId")), "ORGNAME", orgName),
                        "area2", obj("电子邮箱", str(u.get("email")), "单位职务", str(u.get("position")),
                                "单位名称", orgName, "单位ID", str(u.get("refId"))),
                        "area3", obj("移动电话", str(u.get("phone")), "办公电话", str(u.get("fixedTel")), "家庭电话", ""),
                        "area4", obj("办公地点", str(u.get("address")))));
            }
            // The QR login confirmed on the phone (QrcodeLoginActivity sends the scanned event with its token)
            case "portalLogin":
                confirmedTokens.put(str(data.get("tokenId")), me);
                return ok(obj("result", "true"));

            // Skins and fonts
            case "queryThemes": {
                List<Object> themes = new ArrayList<>();
                for (Object o : list(map(seed.get("themes")).get(str(data.get("themeType"))))) {
                    String id = str(map(o).get("themeId"));
                    String zip = "/themes/" + data.get("themeType") + "_" + id + ".zip";
                    if (new File(dataDir, zip).isFile()) {
                        themes.add(obj("themeId", id, "sampleImg", url("/themes/sample_" + id + ".png"), "downloadPath", zip));
                    }
                }
                return ok(obj("themes", themes));
            }
            default:
                return null;
        }
    }

    /** Builds the theme packages the seed describes under dataDir/themes: a skin folder with skin.inf and its pictures, or a font file. */
    static void themes() throws Exception {
        File dir = new File(dataDir, "themes");
        dir.mkdirs();
        for (Object o : list(map(seed.get("themes")).get("skin"))) {
            Map<String, Object> t = map(o);
            String id = str(t.get("themeId"));
            int colour = Integer.parseInt(str(t.get("colour")).substring(1), 16);
            png(new File(dir, "sample_" + id + ".png"), 120, 200, colour);
            try (ZipOutputStream zip = new ZipOutputStream(
                    new FileOutputStream(new File(dir, "skin_" + id + ".zip")))) {
                StringBuilder inf = new StringBuilder();
                for (Map.Entry<String, Object> e : map(t.get("inf")).entrySet()) {
                    inf.append(e.getKey()).append('=').append(str(e.getValue())).append('\n');
                }
                zip.putNextEntry(new ZipEntry(id + "/skin.inf"));
                zip.write(inf.toString().getBytes(ISO_8859_1));
                for (Object name : list(t.get("pictures"))) {
                    File f = File.createTempFile("pic", ".png");
                    png(f, 64, 64, colour);
                    zip.putNextEntry(new ZipEntry(id + "/" + name));
                    zip.write(Files.readAllBytes(f.toPath()));
                    f.delete();
                }
            }
        }
        for (Object o : list(map(seed.get("themes")).get("font"))) {
            Map<String, Object> t = map(o);
            String id = str(t.get("themeId"));
            File font = new File(str(t.get("file")));
            if (!font.isFile()) {
                continue;
            }
            png(new File(dir, "sample_" + id + ".png"), 200, 60, 0xEEEEEE);
            try (ZipOutputStream zip = new ZipOutputStream(
                    new FileOutputStream(new File(dir, "font_" + id + ".zip")))) {
                zip.putNextEntry(new ZipEntry(id + ".ttf"));
                zip.write(Files.readAllBytes(font.toPath()));
            }
        }
    }

    static void png(File f, int w, int h, int colour) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                img.setRGB(x, y, colour);
            }
        }
        ImageIO.write(img, "png", f);
    }

    /** The user's own app list: the seed's apps with what the user changed. */
    static List<Object> apps(String me) {
        List<Object> apps = new ArrayList<>();
        for (Object o : list(seed.get("apps"))) {
            Map<String, Object> a = map(links(o));
            a.remove("menu");
            a.remove("mass");
            a.putAll(appState.getOrDefault(me, new HashMap<>()).getOrDefault(str(a.get("appId")), new HashMap<>()));
            apps.add(a);
        }
        return apps;
    }

    static Map<String, Object> app(String me, String appId) {
        return appState.computeIfAbsent(me, k -> new HashMap<>()).computeIfAbsent(appId, k -> new HashMap<>());
    }

    /** The middle-cadre rows every user's address book holds. */
    static void levelLinkRows(Map<String, Map<String, Object>> book) {
        for (Object o : list(seed.get("levelLink"))) {
            Map<String, Object> l = map(o);
            String pk = "LL_" + l.get("id");
            book.put(pk, obj("PK_ID", pk, "ID", str(l.get("id")), "NAME", str(l.get("userName")), "TYPE", "T",
                    "REF_ID", "LevelLink", "ORG_TYPE", "user", "OPERATE", "U", "HEAD_IMG", str(l.get("headImg")),
                    "SEX", "", "QP", str(l.get("qp")), "DEPT", str(l.get("dept")), "ATTR1", str(l.get("institution")),
                    "ATTR2", str(l.get("unit")), "IS_ACTIVATED", "1", "HAS_CHILD", "0", "WORK_STATUS", str(l.get("workStatus")),
                    "POSITION", str(l.get("position"))));
        }
    }

    static Map<String, Object> adbook(String id) {
        for (Object o : list(seed.get("adbooks"))) {
            if (str(map(o).get("cAdbookId")).equals(id)) {
                return map(o);
            }
        }
        return obj();
    }

    static Map<String, Object> schedule(String id) {
        for (Map<String, Object> s : schedules) {
            if (s.get("scheduleId").equals(id)) {
                return s;
            }
        }
        return null;
    }

    static boolean mine(Map<String, Object> s, String me) {
        return me.equals(s.get("publishUserId")) || list(s.get("userIds")).contains(me);
    }

    /** Pushes scheduleAlarm to the publisher and invitees of each schedule whose reminder is due. */
    static void remind() {
        long now = System.currentTimeMillis();
        for (Map<String, Object> s : schedules) {
            String early = str(s.get("earlyRemind"));
            if (s.containsKey("reminded") || early.equals("-1") || early.isEmpty()) {
                continue;
            }
            long at;
            try {
                at = new SimpleDateFormat("yyyyMMddHHmmss").parse(str(s.get("startTime"))).getTime();
            } catch (Exception e) {
                continue;
            }
            long unit = early.endsWith("m") ? 60000L : early.endsWith("h") ? 3600000L : early.endsWith("d") ? 86400000L : 0;
            at -= unit * number(early.replaceAll("[^0-9]", ""));
            if (now < at) {
                continue;
            }
            s.put("reminded", "true");
            TreeSet<String> to = new TreeSet<>();
            to.add(str(s.get("publishUserId")));
            list(s.get("userIds")).forEach(id -> to.add(str(id)));
            String detail = GSON.toJson(obj("scheduleName", str(s.get("scheduleName")), "startTime", str(s.get("startTime")),
                    "endTime", str(s.get("endTime")), "isWholeDay", str(s.get("isWholeDay")), "isMulti", to.size() > 1 ? "1" : "0"));
            for (String id : to) {
                if (users.containsKey(id)) {
                    pushCmd(id, "scheduleAlarm", detail, "日程提醒：" + s.get("scheduleName"), true);
                }
            }
        }
    }
}
