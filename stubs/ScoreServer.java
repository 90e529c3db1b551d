import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the game's score server, which took the stats upload (Action.submitStats). A plain
 * program on JDK classes only, kept out of the game build: start it with
 * java stubs/ScoreServer.java [port]. It listens on this machine at port 8081 (Stats.server's
 * default) or the given one (0: any free port), prints the address it listens at, takes each
 * POST /portal/gameupdata form (k, data, gc), prints one line with what it received and answers 200.
 */
public class ScoreServer {
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 8081), 0);
		server.createContext("/portal/gameupdata", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream form = new ByteArrayOutputStream();
				for (int b = in.read(); b >= 0; b = in.read()) {
					form.write(b);
				}
				System.out.println("Score upload: " + form.toString("UTF-8"));
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		System.out.println("Score server at http://localhost:" + server.getAddress().getPort());
	}
}
