/*
 * Stand-in for the web hosts that the app talks to, which can't be had here: the tracker site, the
 * mirror list, the info page and the ratings host. One JDK-only HTTPS server on 127.0.0.1 that
 * routes by the Host header and builds every answer from the request and its own data in this
 * folder (catalogue.tsv, accounts.txt, placeholder.png). The host names reach it through a JVM
 * hosts file and trust its certificate through a trust store (build/resources.sh makes both).
 *
 * Run: java stubs/server/StandIn.java <data folder> <PKCS12 key store> <password> [port]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers HTTPS requests by matching the Host header, with any port removed, and then the path:
 * handle answers the mirror list, info page and rating XML itself and passes tracker-site paths to
 * site. Anything unmatched gets a 404, and any RuntimeException gets a 500. The constructor reads
 * catalogue rows as maps keyed by the first line's tab-separated column names, so num and title
 * expect those columns in every row. Sign-in puts a random token in sessions, a concurrent map
 * shared by the eight pool threads. signedIn then accepts a request only when its pass cookie
 * names one of those tokens.
 */
public class StandIn {
    static final String SITE = "https://kinozal.tv";
    static final String MIRROR_LIST = "/example-user/rutorcli/master/mirror_kinozal.json";
    static final int PAGE_SIZE = 20;
    static final String[] COUNTRIES = {"", "Россия", "США", "Франция"};
    static final String[] FORMATS = {"", "HD", "DVD", "4K"};

    final List<Map<String, String>> catalogue = new ArrayList<>();
    final Map<String, String> accounts = new HashMap<>();
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final byte[] image;

    StandIn(Path data) throws IOException {
        List<String> lines = Files.readAllLines(data.resolve("catalogue.tsv"));
        String[] head = lines.get(0).split("\t");
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split("\t", -1);
            Map<String, String> release = new HashMap<>();
            for (int i = 0; i < head.length; i++) {
                release.put(head[i], cells[i]);
            }
            catalogue.add(release);
        }
        for (String line : Files.readAllLines(data.resolve("accounts.txt"))) {
            if (!line.startsWith("#") && line.contains(":")) {
                accounts.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1));
            }
        }
        image = Files.readAllBytes(data.resolve("placeholder.png"));
    }

    public static void main(String[] args) throws Exception {
        StandIn standIn = new StandIn(Path.of(args[0]));
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("stand-in listening on 127.0.0.1:" + port);
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            if (host.equals("raw.githubusercontent.com") && path.equals(MIRROR_LIST)) {
                send(exchange, 200, "application/json", "[{\"name\": \"Основной\", \"link\": \"" + SITE + "\"}]");
            } else if (host.equals("updates.example") && path.equals("/info_kinozal.info")) {
                send(exchange, 200, "text/html", "<h3>Кинозал.ТВ</h3><p>Клиент трекера: " + catalogue.size()
                        + " раздач на зеркале " + SITE + ".</p>");
            } else if (host.equals("rating.kinopoisk.ru") && path.matches("/\\d+\\.xml")) {
                Map<String, String> release = find("kp_id", path.replaceAll("\\D", ""));
                if (release == null) {
                    send(exchange, 404, "text/plain", "no such film");
                } else {
                    send(exchange, 200, "text/xml", "<rating><kp_rating num_vote=\"" + release.get("kp_votes") + "\">"
                            + release.get("kp_rating") + "</kp_rating><imdb_rating num_vote=\"" + release.get("imdb_votes")
                            + "\">" + release.get("imdb_rating") + "</imdb_rating></rating>");
                }
            } else if (SITE.endsWith("//" + host)) {
                site(exchange, path, query);
            } else {
                send(exchange, 404, "text/plain", "unknown host " + host);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    void site(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        switch (path) {
            case "/browse.php":
                send(exchange, 200, "text/html", browse(query));
                return;
            case "/top.php":
                send(exchange, 200, "text/html", posters(top(query), "clr"));
                return;
            case "/novinki.php":
                send(exchange, 200, "text/html", posters(sorted(filter(r -> num(r, "days") <= 7), "0"), "men"));
                return;
            case "/takelogin.php":
                Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String login = form.getOrDefault("username", "");
                if (!login.isEmpty() && form.getOrDefault("password", "").equals(accounts.get(login))) {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    sessions.put(token, login);
                    exchange.getResponseHeaders().add("Set-Cookie", "uid=" + Math.abs(login.hashCode()) + "; path=/");
                    exchange.getResponseHeaders().add("Set-Cookie", "pass=" + token + "; path=/");
                }
                exchange.getResponseHeaders().add("Location", SITE + "/");
                send(exchange, 302, "text/html", "");
                return;
            default:
        }
        Map<String, String> release = find("id", query.getOrDefault("id", ""));
        if (path.equals("/details.php") && release != null) {
            send(exchange, 200, "text/html", details(release));
        } else if (path.equals("/get_srv_details.php") && release != null && query.containsKey("pagesd")) {
            StringBuilder page = new StringBuilder("<div class=\"scr\"><img src=\"/pic/screens.gif\">");
            for (int i = 1; i <= num(release, "screens"); i++) {
                page.append("<a href=\"").append(SITE).append("/i/screen/").append(release.get("id")).append('_').append(i)
                        .append(".png\"><img src=\"").append(SITE).append("/i/screen/").append(release.get("id")).append('_')
                        .append(i).append(".png\"></a>");
            }
            send(exchange, 200, "text/html", page.append("</div>").toString());
        } else if (path.equals("/get_srv_details.php") && release != null && "2".equals(query.get("action"))) {
            send(exchange, 200, "text/html", signedIn(exchange)
                    ? "<ul><li>Инфо хеш: " + release.get("hash") + "</li><li>Размер: " + size(release) + "</li></ul>"
                    : "<div>Для получения ссылки <a href=\"/signup.php\">зарегистрируйтесь</a> или войдите.</div>");
        } else if (path.matches("/i/(poster/\\d+|screen/\\d+_\\d+)\\.png")
                && find("id", path.replaceAll(".*/(\\d+)[^/]*$", "$1")) != null) {
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(image);
            }
        } else {
            send(exchange, 404, "text/html", "<h1>Не найдено</h1>");
        }
    }

    boolean signedIn(HttpExchange exchange) {
        for (String cookie : String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).split(";\\s*")) {
            if (cookie.startsWith("pass=") && sessions.containsKey(cookie.substring(5))) {
                return true;
            }
        }
        return false;
    }

    /** The results table: c category or group, s text (f=1 also in descriptions), w period, t order, page. */
    String browse(Map<String, String> query) {
        int category = intOf(query.get("c"));
        String text = query.getOrDefault("s", "").toLowerCase();
        boolean inDescription = intOf(query.get("f")) == 1;
        int[] periods = {Integer.MAX_VALUE, 0, 3, 7, 30};
        int days = periods[Math.min(intOf(query.get("w")), periods.length - 1)];
        List<Map<String, String>> found = sorted(filter(r ->
                (category == 0 || num(r, "category") == category || num(r, "group") == category)
                        && (title(r).toLowerCase().contains(text)
                        || inDescription && r.get("description").toLowerCase().contains(text))
                        && num(r, "days") <= days), query.getOrDefault("t", "0"));
        int page = intOf(query.get("page"));
        StringBuilder html = new StringBuilder("<html><body><div class=\"bx1\">Найдено " + found.size()
                + " раздач</div>");
        if (page * PAGE_SIZE < found.size()) {
            html.append("<table class=\"t_peer w100p\"><tr class=\"mn\"><td>Название</td><td>Размер</td></tr>");
            for (Map<String, String> r : found.subList(page * PAGE_SIZE, Math.min(found.size(), (page + 1) * PAGE_SIZE))) {
                html.append("<tr class=bg><td class=\"bt\"><img src=\"/pic/cat/").append(r.get("category"))
                        .append(".gif\"></td><td class=\"nam\"><a href=\"/details.php?id=").append(r.get("id"))
                        .append("\" class=\"r").append(num(r, "seeders") > 0 ? 1 : 0).append("\">").append(title(r))
                        .append("</a><td class='s'>").append(r.get("comments").split("\\|").length)
                        .append("</td><td class='s'>").append(size(r)).append("</td><td class='sl_s'>")
                        .append(r.get("seeders")).append("</td><td class='sl_p'>").append(r.get("peers"))
                        .append("</td><td class='s'>").append(date(r)).append("</td></tr>");
            }
            html.append("</table>");
        }
        return html.append("</body></html>").toString();
    }

    /** Top list: t top category, d year, k country, f format, w period (week, month), s order. */
    List<Map<String, String>> top(Map<String, String> query) {
        int[] filters = {intOf(query.get("t")), intOf(query.get("d")), intOf(query.get("k")), intOf(query.get("f"))};
        String[] columns = {"top", "year", "country", "format"};
        int days = new int[]{Integer.MAX_VALUE, 7, 30}[Math.min(intOf(query.get("w")), 2)];
        List<Map<String, String>> found = filter(r -> {
            for (int i = 0; i < filters.length; i++) {
                if (filters[i] != 0 && num(r, columns[i]) != filters[i]) {
                    return false;
                }
            }
            return num(r, "days") <= days;
        });
        return sorted(found, new String[]{"1", "5", "0"}[Math.min(intOf(query.get("s")), 2)]);
    }

    String posters(List<Map<String, String>> releases, String end) {
        StringBuilder html = new StringBuilder("<html><body><div class='mn1_content'>");
        for (Map<String, String> r : releases) {
            html.append("<div class='bx1'><a href='/details.php?id=").append(r.get("id")).append("' title='")
                    .append(title(r)).append("'><img src='/i/poster/").append(r.get("id")).append(".png'></a></div>");
        }
        return html.append("<div class='").append(end).append("'></div></div></body></html>").toString();
    }

    String details(Map<String, String> r) {
        String id = r.get("id");
        boolean music = num(r, "group") == 1003;
        StringBuilder html = new StringBuilder("<html><body><div class=\"mn_wrap\"><ul class=\"men\">"
                + "<li class=\"img\"><a href=\"/details.php?id=" + id + "\"><img src=\"/i/poster/" + id
                + ".png\" alt=\"\"></a></li></ul>");
        html.append("<div class=\"bx1 justify\"><h2><h1><a href=\"/details.php?id=").append(id).append("\">")
                .append(title(r)).append("</a></h1>");
        if (music) {
            html.append("<b>Исполнитель:</b> ").append(r.get("title")).append("<br />");
        } else {
            html.append("<b>Название:</b> ").append(r.get("title")).append("<br />");
            if (!r.get("original").isEmpty()) {
                html.append("<b>Оригинальное название:</b> ").append(r.get("original")).append("<br />");
            }
        }
        html.append("<b>Год выпуска:</b> ").append(r.get("year")).append("<br /><b>Жанр:</b> ").append(r.get("genre"))
                .append("<br /><b>Выпущено:</b> ").append(COUNTRIES[num(r, "country")]).append("<br /><b>Режиссер:</b> ")
                .append(r.get("director")).append("</h2></div>");
        html.append("<div class=\"bx1 justify\"><p>").append(r.get("description")).append("</p></div>");
        html.append("<div class=\"justify mn2 pad5x5\" id=\"tech\"><b>Качество:</b> ").append(FORMATS[num(r, "format")])
                .append("<br /><b>Размер:</b> ").append(size(r)).append("<br /></div>");
        html.append("<a href=\"https://www.kinopoisk.ru/film/").append(r.get("kp_id")).append("/\">Кинопоиск</a>");
        html.append("<ul class=\"tabs\"><li><a id=\"tbch2\" onclick=\"showtab(").append(id)
                .append(",2); return false;\" href=\"#\">Скриншоты</a></li></ul>");
        html.append("<div class=\"bx2\">Подобные раздачи <a href=\"/browse.php?s=").append(r.get("title"))
                .append("\">все</a><table>");
        for (String similarId : r.get("similar").split(",")) {
            Map<String, String> s = find("id", similarId);
            html.append("<tr><td><a class='r1' href='/details.php?id=").append(similarId).append("'>").append(title(s))
                    .append("</a></td><td class='s'>").append(s.get("comments").split("\\|").length)
                    .append("</td><td class='s'>").append(size(s)).append("</td><td class='sl_s'>")
                    .append(s.get("seeders")).append("</td><td class='sl_p'>").append(s.get("peers")).append("</td></tr>");
        }
        html.append("</table></div><div class=\"pad5x5\"></div><div class=\"comments\">");
        for (String comment : r.get("comments").split("\\|")) {
            html.append("<div class=\"tx\" id=\"c").append(id).append("\">").append(comment).append("</div>");
        }
        return html.append("</div></div></body></html>").toString();
    }

    List<Map<String, String>> filter(java.util.function.Predicate<Map<String, String>> rule) {
        return catalogue.stream().filter(rule).collect(Collectors.toList());
    }

    /** Orders: 0 newest first, 1 seeders, 2 peers, 3 size, 4 title, 5 rating. */
    List<Map<String, String>> sorted(List<Map<String, String>> releases, String order) {
        Comparator<Map<String, String>> by;
        switch (order) {
            case "1": by = Comparator.comparingDouble(r -> -num(r, "seeders")); break;
            case "2": by = Comparator.comparingDouble(r -> -num(r, "peers")); break;
            case "3": by = Comparator.comparingDouble(r -> -num(r, "size_mb")); break;
            case "4": by = Comparator.comparing(StandIn::title); break;
            case "5": by = Comparator.comparingDouble(r -> -Double.parseDouble(r.get("kp_rating"))); break;
            default: by = Comparator.comparing((Map<String, String> r) -> num(r, "days"))
                    .thenComparing(r -> r.get("time"), Comparator.reverseOrder());
        }
        releases.sort(by);
        return releases;
    }

    Map<String, String> find(String column, String value) {
        return catalogue.stream().filter(r -> r.get(column).equals(value)).findFirst().orElse(null);
    }

    static String title(Map<String, String> r) {
        return r.get("title") + (r.get("original").isEmpty() ? "" : " / " + r.get("original")) + " / " + r.get("year")
                + " / " + FORMATS[num(r, "format")];
    }

    static String size(Map<String, String> r) {
        int mb = num(r, "size_mb");
        return mb >= 1024 ? String.format(java.util.Locale.ROOT, "%.2f ГБ", mb / 1024.0) : mb + " МБ";
    }

    static String date(Map<String, String> r) {
        int days = num(r, "days");
        String day = days == 0 ? "сегодня" : days == 1 ? "вчера"
                : LocalDate.now().minusDays(days).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        return day + " в " + r.get("time");
    }

    static int num(Map<String, String> r, String column) {
        return Integer.parseInt(r.get(column));
    }

    static int intOf(String value) {
        return value == null || !value.matches("\\d+") ? 0 : Integer.parseInt(value);
    }

    static Map<String, String> parse(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
