package stubs.server;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the hot-programme server the help panel asks (part of ReplacementServer):
 * GET tv-service.example/v3/hotvideo/?version=&uuid=&chid=&firm= ->
 * {"version","errcode":bool,"nreq":ms,"hots":[{"starttime","endtime","hot":[{"chname","idx"}]}],
 * "videos":[{"name","poster","moderator":[]|"actor":[]}]}
 * Today's time slots from server/session/hotvideo.txt, in epoch ms of this machine's day.
 * errcode is true when the client's version differs (the list must be replaced); nreq is the time
 * until the current slot ends. Posters point at the generic /img/ route.
 */
public class SessionRoutes {

    public static Object hotvideo(ReplacementServer.Request req) throws IOException {
        String data = ReplacementServer.dataText("session/hotvideo.txt");
        LocalDate today = LocalDate.now();
        ZoneId zone = ZoneId.systemDefault();
        String version = today + "-" + Integer.toHexString(data.hashCode());
        boolean changed = !version.equals(req.param("version", ""));

        Map<String, List<Integer>> slots = new LinkedHashMap<>();
        List<String[]> videos = new ArrayList<>();
        for (String line : data.split("\n")) {
            String[] f = line.split("\\|", -1);
            if (line.startsWith("#") || f.length < 5) {
                continue;
            }
            slots.computeIfAbsent(f[0], k -> new ArrayList<>()).add(videos.size());
            videos.add(f);
        }

        long now = java.time.Instant.now().toEpochMilli();
        long nreq = 3600 * 1000L;
        StringBuilder hots = new StringBuilder();
        for (Map.Entry<String, List<Integer>> slot : slots.entrySet()) {
            String[] span = slot.getKey().split("-");
            long start = millis(today, span[0], zone);
            long end = millis(today, span[1], zone) - 1;
            if (now >= start && now <= end) {
                nreq = end + 1 - now;
            }
            hots.append(hots.length() == 0 ? "" : ",").append("{\"starttime\":").append(start)
                    .append(",\"endtime\":").append(end).append(",\"hot\":[");
            for (int i = 0; i < slot.getValue().size(); i++) {
                int idx = slot.getValue().get(i);
                hots.append(i == 0 ? "" : ",").append("{\"chname\":\"").append(videos.get(idx)[1])
                        .append("\",\"idx\":").append(idx).append("}");
            }
            hots.append("]}");
        }

        StringBuilder vs = new StringBuilder();
        for (int i = 0; i < videos.size(); i++) {
            String[] f = videos.get(i);
            vs.append(i == 0 ? "" : ",").append("{\"name\":\"").append(f[2])
                    .append("\",\"poster\":\"http://tv-service.example/img/hot").append(i)
                    .append(".png\",\"").append(f[3]).append("\":[");
            String[] names = f[4].isEmpty() ? new String[0] : f[4].split(",");
            for (int j = 0; j < names.length; j++) {
                vs.append(j == 0 ? "" : ",").append("\"").append(names[j]).append("\"");
            }
            vs.append("]}");
        }
        return "{\"version\":\"" + version + "\",\"errcode\":" + changed + ",\"nreq\":" + nreq
                + ",\"hots\":[" + hots + "],\"videos\":[" + vs + "]}";
    }

    private static long millis(LocalDate day, String hhmm, ZoneId zone) {
        if ("24:00".equals(hhmm)) {
            return day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        }
        return day.atTime(LocalTime.parse(hhmm)).atZone(zone).toInstant().toEpochMilli();
    }
}
