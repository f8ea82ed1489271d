/*
 * Stand-in for the update server update-server.example (port 80): answers
 * POST /app/public/check with the content of a file, as it is, read anew for
 * every request, e.g. "SUCCESS 1.2.3\n\nRelease notes..." or "ERROR Refused".
 * A missing file is answered with HTTP 503.
 * Usage: java edbot.stubs.UpdateServerStandIn <port> <file> [<address>]
 * (address 127.0.0.3 by default, the one stubs/hosts gives update-server.example).
 */
package edbot.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class UpdateServerStandIn {

	private final HttpServer server;
	private final Path file;

	/** Listens on 127.0.0.3; port 0 takes a free port. */
	public UpdateServerStandIn(int port, Path file) throws IOException {
		this("127.0.0.3", port, file);
	}

	public UpdateServerStandIn(String address, int port, Path file) throws IOException {
		this.file = file;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
		server.createContext("/app/public/check", this::answer);
	}

	private void answer(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		byte[] body;
		int status = 200;
		try {
			body = Files.readAllBytes(file);
		} catch (IOException e) {
			body = ("Cannot read " + file).getBytes(StandardCharsets.UTF_8);
			status = 503;
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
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
		UpdateServerStandIn standIn = new UpdateServerStandIn(args.length > 2 ? args[2] : "127.0.0.3", Integer.parseInt(args[0]), Path.of(args[1]));
		standIn.start();
		System.out.println("Update server stand-in on " + standIn.server.getAddress() + ", answering from " + args[1]);
	}
}
