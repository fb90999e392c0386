// Stand-in for the licence server that UpgradeCode asks (Constants.LICENSE_REQUEST): it listens
// on loopback only and refuses every request with 403 "REFUSED". UpgradeCode reaches it through
// the system property "licence.server.url" (default http://127.0.0.1:8081, the port main uses).
package com.cymeren.android.licenceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenceServer {

	/**
	 * Starts the server on the given loopback port (0 picks a free one); getAddress().getPort()
	 * tells which.
	 */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = "REFUSED".getBytes("UTF-8");
				exchange.sendResponseHeaders(403, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(8081);
	}
}
