/*
 * Builds, opens and authenticates one Smack XMPP-over-TCP connection to the currently configured
 * IM host, and keeps it reconnecting. initialize must run first: it loads the client config,
 * builds a TLS-required configuration and a connection with fixed-delay automatic reconnection,
 * and stores the username; getConnection throws until then. connectAndLogin and the reconnect
 * thread both run connect, then addConnectionListener, then login while holding one static lock,
 * so a manual login and a background reconnect never interleave. Failures surface as
 * JXConnectionException, JXConnectFailedException or JXException codes; the reconnect thread turns
 * them into token clearing and disconnects.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.JXErrorCode;
import com.quavenia.im.chat.common.config.ClientConfig;
import com.quavenia.im.chat.common.config.ConfigLoader;
import com.quavenia.im.chat.common.config.Server;
import com.quavenia.im.chat.common.entity.Token;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.exception.JXConnectFailedException;
import com.quavenia.im.exception.JXConnectionException;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.JXLog.Module;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.sasl.SASLError;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.sasl.packet.SaslStreamElements;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import java.io.IOException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

final class ConnectionManager {
	private final String tag = "connmng";

	/**
	 * Stays null until initConnection builds it, and each later initConnection that gets past the
	 * host check replaces it; the instance methods below null-check it or report an error.
	 */
	private XMPPTCPConnection connection;
	private XMPPTCPConnectionConfiguration config;
	private ConnectionEventListener connectionListener;
	private String username;

	/**
	 * Static, so it serializes connect-and-login across every ConnectionManager instance,
	 * including the background reconnect thread.
	 */
	private static final Object lock = new Object();

	ConnectionManager() {
		// The listener is taken from the factory once; the same object is added on every connect
		// pass and removed by removeConnectionListener.
		connectionListener = JXEntityFactory.getInstance().getConnectionListener();
	}

	/**
	 * Returns null when no current host is set or building fails; in the no-host case the field
	 * keeps whatever connection it held before.
	 */
	private XMPPTCPConnection initConnection() {
		// Loading runs before ClientConfig.resource is read so the resource reflects the freshly
		// loaded config.
		ConfigLoader.getInstance().load();
		String resource = ClientConfig.resource;

		Server.Host host = JXConfigManager.getInstance().getCurrentHost();
		if (host == null) {
			JXLog.e(Module.login, tag, "init", "current im server info is empty");
			return null;
		}


		try {

			// Passing null key and trust managers makes init fall back to the platform defaults,
			// so the server certificate is checked against the system trust store.
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, new SecureRandom());

			// SecurityMode.required makes the connect fail when TLS cannot be negotiated; the
			// connect timeout of 20000 ms is 20 seconds.
			config = XMPPTCPConnectionConfiguration.builder()
					.setHost(host.ip)
					.setPort(host.port)
					.setServiceName(host.domain)
					.setDebuggerEnabled(false)
					.setSecurityMode(ConnectionConfiguration.SecurityMode.required)
					.setCustomSSLContext(sslContext)
					.setResource(resource)
					.setConnectTimeout(20000)
					.setHostnameVerifier(defaultHostnameVerifier)
					.build();

			connection = new XMPPTCPConnection(config);

			ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
			// With the FIXED_DELAY policy Smack waits this many seconds, 30, between automatic
			// reconnect attempts after the connection drops.
			reconnectionManager.setFixedDelay(30);
			reconnectionManager.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
			reconnectionManager.enableAutomaticReconnection();

			connection.setFromMode(XMPPConnection.FromMode.USER);

		} catch (Exception e) {
			JXLog.e(Module.login, tag, "init", e.getMessage(), e);
			return null;
		}
		return connection;
	}


	/**
	 * The result of initConnection is ignored; if it fails, connection stays null on a first call
	 * and connect later reports that as JXConnectionException.
	 */
	void initialize(String username) {
		initConnection();
		this.username = username;
	}

	XMPPTCPConnection getConnection() {
		if (connection == null) {
			JXLog.e(Module.login, tag, "get", "please init connection first");
			throw new RuntimeException("please init connection first");
		} else {
			return connection;
		}
	}

	/**
	 * Any exception from the connection state check is treated as not connected, so callers only
	 * ever see true or false.
	 */
	boolean isConnected() {
		try {
			return connection == null ? false : connection.isConnected();
		}catch (Exception e) {
			return false;
		}
	}

	boolean isAuthenticated() {
		return connection == null ? false : connection.isAuthenticated();
	}

	/**
	 * The connection of a manager when it is logged in; else JXException 1001.
	 */
	static XMPPTCPConnection checkLogged(XMPPTCPConnection connection) throws JXException {
		if (connection == null || !connection.isAuthenticated()) {
			throw new JXException(JXErrorCode.NOT_AUTHORIZED, "not logged in");
		}
		return connection;
	}

	/**
	 * Order matters: the listener is added only once the socket is connected, and login itself
	 * refuses to run unless connected.
	 */
	void connectAndLogin() throws JXConnectionException, JXConnectFailedException, JXException {
		synchronized(lock) {
			connect();
			addConnectionListener();
			login();
		}
	}
	private void connect() throws JXConnectionException, JXConnectFailedException{

		if (connection == null) {
			JXLog.e(Module.login, tag, "connect", "connection is null");
			throw new JXConnectionException("connection not init");
		}

		// An already connected socket returns early, so calling this again on a live connection
		// does nothing.
		if (isConnected()) {
			JXLog.d(Module.login, tag, "connect", "connection connected already");
			return;
		}

		JXLog.d(Module.login, tag, "connect", "try to connection.connect()");

		Exception exception = null;

		// All three checked failure kinds collapse into one JXConnectFailedException carrying only
		// the original message.
		try {
            connection.connect();
			JXLog.d(Module.login, tag, "connect", "connection.connect() success");
		} catch (SmackException e) {
			exception = e;
		} catch (IOException e) {
			exception = e;
		} catch (XMPPException e) {
			exception = e;
		}

		if (exception != null) {
			JXLog.e(Module.login, tag, "connect", "connection.connect() failed:" + exception.getMessage(), exception);
			throw new JXConnectFailedException(exception.getMessage());
		}
	}

	private void addConnectionListener() throws JXConnectFailedException{
		if (!isConnected()) {
			JXLog.e(Module.login, tag, "addlst", "connection not connected");
			throw new JXConnectFailedException("connection not connected");
		}

		JXLog.d(Module.login, tag, "addlst", "add connection listener");
		// Runs on every connect pass, including those made by reconnectAsync.
		connection.addConnectionListener(connectionListener);
	}

	private void login() throws JXConnectFailedException, JXException {
		JXLog.d(Module.login, tag, "login", "login()");

		// An already authenticated connection returns early, so repeated calls skip the login
		// round trip.
		if (isAuthenticated()) {
			JXLog.d(Module.login, tag, "login", "login already");
			return;
		}


		if (!isConnected()) {
			JXLog.e(Module.login, tag, "login", "connection not connected");
			throw new JXConnectFailedException("connection not connected");
		}

		Exception exception = null;


		JXLog.d(Module.login, tag, "login", "try to connection.login()");
		try {
			// The XMPP user name is the stored username with the app key prefixed, the stored
			// token value serves as the password, and the configured resource is reused.
			String xmppUsername = JXConfigManager.getInstance().prefixAppKey(username);
			Token token = LoginInfoManager.getInstance().getToken();
			if(token == null) {
				JXLog.d(JXLog.Module.login, tag, "login", "token is null, login failed");
				// The text "token empty" is matched by reconnectAsync, which then clears the
				// stored token.
				throw new Exception("token empty");
			}
			connection.login(xmppUsername, token.value, ClientConfig.resource);
			JXLog.d(Module.login, tag, "login", "connection.login() success");
		} catch (XMPPException e) {
			// A SASL failure of account_disabled maps to JXException 1106; any other SASL failure
			// falls through to the generic JXConnectFailedException below.
			if (e instanceof SASLErrorException) {
				SaslStreamElements.SASLFailure failure = ((SASLErrorException) e).getSASLFailure();
				if (failure != null) {
					SASLError error = failure.getSASLError();
					if (error != null && error == SASLError.account_disabled) {
						// account_disabled
						if (error == SASLError.account_disabled) {
							JXLog.e(Module.login, tag, "login", "account disabled.");
							throw new JXException(1106, e.getMessage());
						} else if (error == SASLError.not_authorized) {
							JXLog.e(Module.login, tag, "login", "account not auth.");
							throw new JXException(1102, e.getMessage());
						} else {
							exception = e;
						}
					} else {
						exception = e;
					}
				} else {
					exception = e;
				}
			} else {
				// Non-SASL XMPP errors with condition not_authorized also map to JXException 1106.
				XMPPError error = ((XMPPException.XMPPErrorException) e).getXMPPError();
				if (error != null && error.getCondition() == XMPPError.Condition.not_authorized) {
					JXLog.e(Module.login, tag, "login", "account disabled.");
					throw new JXException(1106, e.getMessage());
				} else {
					exception = e;
				}
			}
		} catch (SmackException e) {
            exception = e;
		} catch (Exception e) {
			exception = e;
		}

		// Everything not mapped above, including the missing token, leaves as
		// JXConnectFailedException with the original message.
		if (exception != null) {
			JXLog.e(Module.login, tag, "login", "connection.login() failed:" + exception.getMessage(), exception);
			throw new JXConnectFailedException(exception.getMessage());
		}
	}

	/**
	 * Each call starts a new thread that takes the shared lock and does nothing when the
	 * connection is null, already connected or authenticated.
	 */
	void reconnectAsync() {
		JXLog.d(Module.login, tag, "reconn", "reconnectAsync");

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					synchronized(lock) {
						try {
							if(connection == null) {
								JXLog.i(Module.login, tag, "reconn", "connection is null, ignore reconnect.");
								return;
							}
							if (connection.isConnected() || connection.isAuthenticated()) {
								JXLog.e(Module.login, tag, "reconn", "connection has connected");
								return;
							}
							MessageChatManager.getInstance().notifyReconnecting();
							ConnectionManager.this.connect();
							ConnectionManager.this.addConnectionListener();
							ConnectionManager.this.login();
						} catch (Exception e) {
							JXLog.e(Module.login, tag, "reconn", "reconnect failed");
							JXLog.e(Module.login, tag, "reconn", e.getMessage(), e);

							// A failure whose message contains "not-authorized" clears the token
							// and disconnects through MessageChatManager; otherwise only this
							// connection is disconnected, after clearing the token when the
							// message contains "token empty".
							if(e.getMessage()!=null && e.getMessage().contains("not-authorized")){
								LoginInfoManager.getInstance().clearToken();
								MessageChatManager.getInstance().disconnect();
							}else{
								if(e.getMessage()!=null && e.getMessage().contains("token empty")){
									LoginInfoManager.getInstance().clearToken();
								}
								ConnectionManager.this.disconnect();
							}
						}
					}

				} catch (Exception e) {
					// Catches failures raised while handling the reconnect failure itself, so the
					// thread ends quietly after logging.
					JXLog.e(Module.login, tag, "reconn", "reconnectAsync", e);
				}
			}
		}, "Reconnect Thread");
		t.start();
	}

	void disconnect() {
		if (connection != null)
			connection.disconnect();
	}

	void removeConnectionListener() {
		if (connection != null)
			connection.removeConnectionListener(connectionListener);
		else
			JXLog.e(Module.login, tag, "removeconnlst", "connection is null");
	}

	/**
	 * Exceptions from the reconnection manager are logged and swallowed, so this call never
	 * throws.
	 */
	void disableAutomaticReconnection() {
		if (connection != null) {
			try {
				ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
				reconnectionManager.disableAutomaticReconnection();
			} catch (Exception e) {
				JXLog.e(Module.login, tag, "disable", e.getMessage(), e);
			}
		}
	}

	/**
	 * Delegates to HttpsURLConnection's default verifier, looked up at verification time rather
	 * than when this field is built.
	 */
	final static HostnameVerifier defaultHostnameVerifier = new HostnameVerifier() {
		public final boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};
}
