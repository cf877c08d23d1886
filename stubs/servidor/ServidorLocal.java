// Stand-in for the Google Directions web service (straight-line routes) and the app's update
// server (version.txt), for this machine only (127.0.0.1). Plain JDK.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ServidorLocal {
    private static final double RADIO_TIERRA = 6371000.0;

    public static HttpServer iniciar(int puerto, final int version) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    String path = ex.getRequestURI().getPath();
                    if (!"GET".equals(ex.getRequestMethod())) {
                        responder(ex, 405, "text/plain", "Method Not Allowed\n");
                    } else if (path.endsWith("/directions/json")) {
                        responder(ex, 200, "application/json", rutas(ex.getRequestURI().getRawQuery()));
                    } else if (path.endsWith("/version.txt")) {
                        responder(ex, 200, "text/plain", version + "\n");
                    } else {
                        responder(ex, 404, "text/plain", "Not Found\n");
                    }
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int version = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        HttpServer server = iniciar(puerto, version);
        int p = server.getAddress().getPort();
        System.out.println("url_rutas=http://127.0.0.1:" + p + "/maps/api/directions/");
        System.out.println("url_actualizacion=http://127.0.0.1:" + p + "/version.txt");
        // The server's thread keeps the process running.
    }

    private static void responder(HttpExchange ex, int code, String tipo, String cuerpo) throws IOException {
        byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", tipo + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    static String rutas(String query) {
        Map<String, String> params = parametros(query);
        double[] o = punto(params.get("origin"));
        double[] d = punto(params.get("destination"));
        // Only "lat,lng" pairs are accepted; the real service also takes addresses and place
        // names, which give INVALID_REQUEST here.
        if (o == null || d == null) {
            return "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
        }
        // The distance is the great-circle distance between the two points, not a route along
        // roads as the real service gives.
        double metros = haversine(o[0], o[1], d[0], d[1]);
        boolean andando = "walking".equals(params.get("mode"));
        // Travel time comes from a fixed speed: 5 km/h for walking and 50 km/h for any other mode.
        // For example, 10 km not walking gives 10000 / 13.89 = 720 s.
        double velocidad = (andando ? 5.0 : 50.0) / 3.6; // m/s
        long segundos = Math.round(metros / velocidad);
        // The route is one leg with one step whose polyline holds only the two end points, and it
        // has no overview_polyline or other fields the real service returns.
        String puntos = codificar(new double[][] {o, d});
        return "{\"status\":\"OK\",\"routes\":[{\"legs\":[{"
                + "\"distance\":{\"value\":" + Math.round(metros) + ",\"text\":\"" + textoDistancia(metros) + "\"},"
                + "\"duration\":{\"value\":" + segundos + ",\"text\":\"" + textoDuracion(segundos) + "\"},"
                + "\"steps\":[{\"polyline\":{\"points\":\"" + escapar(puntos) + "\"}}]"
                + "}]}]}";
    }

    private static Map<String, String> parametros(String query) {
        Map<String, String> m = new HashMap<String, String>();
        if (query == null) {
            return m;
        }
        for (String par : query.split("&")) {
            int i = par.indexOf('=');
            if (i <= 0) {
                continue;
            }
            try {
                m.put(URLDecoder.decode(par.substring(0, i), "UTF-8"),
                        URLDecoder.decode(par.substring(i + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // Parámetro mal formado: se ignora.
            }
        }
        return m;
    }

    private static double[] punto(String s) {
        if (s == null) {
            return null;
        }
        String[] partes = s.split(",");
        if (partes.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(partes[0].trim());
            double lng = Double.parseDouble(partes[1].trim());
            if (!(lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180)) {
                return null;
            }
            return new double[] {lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double f1 = Math.toRadians(lat1);
        double f2 = Math.toRadians(lat2);
        double df = Math.toRadians(lat2 - lat1);
        double dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(df / 2) * Math.sin(df / 2)
                + Math.cos(f1) * Math.cos(f2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * RADIO_TIERRA * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // "850 m", "12.3 km", "1,234 km".
    static String textoDistancia(double metros) {
        long m = Math.round(metros);
        if (m < 1000) {
            return m + " m";
        }
        double km = metros / 1000.0;
        if (Math.round(km * 10) < 10000) {
            return String.format(Locale.US, "%.1f km", km);
        }
        return String.format(Locale.US, "%,d km", Math.round(km));
    }

    // "1 min", "5 mins", "1 hour 5 mins", "2 hours", "1 day 3 hours", "2 days 1 hour".
    static String textoDuracion(long segundos) {
        long minutos = Math.max(1, Math.round(segundos / 60.0));
        if (minutos < 60) {
            return plural(minutos, "min");
        }
        if (minutos < 24 * 60) {
            long h = minutos / 60;
            long m = minutos % 60;
            return plural(h, "hour") + (m > 0 ? " " + plural(m, "min") : "");
        }
        long dias = minutos / (24 * 60);
        long horas = Math.round((minutos % (24 * 60)) / 60.0);
        if (horas == 24) {
            dias++;
            horas = 0;
        }
        return plural(dias, "day") + (horas > 0 ? " " + plural(horas, "hour") : "");
    }

    private static String plural(long n, String unidad) {
        return n + " " + unidad + (n == 1 ? "" : "s");
    }

    // Google's encoded polyline algorithm.
    static String codificar(double[][] puntos) {
        StringBuilder sb = new StringBuilder();
        long latPrev = 0;
        long lngPrev = 0;
        for (double[] p : puntos) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            codificarValor(lat - latPrev, sb);
            codificarValor(lng - lngPrev, sb);
            latPrev = lat;
            lngPrev = lng;
        }
        return sb.toString();
    }

    private static void codificarValor(long v, StringBuilder sb) {
        long s = v << 1;
        if (v < 0) {
            s = ~s;
        }
        while (s >= 0x20) {
            sb.append((char) ((0x20 | (s & 0x1f)) + 63));
            s >>= 5;
        }
        sb.append((char) (s + 63));
    }

    private static String escapar(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
