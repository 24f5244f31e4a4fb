package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app store search and the app recommendation servers the main app asks
 * (Constants.ITVBaseURL = http://api.example/v3/), and for the download host of recommended apps.
 * Answers are computed from resources/server/apps/ (catalogue.txt, recommend.txt):
 *
 * POST /v3/appsearch/?uuid=..&start=N&count=C, body {"keyword":"..."}
 *   -> {"totalcount":int,"apps":[{"name","pkg","logo","extends","storepkg"}]}: the catalogue apps
 *   whose name or search words contain the keyword, from the 1-based start, at most count.
 * GET /v3/recommend/?uuid=..&channel=..
 *   -> {"apps":[{"name","pkg","versioncode","category":[...],"global_xiri","installdata":{"url"}}]}:
 *   the recommended apps offered on that channel.
 * GET http://download.example/download/... -> a small zip archive naming the requested file.
 */
public class AppsRoutes {

    public static final String STORE_PKG = "com.example.appstore";

    public static Object search(ReplacementServer.Request req) throws IOException {
        Matcher m = Pattern.compile("\"keyword\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(req.bodyText());
        String keyword = m.find() ? m.group(1).trim() : "";
        int start = Math.max(1, Integer.parseInt(req.param("start", "1")));
        int count = Math.max(0, Integer.parseInt(req.param("count", "24")));
        List<String[]> found = new ArrayList<>();
        for (String line : ReplacementServer.dataText("apps/catalogue.txt").split("\n")) {
            String[] f = line.split("\\|");
            if (line.startsWith("#") || f.length < 3 || keyword.isEmpty()) {
                continue;
            }
            if (f[0].contains(keyword) || keyword.contains(f[0]) || ("," + f[2] + ",").contains("," + keyword + ",")) {
                found.add(f);
            }
        }
        StringBuilder sb = new StringBuilder("{\"totalcount\":" + found.size() + ",\"apps\":[");
        for (int i = start - 1; i < found.size() && i < start - 1 + count; i++) {
            String[] f = found.get(i);
            if (i > start - 1) {
                sb.append(',');
            }
            sb.append("{\"name\":\"").append(esc(f[0])).append("\",\"pkg\":\"").append(f[1])
                    .append("\",\"logo\":\"http://").append(req.host).append("/img/").append(f[1])
                    .append(".png\",\"extends\":\"{\\\"appid\\\":\\\"").append(f[1].hashCode() & 0xffffff)
                    .append("\\\"}\",\"storepkg\":\"").append(STORE_PKG).append("\"}");
        }
        return sb.append("]}").toString();
    }

    public static Object recommend(ReplacementServer.Request req) throws IOException {
        String channel = req.param("channel", "");
        StringBuilder sb = new StringBuilder("{\"apps\":[");
        boolean first = true;
        for (String line : ReplacementServer.dataText("apps/recommend.txt").split("\n")) {
            String[] f = line.split("\\|", 7);
            if (line.startsWith("#") || f.length < 7
                    || !(f[4].isEmpty() || ("," + f[4] + ",").contains("," + channel + ","))) {
                continue;
            }
            sb.append(first ? "" : ",").append("{\"name\":\"").append(esc(f[0])).append("\",\"pkg\":\"")
                    .append(f[1]).append("\",\"versioncode\":").append(f[2]).append(",\"category\":[");
            String[] cats = f[3].split(",");
            for (int i = 0; i < cats.length; i++) {
                sb.append(i > 0 ? "," : "").append('"').append(esc(cats[i])).append('"');
            }
            sb.append("],\"global_xiri\":\"").append(esc(f[6].trim()))
                    .append("\",\"installdata\":{\"url\":\"http://download.example").append(f[5]).append("\"}}");
            first = false;
        }
        return sb.append("]}").toString();
    }

    public static Object download(ReplacementServer.Request req) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            zip.putNextEntry(new ZipEntry("assets/name.txt"));
            zip.write(req.path.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bos.toByteArray();
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
