package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the plugin servers: the query (POST /q/: the posted apps and versions -> the
 * plugins that match them), the download (GET /d/<pkg>_<plgVcode>.apk: a plugin file made from the
 * app's declaration in server/plugin/<pkg>.xiri) and the version (GET /ver/).
 */
public class PluginRoutes {

    private static JSONObject catalogue() throws IOException {
        try {
            return new JSONObject(ReplacementServer.dataText("plugin/plugins.json"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static Object query(ReplacementServer.Request r) throws IOException {
        try {
            JSONObject cat = catalogue();
            JSONArray plugins = cat.getJSONArray("plugins");
            JSONArray apps = new JSONObject(r.bodyText()).getJSONArray("applist");
            JSONArray list = new JSONArray();
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                String pkg = app.getString("package");
                int code = app.getInt("code");
                for (int j = 0; j < plugins.length(); j++) {
                    JSONObject p = plugins.getJSONObject(j);
                    if (p.getString("app_pkg").equals(pkg) && code >= p.getInt("min_code") && code <= p.getInt("max_code")) {
                        JSONObject item = new JSONObject();
                        item.put("app_pkg", pkg);
                        item.put("app_code", String.valueOf(code));
                        item.put("code", String.valueOf(p.getInt("code")));
                        item.put("type", p.getString("type"));
                        item.put("url", "/d/" + pkg + "_" + p.getInt("code") + ".apk");
                        item.put("hash", hash(pkg));
                        list.put(item);
                    }
                }
            }
            JSONObject answer = new JSONObject();
            answer.put("version", String.valueOf(cat.getInt("version")));
            answer.put("prisonbreak", cat.getBoolean("prisonbreak"));
            answer.put("plglist", list);
            return answer.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static Object download(ReplacementServer.Request r) throws IOException {
        String name = r.path.substring("/d/".length());
        int cut = name.lastIndexOf('_');
        if (cut <= 0 || !name.endsWith(".apk")) {
            return null;
        }
        try {
            return plugin(name.substring(0, cut));
        } catch (IOException e) {
            return null;
        }
    }

    public static Object version(ReplacementServer.Request r) throws IOException {
        try {
            return new JSONObject().put("version", String.valueOf(catalogue().getInt("version"))).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** A plugin file: a zip holding the app's declaration as assets/global.xiri. */
    static byte[] plugin(String pkg) throws IOException {
        byte[] declaration = ReplacementServer.data("plugin/" + pkg + ".xiri");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            ZipEntry e = new ZipEntry("assets/global.xiri");
            e.setTime(0);
            zip.putNextEntry(e);
            zip.write(declaration);
            zip.closeEntry();
        }
        return bos.toByteArray();
    }

    /** The MD5 of the app's plugin file, or "" when the server has no declaration for it. */
    private static String hash(String pkg) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(plugin(pkg))));
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
