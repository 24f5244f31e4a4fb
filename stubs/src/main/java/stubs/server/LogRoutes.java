package stubs.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement-server route for the statistics log server (log.example, Collector's uploads;
 * stand-in, part of ReplacementServer). POST: the body holds one JSON record a line; they are
 * kept and the answer counts them. GET ?event=NAME: the kept records of that event, oldest first.
 */
public class LogRoutes {
    private static final List<String> RECORDS = new ArrayList<>();

    public static Object log(ReplacementServer.Request req) {
        synchronized (RECORDS) {
            if ("POST".equals(req.method)) {
                int received = 0;
                for (String line : req.bodyText().split("\n")) {
                    if (line.trim().startsWith("{")) {
                        RECORDS.add(line.trim());
                        received++;
                    }
                }
                return "{\"ret\":0,\"received\":" + received + ",\"total\":" + RECORDS.size() + "}";
            }
            String event = "\"event\":\"" + req.param("event", "") + "\"";
            StringBuilder sb = new StringBuilder("{\"records\":[");
            int n = 0;
            for (String r : RECORDS) {
                if (r.contains(event)) {
                    sb.append(n++ == 0 ? "" : ",").append(r);
                }
            }
            return sb.append("]}").toString();
        }
    }
}
