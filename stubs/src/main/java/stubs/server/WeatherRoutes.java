package stubs.server;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Locale;

/**
 * Stand-in for the weather and stock servers (Constants.getWeatherAddr / getStockAddr, i.e.
 * http://weather.example/weather/ and http://stock.example/stock/). The answers are computed from
 * the requested city and date, or stock code/name and date, using the tables in
 * resources/server/weather/ (cities.txt, stocks.txt).
 *
 * GET /weather/?city=北京&date=2024-05-02 -> {"city","date","weather","temp","wind"}
 * GET /stock/?code=600036 (or name=...)&date=... -> {"code","name","date","price","change","percent"}
 * An unknown city or stock gives {"error":...}; the date defaults to today.
 */
public class WeatherRoutes {

    public static Object weather(ReplacementServer.Request req) throws IOException {
        String city = req.param("city", "").replaceAll("市$", "");
        LocalDate date = date(req.param("date", ""));
        String[] lines = ReplacementServer.dataText("weather/cities.txt").split("\n");
        for (int i = 0; i < lines.length; i++) {
            String[] f = lines[i].split("\\|");
            if (lines[i].startsWith("#") || f.length < 5 || city.isEmpty() || !f[0].startsWith(city)) {
                continue;
            }
            long day = date.toEpochDay();
            String[] lows = f[1].split(",");
            String[] conditions = f[3].split(",");
            String[] winds = f[4].split(",");
            int low = Integer.parseInt(lows[date.getMonthValue() - 1]) + (int) Math.floorMod(day * 7 + i, 5L) - 2;
            int high = low + Integer.parseInt(f[2]) + (int) Math.floorMod(day, 3L);
            return "{\"city\":\"" + f[0] + "\",\"date\":\"" + date + "\",\"weather\":\""
                    + conditions[(int) Math.floorMod(day + i * 3L, (long) conditions.length)]
                    + "\",\"temp\":\"" + low + "℃~" + high + "℃\",\"wind\":\""
                    + winds[(int) Math.floorMod(day * 3 + i, (long) winds.length)]
                    + (1 + Math.floorMod(day, 4L)) + "级\"}";
        }
        return "{\"city\":\"" + esc(city) + "\",\"date\":\"" + date + "\",\"error\":\"unknown city\"}";
    }

    public static Object stock(ReplacementServer.Request req) throws IOException {
        String code = req.param("code", "");
        String name = req.param("name", "");
        LocalDate date = date(req.param("date", ""));
        for (String line : ReplacementServer.dataText("weather/stocks.txt").split("\n")) {
            String[] f = line.split("\\|");
            if (line.startsWith("#") || f.length < 3
                    || !((!code.isEmpty() && f[0].equals(code)) || (!name.isEmpty() && f[1].equals(name)))) {
                continue;
            }
            double base = Double.parseDouble(f[2].trim());
            double price = price(base, f[0], date.toEpochDay());
            double change = price - price(base, f[0], date.toEpochDay() - 1);
            return "{\"code\":\"" + f[0] + "\",\"name\":\"" + f[1] + "\",\"date\":\"" + date
                    + "\",\"price\":\"" + String.format(Locale.US, "%.2f", price)
                    + "\",\"change\":\"" + String.format(Locale.US, "%+.2f", change)
                    + "\",\"percent\":\"" + String.format(Locale.US, "%+.2f%%", change * 100 / (price - change)) + "\"}";
        }
        return "{\"code\":\"" + esc(code) + "\",\"name\":\"" + esc(name) + "\",\"error\":\"unknown stock\"}";
    }

    /** A price within ±10% of the reference, fixed for each code and day. */
    private static double price(double base, String code, long day) {
        return base * (1 + Math.floorMod(code.hashCode() + day * 37, 201L) / 1000.0 - 0.1);
    }

    private static LocalDate date(String text) {
        try {
            return LocalDate.parse(text);
        } catch (RuntimeException e) {
            return LocalDate.now();
        }
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
