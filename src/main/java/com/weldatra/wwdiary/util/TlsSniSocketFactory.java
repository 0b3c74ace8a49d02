/*
 * Acts as an Apache HTTP layered socket factory. The four-argument createSocket opens a new TLS
 * connection through Android's certificate-checking socket factory and enables every protocol the
 * socket supports. It then sets the SNI host name by reflection, completes the handshake and
 * checks the host name strictly before returning the socket.
 */
package com.weldatra.wwdiary.util;

import android.net.SSLCertificateSocketFactory;

import com.weldatra.wwdiary.ItemEntryActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.params.HttpParams;

/**
 * A TLSSocketFactory that uses reflection to enable SNI support.
 */
public class TlsSniSocketFactory implements LayeredSocketFactory {
	private static String CLAZZ = ItemEntryActivity.class.getName();
	private static Logger LOG = Logger.getLogger(CLAZZ);
	private static final String TAG = "davdroid.SNISocketFactory";

	static final HostnameVerifier hostnameVerifier = new StrictHostnameVerifier();


	@Override
	public boolean isSecure(Socket socket) throws IllegalArgumentException {
		// A socket counts as secure only if it is an SSLSocket that is connected.
		return socket instanceof SSLSocket && ((SSLSocket) socket).isConnected();
	}

	@Override
	public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
		return null;
	}

	@Override
	public Socket createSocket() throws IOException {
		return null;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		if (autoClose) socket.close();
		
		// Android native certificate verification
		SSLSocket ssl = (SSLSocket) SSLCertificateSocketFactory.getDefault(0) // 0 indicates no timeout
				.createSocket(InetAddress.getByName(host), port);
		// Every supported protocol is enabled, not just the default set.
		ssl.setEnabledProtocols(ssl.getSupportedProtocols());
		

		// Use reflection to get access to the hidden setHostname method
		try {
			// setHostname is not in the public SSLSocket API, so it is looked up on the runtime
			// class; if it is absent the error is logged and the connection goes on without SNI.
			ssl.getClass().getMethod("setHostname", String.class).invoke(ssl, host);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "SNI not useable", e);
		}

		// getSession runs the handshake if it has not happened yet, so the host name check below
		// sees the negotiated session.
		final SSLSession session = ssl.getSession();
		// Under the strict verifier a wildcard covers only one label, so *.example.com matches
		// a.example.com but not a.b.example.com.
		if (!hostnameVerifier.verify(host, session))
			throw new SSLPeerUnverifiedException("Cannot verify hostname: " + host);
		
		LOG.info("Established " + session.getProtocol() + " connection with " + session.getPeerHost() + " using " + session.getCipherSuite());

		return ssl;
	}

}
