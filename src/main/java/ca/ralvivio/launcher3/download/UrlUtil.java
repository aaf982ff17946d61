/*
 * Sets JVM-wide defaults for HttpsURLConnection in one of two ways. configureHttpsTrustStore
 * builds a socket factory from a JKS trust store bundled on the classpath.
 * trustAllHttpsServerCertificate installs a factory whose trust manager accepts any server chain,
 * together with a hostname verifier that accepts any host. Both methods change static state shared
 * by the whole process, so each HttpsURLConnection opened afterwards uses whatever defaults the
 * most recent call set. Exceptions are caught and logged as warnings rather than thrown.
 */
package ca.ralvivio.launcher3.download;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class UrlUtil {
	private static final Logger logger = Logger.getLogger(UrlUtil.class.getName());
	
	/**
	 * Returning true for every hostname and session means no host check is made after the
	 * handshake.
	 */
	private static class IgnoreHostNameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession sslSession) {
			return true;
		}		
	}
	/**
	 * Both check methods have empty bodies and throw nothing, so every client and server chain
	 * passes, whatever the auth type.
	 */
	private static class AllowAllTrustManager implements X509TrustManager, TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
		
	}
	/**
	 * Recorded once, by the first trustAllHttpsServerCertificate call, before it replaces the
	 * defaults.
	 */
	private static HostnameVerifier initialDefaultHostnameVerifier;
	private static SSLSocketFactory initialDefaultSSLSocketFactory;

	public static void configureHttpsTrustStore() {
		// This system property is set before any SSL context is built here, and it asks JSSE not
		// to send the server name indication extension.
		System.setProperty("jsse.enableSNIExtension", "false");

		try {
			// If the resource is absent this stream is null, and KeyStore.load(null, ...) then
			// creates an empty store, so the resulting trust managers accept no server chain.
			InputStream fis = UrlUtil.class.getClassLoader().getResourceAsStream("ca/ralvivio/launcher3/download/certificates/truststore.jks");
			KeyStore trustStore = KeyStore.getInstance("JKS", "SUN");
			trustStore.load(fis, "TRUSTSTORE_PASSWORD".toCharArray());
			if (fis != null) fis.close();

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);

			SSLContext context = SSLContext.getInstance("SSL");
			context.init(null, tmf.getTrustManagers(), new SecureRandom());
			SSLSocketFactory factory = context.getSocketFactory();

			// Only the socket factory is replaced; any hostname verifier installed earlier,
			// including the accept-all one, stays in effect.
			HttpsURLConnection.setDefaultSSLSocketFactory(factory);

		} catch (Exception ex) {
			logger.log(Level.WARNING, "Failed to trustAllHttpsServerCertificate", ex);
		}
	}
	public static void trustAllHttpsServerCertificate() {
		// Create a trust manager that does not validate certificate chains
		// Install the all-trusting trust manager
		try {
			// The null checks keep a later call from overwriting the saved originals with the
			// accept-all factory installed by an earlier call.
			if (initialDefaultSSLSocketFactory == null) {
				initialDefaultSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
			}
			if (initialDefaultHostnameVerifier == null) {
				initialDefaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			}
			SSLContext context = SSLContext.getInstance("SSL");
			// A null SecureRandom lets the provider pick its default source of randomness.
			context.init( null, new TrustManager[] { new AllowAllTrustManager()}, null);

			SSLSocketFactory factory = context.getSocketFactory();

			HttpsURLConnection.setDefaultSSLSocketFactory(factory);
			HttpsURLConnection.setDefaultHostnameVerifier(new IgnoreHostNameVerifier());
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Failed to trustAllHttpsServerCertificate", ex);
		}
	}
}
