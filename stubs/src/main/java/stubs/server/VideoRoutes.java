package stubs.server;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the TV guide and video servers. Data in resources/server/video/: channels.txt (live
 * channels, aliases, look-back days), schedule.txt (each channel's daily guide, repeated every
 * day), videos.txt (the on-demand library). Every answer is computed from the request and the
 * server's clock.
 *
 * GET http://api.example/v3/hotlive/ -> {"channel":[{"name","logo","epg":{"title","starttime",
 *     "endtime","video":{"name","imgurl"}}}]}: what each channel airs now, hottest first.
 * GET http://api.example/v3/ondemand/?name=&category=&modifier=&area=&sort=&startyear=&endyear=
 *     &count=&nolucky=&person=a,b&team=c,d -> {"total","videos":[...],"lucky":{...,"extends"}};
 *     "lucky" is the video named exactly as asked, unless nolucky=1.
 * GET http://api.video-search.example/v3/videosearch/?config=&appid=&person=&category=&modifier=
 *     &area=&sort=&name=&startyear=&endyear=&start=&count= -> {"appid","total","start","count",
 *     "videos":[...]}: the search an app with _video.mode "search" fetches.
 * GET http://tv.example/v3/epg/?channel=&starttime=&endtime= -> {"channel","programs":[...]}: the
 *     programmes of one channel from starttime (default now) to endtime (default the end of that
 *     day).
 * GET http://tv.example/v3/epg/search/?name=&channel=&category=&modifier=&person=&starttime=
 *     &endtime=&now=1 -> {"programs":[...]}: programmes matching every slot given, over the span
 *     (default the next 7 days), or airing now with now=1.
 * GET http://tv.example/v3/replaychannels/?config=&appid= -> {"appid","channels":[{"name","days"}]}.
 * Times are "yyyy-MM-dd HH:mm:ss".
 */
public class VideoRoutes {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static class Program {
        String channel;
        String title;
        String category;
        String modifier;
        String persons;
        String video;
        int hot;
        LocalDateTime start;
        LocalDateTime end;
    }

    public static Object hotlive(ReplacementServer.Request req) throws IOException {
        LocalDateTime now = LocalDateTime.now();
        List<Program> onNow = new ArrayList<>();
        for (Program p : programs(now.toLocalDate(), now.toLocalDate())) {
            if (!p.start.isAfter(now) && p.end.isAfter(now)) {
                onNow.add(p);
            }
        }
        onNow.sort(Comparator.comparingInt((Program p) -> p.hot).reversed());
        StringBuilder sb = new StringBuilder("{\"channel\":[");
        for (int i = 0; i < onNow.size(); i++) {
            Program p = onNow.get(i);
            String[] ch = channel(p.channel);
            sb.append(i == 0 ? "" : ",").append("{\"name\":\"").append(esc(p.channel))
                    .append("\",\"logo\":\"http://tv.example/img/logo/").append(ch[2])
                    .append(".png\",\"epg\":{\"title\":\"").append(esc(p.title))
                    .append("\",\"starttime\":\"").append(TIME.format(p.start))
                    .append("\",\"endtime\":\"").append(TIME.format(p.end)).append("\",\"video\":{");
            if (!p.video.isEmpty()) {
                sb.append("\"name\":\"").append(esc(p.video)).append("\",\"imgurl\":\"http://tv.example/img/poster/")
                        .append(ch[2]).append("_").append(p.start.getHour()).append(".png\"");
            }
            sb.append("}}}");
        }
        return sb.append("]}").toString();
    }

    public static Object ondemand(ReplacementServer.Request req) throws IOException {
        List<String[]> found = findVideos(req, split(req.param("person", "")), split(req.param("team", "")));
        int count = number(req.param("count", ""), 12);
        StringBuilder sb = new StringBuilder("{\"total\":" + found.size() + ",\"videos\":");
        videos(sb, found, 0, count);
        String name = req.param("name", "");
        if (!"1".equals(req.param("nolucky", ""))) {
            for (String[] v : found) {
                if (v[2].equals(name)) {
                    String episode = req.param("episode", "");
                    String ext = "{\"videoid\":\"" + v[0] + "\",\"groupid\":\"" + v[1] + "\",\"name\":\"" + esc(v[2])
                            + "\"" + (episode.isEmpty() ? "" : ",\"episode\":\"" + esc(episode) + "\"") + "}";
                    sb.append(",\"lucky\":{\"videoid\":\"").append(v[0]).append("\",\"name\":\"").append(esc(v[2]))
                            .append("\",\"extends\":\"").append(esc(ext)).append("\"}");
                    break;
                }
            }
        }
        return sb.append("}").toString();
    }

    public static Object videosearch(ReplacementServer.Request req) throws IOException {
        List<String[]> found = findVideos(req, split(req.param("person", "")), split(req.param("team", "")));
        int start = number(req.param("start", ""), 0);
        int count = number(req.param("count", ""), 24);
        StringBuilder sb = new StringBuilder("{\"appid\":\"" + esc(req.param("appid", "")) + "\",\"total\":"
                + found.size() + ",\"start\":" + start + ",\"count\":" + count + ",\"videos\":");
        videos(sb, found, start, count);
        return sb.append("}").toString();
    }

    public static Object epg(ReplacementServer.Request req) throws IOException {
        String[] ch = channel(req.param("channel", ""));
        LocalDateTime start = time(req.param("starttime", ""), LocalDateTime.now());
        LocalDateTime end = time(req.param("endtime", ""), start.toLocalDate().plusDays(1).atStartOfDay());
        List<Program> list = new ArrayList<>();
        if (ch != null) {
            for (Program p : programs(start.toLocalDate(), end.toLocalDate())) {
                if (p.channel.equals(ch[0]) && p.end.isAfter(start) && p.start.isBefore(end)) {
                    list.add(p);
                }
            }
        }
        StringBuilder sb = new StringBuilder("{\"channel\":\"" + (ch == null ? "" : esc(ch[0])) + "\",\"programs\":");
        return program(sb, list).append("}").toString();
    }

    public static Object epgSearch(ReplacementServer.Request req) throws IOException {
        LocalDateTime now = LocalDateTime.now();
        boolean onNow = "1".equals(req.param("now", ""));
        LocalDateTime start = onNow ? now : time(req.param("starttime", ""), now);
        LocalDateTime end = onNow ? now.plusSeconds(1) : time(req.param("endtime", ""), start.plusDays(7));
        String name = req.param("name", "");
        String[] ch = channel(req.param("channel", ""));
        String category = req.param("category", "");
        String modifier = req.param("modifier", "");
        String person = req.param("person", "");
        List<Program> list = new ArrayList<>();
        for (Program p : programs(start.toLocalDate(), end.toLocalDate())) {
            if (p.end.isAfter(start) && p.start.isBefore(end)
                    && (name.isEmpty() || p.title.contains(name) || p.video.contains(name))
                    && (req.param("channel", "").isEmpty() || ch != null && p.channel.equals(ch[0]))
                    && (category.isEmpty() || p.category.contains(category) || category.contains(p.category))
                    && (modifier.isEmpty() || p.modifier.contains(modifier) || p.category.contains(modifier))
                    && (person.isEmpty() || Arrays.asList(split(p.persons)).contains(person))) {
                list.add(p);
            }
        }
        if (onNow) {
            list.sort(Comparator.comparingInt((Program p) -> p.hot).reversed());
        }
        return program(new StringBuilder("{\"programs\":"), list.size() > 20 ? list.subList(0, 20) : list)
                .append("}").toString();
    }

    public static Object replaychannels(ReplacementServer.Request req) throws IOException {
        StringBuilder sb = new StringBuilder("{\"appid\":\"" + esc(req.param("appid", "")) + "\",\"channels\":[");
        boolean first = true;
        for (String[] ch : table("video/channels.txt", 4)) {
            int days = number(ch[3], 0);
            if (days > 0) {
                sb.append(first ? "" : ",").append("{\"name\":\"").append(esc(ch[0])).append("\",\"days\":").append(days)
                        .append("}");
                first = false;
            }
        }
        return sb.append("]}").toString();
    }

    /** Videos matching every filter given, hottest first (sort=最新/new: newest first). */
    private static List<String[]> findVideos(ReplacementServer.Request req, String[] persons, String[] teams)
            throws IOException {
        String name = req.param("name", "");
        String category = req.param("category", "");
        String modifier = req.param("modifier", "");
        String area = req.param("area", "");
        int startyear = number(req.param("startyear", ""), Integer.MIN_VALUE);
        int endyear = number(req.param("endyear", ""), Integer.MAX_VALUE);
        List<String[]> found = new ArrayList<>();
        for (String[] v : table("video/videos.txt", 11)) {
            int year = number(v[6], 0);
            if ((name.isEmpty() || v[2].contains(name)) && (category.isEmpty() || v[3].equals(category))
                    && (modifier.isEmpty() || Arrays.asList(split(v[4])).contains(modifier))
                    && (area.isEmpty() || v[5].equals(area)) && year >= startyear && year <= endyear
                    && containsAll(split(v[7]), persons) && containsAll(split(v[8]), teams)) {
                found.add(v);
            }
        }
        String sort = req.param("sort", "");
        if (sort.contains("新") || "new".equals(sort)) {
            found.sort(Comparator.comparingInt((String[] v) -> number(v[6], 0)).reversed());
        } else {
            found.sort(Comparator.comparingInt((String[] v) -> number(v[10], 0)).reversed());
        }
        return found;
    }

    private static void videos(StringBuilder sb, List<String[]> found, int start, int count) {
        sb.append("[");
        for (int i = start; i < found.size() && i < start + count; i++) {
            String[] v = found.get(i);
            sb.append(i == start ? "" : ",").append("{\"videoid\":\"").append(v[0]).append("\",\"groupid\":\"")
                    .append(v[1]).append("\",\"name\":\"").append(esc(v[2])).append("\",\"category\":\"")
                    .append(esc(v[3])).append("\",\"area\":\"").append(esc(v[5])).append("\",\"year\":\"")
                    .append(v[6]).append("\",\"person\":\"").append(esc(v[7])).append("\",\"episodes\":")
                    .append(number(v[9], 1)).append(",\"poster\":\"http://api.example/img/poster/").append(v[0])
                    .append(".png\"}");
        }
        sb.append("]");
    }

    private static StringBuilder program(StringBuilder sb, List<Program> list) {
        sb.append("[");
        for (int i = 0; i < list.size(); i++) {
            Program p = list.get(i);
            sb.append(i == 0 ? "" : ",").append("{\"channel\":\"").append(esc(p.channel)).append("\",\"title\":\"")
                    .append(esc(p.title)).append("\",\"category\":\"").append(esc(p.category))
                    .append("\",\"starttime\":\"").append(TIME.format(p.start)).append("\",\"endtime\":\"")
                    .append(TIME.format(p.end)).append("\"}");
        }
        return sb.append("]");
    }

    /** Every programme of the days from first to last, in channel and time order. */
    private static List<Program> programs(LocalDate first, LocalDate last) throws IOException {
        List<String[]> rows = table("video/schedule.txt", 8);
        List<Program> list = new ArrayList<>();
        for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
            for (int i = 0; i < rows.size(); i++) {
                String[] r = rows.get(i);
                Program p = new Program();
                p.channel = r[0];
                p.start = day.atTime(LocalTime.parse(r[1]));
                boolean lastOfDay = i + 1 == rows.size() || !rows.get(i + 1)[0].equals(r[0]);
                p.end = lastOfDay ? day.plusDays(1).atStartOfDay() : day.atTime(LocalTime.parse(rows.get(i + 1)[1]));
                p.title = r[2];
                p.category = r[3];
                p.modifier = r[4];
                p.persons = r[5];
                p.video = r[6];
                p.hot = number(r[7], 0);
                list.add(p);
            }
        }
        return list;
    }

    /** The channel row (name, aliases, logo, days) for a name or alias, or null. */
    private static String[] channel(String name) throws IOException {
        for (String[] ch : table("video/channels.txt", 4)) {
            if (ch[0].equalsIgnoreCase(name) || Arrays.stream(split(ch[1])).anyMatch(a -> a.equalsIgnoreCase(name))) {
                return ch;
            }
        }
        return null;
    }

    private static List<String[]> table(String file, int fields) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : ReplacementServer.dataText(file).split("\n")) {
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            rows.add(Arrays.copyOf(line.split("\\|", -1), fields));
        }
        return rows;
    }

    private static boolean containsAll(String[] have, String[] wanted) {
        List<String> list = Arrays.asList(have);
        for (String w : wanted) {
            if (!list.contains(w)) {
                return false;
            }
        }
        return true;
    }

    private static String[] split(String s) {
        return s == null || s.isEmpty() ? new String[0] : s.split(",");
    }

    private static int number(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static LocalDateTime time(String s, LocalDateTime def) {
        try {
            return LocalDateTime.parse(s, TIME);
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
