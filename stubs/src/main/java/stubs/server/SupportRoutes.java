package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Replacement-server routes for the app's own servers (stand-in, part of ReplacementServer): the
 * device UUID (id.api.example/v3/uuid/), the video apps' search domains (api.example/v3/tvdomain/,
 * from server/support/tvdomain.json) and images (/img/ on any host, a PNG computed from the path).
 */
public class SupportRoutes {

    /** {"uuid":...}: the same device id always gets the same UUID; no device id, no answer. */
    public static Object uuid(ReplacementServer.Request req) {
        String dvc = req.param("dvc", "").trim();
        if (dvc.isEmpty()) {
            return null;
        }
        String uuid = UUID.nameUUIDFromBytes(("xiri-device:" + dvc).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        return "{\"uuid\":\"" + uuid + "\"}";
    }

    /**
     * {"tvdomain":[{"appid","domain"}]}: the entries kept for the requesting app id (query appid),
     * empty if none. Data: server/support/tvdomain.txt, one "requester appid domain" a line.
     */
    public static Object tvdomain(ReplacementServer.Request req) throws IOException {
        String requester = req.param("appid", "");
        StringBuilder sb = new StringBuilder("{\"tvdomain\":[");
        int n = 0;
        for (String line : ReplacementServer.dataText("support/tvdomain.txt").split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 3 && !f[0].startsWith("#") && f[0].equals(requester)) {
                sb.append(n++ == 0 ? "" : ",").append("{\"appid\":\"").append(f[1])
                        .append("\",\"domain\":\"").append(f[2]).append("\"}");
            }
        }
        return sb.append("]}").toString();
    }

    /**
     * A w x h PNG (query w and h, 64 x 64 by default, at most 512) filled with a colour taken from
     * the image's name, with a darker frame.
     */
    public static Object image(ReplacementServer.Request req) throws IOException {
        int w = size(req.param("w", ""));
        int h = size(req.param("h", ""));
        String name = req.path.substring(req.path.lastIndexOf('/') + 1);
        int hash = name.hashCode();
        int r = 64 + (hash & 0x7f), g = 64 + ((hash >> 8) & 0x7f), b = 64 + ((hash >> 16) & 0x7f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                boolean frame = x < 2 || y < 2 || x >= w - 2 || y >= h - 2;
                raw.write(frame ? r / 2 : r);
                raw.write(frame ? g / 2 : g);
                raw.write(frame ? b / 2 : b);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream dos = new DeflaterOutputStream(z)) {
            dos.write(raw.toByteArray());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        int32(ihdr, w);
        int32(ihdr, h);
        ihdr.write(new byte[] {8, 2, 0, 0, 0});
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static int size(String v) {
        try {
            return Math.max(1, Math.min(512, Integer.parseInt(v)));
        } catch (NumberFormatException e) {
            return 64;
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int32(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(out, (int) crc.getValue());
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
