/*
 * Client side of an XML-over-HTTPS exchange: each request object is marshalled by Parser, posted
 * to /ccs/TrayServlet, and the reply is unmarshalled back into an object. One lazily created
 * instance holds the server address and port, which register stores and which every sendHttps call
 * uses, so register must run first; before that the host is null and the port is 0. Registration
 * sends either auth or a SHA-1 of auth wrapped in fixed text, depending on the Authentication
 * value read from the registry under XCITrayReg, while UC login and logout send that stored value
 * unchanged. Success means a StatusResponse whose ack is OK.
 */
package src;

import cgn.msg.xml.xci.Register;
import cgn.msg.xml.xci.ResponseType;
import cgn.msg.xml.xci.StatusResponse;
import cgn.msg.xml.xci.UCLoginRequest;
import cgn.msg.xml.xci.UCLogoutRequest;
import cgn.msg.xml.xci.UCOriginatorType;

import java.io.IOException;
import java.net.ConnectException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import syrenex.LogFrame;
import syrenex.MainFrame;

public class XCIClient
{
    // singleton instance
    private static XCIClient instance;
    /*
     * STATE VARIABLES
     */

    private String serverIP;
    /**
     * Like serverIP, set only by register and read by every sendHttps call.
     */
    private int remotePort;

    public static final String XCITrayReg = "HKEY_CURRENT_USER\\Software\\Siemens\\XCITray\\";

    /**
     * gets the instance of the class
     *
     * @return the instance of the class
     */
    public static XCIClient getInstance()
    {
        if (instance == null)
        {
            instance = new XCIClient();
        }
        return instance;
    }

    private XCIClient()
    {
    }

    public boolean register(final String phone, final String ownIP, final String ownPort, final String auth, final String remotePort, final String serverIP) throws IOException, ConnectException
    {
        boolean succeed = false;
        this.serverIP = serverIP;
        // Port strings must be decimal integers; otherwise NumberFormatException propagates before
        // any request is sent.
        this.remotePort = Integer.parseInt(remotePort);
        final Register register = new Register();
        register.setPhone(phone);
        register.setIP(ownIP);
        register.setPort(Integer.parseInt(ownPort));

        // Create sha1 of password, prefixed with XCI and suffixed with Tray
        String authEncoded = null;
        try
        {
            // The hash input is "XCI" + auth + "Tray", e.g. auth "pw" hashes "XCIpwTray"; a
            // hashing failure returns false without contacting the server.
            authEncoded = Util.SHA1("XCI" + auth + "Tray");
        } catch (final Exception e)
        {
            LogFrame.getInstance().writeLog("register(): encoding password failed! " + e.getMessage());
            return false;
        }
        final String password = Util.queryRegistry(XCITrayReg, "Authentication", "REG_SZ");
        if (password == null || !password.equals(auth))
        {
            // auth differs from the stored value: send its hash
            register.setAuthEncoded(authEncoded);
        } else
        {
            // A stored value equal to auth is sent as is, without hashing.
            register.setAuthEncoded(auth);
        }

        final Object registerResponse = getInstance().sendHttps(register);

        // Any reply other than a StatusResponse with an OK ack, including null from a non-200
        // status, gives false; IO errors propagate to the caller.
        if (registerResponse instanceof StatusResponse)
        {
            if (((StatusResponse) registerResponse).getAck().equals(ResponseType.OK))
            {
                succeed = true;
            }
        }
        return succeed;
    }

    public Object sendHttps(final Object o) throws IOException, ConnectException
    {
        Object rv = null;
        // The request is marshalled first, so a marshalling error stops the call before any
        // connection is made.
        final String xml = Parser.marshallObject(o);
        HttpHost host = null;
        HttpClient client = null;
        HttpEntity entity = null;

        host = new HttpHost(serverIP, remotePort, "https");

        final HttpPost method = new HttpPost("/ccs/TrayServlet");
        method.addHeader("Content-type", "text/xml; charset=utf-8");

        // Create request to be able to configure the timeout
        final int DEFAULT_TIMEOUT = 10 * 1000;
        // The 10 s limits cover connecting, obtaining a pooled connection and waiting between data
        // packets; a new client is built for every call.
        final RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(DEFAULT_TIMEOUT).setConnectionRequestTimeout(DEFAULT_TIMEOUT).setSocketTimeout(DEFAULT_TIMEOUT).build();
        // SSL Security by using a custom SSLSocketFactory
        client = HttpClients.custom().setDefaultRequestConfig(requestConfig).setSSLSocketFactory(new HttpSecureConnectionSocketFactory()).build();

        final byte[] bytes = xml.getBytes();
        entity = new ByteArrayEntity(bytes);
        method.setEntity(entity);

        // the request carries credentials, so only its type is logged
        LogFrame.getInstance().writeLog("Sending to: " + serverIP + ":" + remotePort + " " + o.getClass().getSimpleName());
        // Execute the method.
        final HttpResponse httpResponse = client.execute(host, method);

        // The body is read before the status is checked, so it is consumed in every case.
        final String res = EntityUtils.toString(httpResponse.getEntity());
        final int statusCode = httpResponse.getStatusLine().getStatusCode();
        // Only status 200 produces an object; any other status returns null and the body is not
        // logged.
        if (statusCode == 200)
        {
            // Newlines are stripped so the reply is logged as one line.
            LogFrame.getInstance().writeLog("Received from: " + serverIP + ":" + remotePort + " " + res.replaceAll("(\\r|\\n)", ""));
            rv = Parser.unmarshallXml(res);
        }

        method.releaseConnection();

        return rv;
    }

    public MainFrame.UCConnectionStatusType ucLogin(final String phone, final String ucName, final String ucPassword)
    {
        // A missing name or password returns UC_DISCONNECTED without contacting the server.
        if (ucName == null || ucPassword == null)
        {
            return MainFrame.UCConnectionStatusType.UC_DISCONNECTED;
        }

        final String password = Util.queryRegistry(XCITrayReg, "Authentication", "REG_SZ");

        final UCLoginRequest ucLogin = new UCLoginRequest();
        ucLogin.setDevice(phone);
        // The registry's Authentication value is sent unchanged as the encoded auth, and null is
        // sent when it is absent.
        ucLogin.setAuthEncoded(password);
        ucLogin.setUcName(ucName);
        ucLogin.setUcPassword(ucPassword);

        try
        {
            final Object response = sendHttps(ucLogin);
            // An OK ack yields UC_LOGIN_IN_PROGRESS; any other reply, a null reply or an
            // IOException yields UC_DISCONNECTED.
            if (response instanceof StatusResponse && ((StatusResponse) response).getAck() == ResponseType.OK)
            {
                return MainFrame.UCConnectionStatusType.UC_LOGIN_IN_PROGRESS;
            }
        } catch (final IOException e)
        {
            LogFrame.getInstance().writeLog("EXCEPTION in XCIClient.ucLogin(): " + e.toString());
        }
        return MainFrame.UCConnectionStatusType.UC_DISCONNECTED;
    }

    public boolean ucLogout(final String phoneNumber)
    {
        if (phoneNumber == null)
        {
            LogFrame.getInstance().writeLog("ucLogout(): mandatory phoneNumber is missing!");
            return false;
        }

        // The stored registry value serves as auth, and without it no request is sent.
        final String authEncoded = Util.queryRegistry(XCITrayReg, "Authentication", "REG_SZ");
        if (authEncoded == null)
        {
            LogFrame.getInstance().writeLog("ucLogout(): mandatory password is missing!");
            return false;
        }

        final UCLogoutRequest ucLogout = new UCLogoutRequest();
        ucLogout.setDevice(phoneNumber);
        ucLogout.setAuthEncoded(authEncoded);
        ucLogout.setOriginator(UCOriginatorType.TRAY);

        Object res = null;
        try
        {
            res = sendHttps(ucLogout);
        } catch (final IOException e)
        {
            LogFrame.getInstance().writeLog("EXCEPTION! ucLogout(): " + e.getMessage());
        }
        // Acks are compared by their names; a failed send leaves res null, which fails the
        // instanceof test and gives false.
        if (res instanceof StatusResponse && ((StatusResponse) res).getAck().toString().equals(ResponseType.OK.toString()))
        {
            return true;
        } else
        {
            return false;
        }
    }
}
