package stubs.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement-server route for the statistics log server (log.example, Collector's uploads;
 * stand-in, part of ReplacementServer). POST: the body holds one JSON record a line; they are
 * kept and the answer counts them.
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
            return null;
        }
    }
}
