/*
 * Stand-in for the licence server licensing.example (port 80): answers
 * POST /licence/public/activate, always refusing with Status=FAILED and
 * ErrorCode=5 ("Activation refused by the licence server"); it never issues a
 * signature. Usage: java edbot.stubs.LicenceServerStandIn <port> [<address>]
 * (address 127.0.0.2 by default, the one stubs/hosts gives licensing.example).
 */
package edbot.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceServerStandIn {

	private final HttpServer server;

	/** Listens on 127.0.0.2; port 0 takes a free port. */
	public LicenceServerStandIn(int port) throws IOException {
		this("127.0.0.2", port);
	}

	public LicenceServerStandIn(String address, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
		server.createContext("/licence/public/activate", LicenceServerStandIn::refuse);
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		byte[] body = "Status=FAILED\nErrorCode=5\n".getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		LicenceServerStandIn standIn = new LicenceServerStandIn(args.length > 1 ? args[1] : "127.0.0.2", Integer.parseInt(args[0]));
		standIn.start();
		System.out.println("Licence server stand-in on " + standIn.server.getAddress());
	}
}
