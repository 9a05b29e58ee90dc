/*
 * Stand-in for the vendor's update server (update.example and updates.vendor.example): a small
 * HTTPS file server on 127.0.0.1:443 that serves the files of one folder with their real length.
 * Its certificate is stubs/updateserver.p12; stubs/hosts maps both host names to this machine.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
	private final HttpsServer server;

	/**
	 * Serves folder/<path> for https://<either host>/<path>, 404 for anything else.
	 */
	public UpdateServer(File folder, File keyStore, String password) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream input = new FileInputStream(keyStore)) {
			keys.load(input, password.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> serve(folder, exchange));
		server.start();
	}

	private static void serve(File folder, HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(body);
		}
	}

	public void stop() {
		server.stop(0);
	}

	/** Usage: UpdateServer <folder> [keystore] [password]; serves until stopped. */
	public static void main(String[] args) throws Exception {
		File keyStore = new File(args.length > 1 ? args[1] : "stubs/updateserver.p12");
		new UpdateServer(new File(args[0]).getCanonicalFile(), keyStore, args.length > 2 ? args[2] : "changeit");
		System.out.println("Update server on https://127.0.0.1:443 serving " + args[0]);
	}
}
