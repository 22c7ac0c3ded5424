/*
 * Stand-in for the faculty's schedule page, which these machines can't reach. It serves, on this
 * machine only, a page whose <li> items link with absolute addresses to the .xls files of a
 * folder, and those files; any other path answers 404. Point the app at it through
 * ScheduleContract.SCHEDULE_PAGE_URL. Run alone:
 *   java -cp target/classes stubs.SchedulePageServer [port] [folder]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

public class SchedulePageServer {

    public static final String DEFAULT_FOLDER = "stubs/horario";

    /**
     * Starts the server on the loopback address; port 0 takes a free one. The page is at
     * pageUrl(server).
     */
    public static HttpServer start(int port, final File folder) throws IOException {
        final HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body;
                String type;
                if (path.equals("/")) {
                    body = page(server, folder).getBytes("UTF-8");
                    type = "text/html; charset=utf-8";
                } else {
                    File file = new File(folder, path.substring(1));
                    if (!path.endsWith(".xls") || path.indexOf('/', 1) != -1 || !file.isFile()) {
                        exchange.sendResponseHeaders(404, -1);
                        exchange.close();
                        return;
                    }
                    body = Files.readAllBytes(file.toPath());
                    type = "application/vnd.ms-excel";
                }
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static String pageUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /* One item a file, in name order: "Horario de clases (<name>)" */
    private static String page(HttpServer server, File folder) {
        String[] names = folder.list();
        Arrays.sort(names);
        StringBuilder html = new StringBuilder("<html><body><h1>Horario de clases</h1><ul>");
        for (String name : names) {
            if (name.endsWith(".xls")) {
                html.append("<li>Horario de clases (").append(name).append(") <a href=\"")
                        .append(pageUrl(server)).append(name).append("\">Descargar</a></li>");
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : DEFAULT_FOLDER);
        HttpServer server = start(port, folder);
        System.out.println("Schedule page at " + pageUrl(server));
    }
}
