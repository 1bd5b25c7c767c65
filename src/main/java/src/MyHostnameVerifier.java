/*
 * Wraps the Apache HttpClient default hostname verifier and returns its verdict unchanged. The
 * success message is logged only when the logger's level is set to ALL, because Level.ALL is the
 * lowest level.
 */
package src;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

class MyHostnameVerifier implements HostnameVerifier
{
	private static final Logger LOG = Logger.getLogger(MyHostnameVerifier.class.getName());

	private static final HostnameVerifier DEFAULT_VERIFIER = SSLConnectionSocketFactory.getDefaultHostnameVerifier();

	public boolean verify(String hostname, SSLSession session)
	{
		boolean verified = DEFAULT_VERIFIER.verify(hostname, session);
		if(verified && LOG.isLoggable(Level.ALL))
		{
			LOG.info("Server with IP "+hostname+" is verified...");
		}
		return verified;
	}
}
