/*
 * Serves a fixed body over HTTPS on a loopback port with a chosen keystore, then checks that
 * StringDownload fails until UrlUtil sets up trust. configureHttpsTrustStore is enough for the
 * server whose certificate the bundled truststore holds. The self-signed server needs
 * trustAllHttpsServerCertificate. These UrlUtil calls change the JVM-wide HttpsURLConnection
 * defaults, so the defaults are captured when the test instance is built and put back after each
 * test, and the server is stopped.
 */
package ca.ralvivio.launcher3.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import ca.ralvivio.launcher.util.SyncProgressMonitor;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * HTTPS servers on a free loopback port: localhost.jks holds the key whose certificate the bundled
 * truststore holds; untrusted.jks a self-signed one that no truststore holds.
 */
class UrlUtilTest {

	/**
	 * Captured at construction, before any test changes them; JUnit builds a new instance for each
	 * test method by default.
	 */
	private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	private final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	private HttpsServer server;

	@AfterEach
	void restoreHttpsDefaults() {
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
		HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier);
		// Clears the SNI system property, so a value set during one test does not reach the tests
		// after it.
		System.clearProperty("jsse.enableSNIExtension");
		// server is set by serve(), which both tests call; stop(0) closes it without waiting for
		// exchanges to finish.
		server.stop(0);
	}

	private String serve(String keyStore) throws Exception {
		KeyStore keys = KeyStore.getInstance("JKS");
		// The keystore is read from the class path beside this test; the same password opens the
		// store and its key.
		try (InputStream in = getClass().getResourceAsStream(keyStore)) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are given, so the server presents its certificate; the nulls leave the
		// default trust managers and random source.
		context.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which is read back into the returned URL;
		// backlog 0 takes the system default.
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange -> {
			byte[] body = "1.0\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "https://127.0.0.1:" + server.getAddress().getPort() + "/versions.txt";
	}

	private static STATUS download(String url) throws Exception {
		StringDownload download = new StringDownload(new URL(url), "versions.txt");
		download.setMonitor(new SyncProgressMonitor());
		download.run();
		return download.getStatus();
	}

	@Test
	void theBundledTruststoreTrustsTheServerWhoseCertificateItHolds() throws Exception {
		String url = serve("localhost.jks");
		// Under the JVM's default trust the server is not accepted, so the download does not
		// complete.
		assertNotEquals(STATUS.COMPLETE, download(url));

		UrlUtil.configureHttpsTrustStore();

		assertEquals(STATUS.COMPLETE, download(url));
	}

	@Test
	void trustAllTrustsASelfSignedServerOfNoTruststore() throws Exception {
		String url = serve("untrusted.jks");
		UrlUtil.configureHttpsTrustStore();
		assertNotEquals(STATUS.COMPLETE, download(url));

		UrlUtil.trustAllHttpsServerCertificate();

		assertEquals(STATUS.COMPLETE, download(url));
	}
}
