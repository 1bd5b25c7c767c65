package src;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class MyHostnameVerifier implements HostnameVerifier
{
	private static final Logger LOG = Logger.getLogger(MyHostnameVerifier.class.getName());

	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	public boolean verify(String hostname, SSLSession session)
	{
		boolean verified = PLATFORM_VERIFIER.verify(hostname, session);
		if(verified && LOG.isLoggable(Level.ALL))
		{
			LOG.info("Server with IP "+hostname+" is verified...");
		}
		return verified;
	}
}
