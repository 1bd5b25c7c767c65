/*
 * Plain holder for one phone account's connection data: phone number, IP, port and auth value are
 * set at construction, while the UC name and password stay null until their setters fill them.
 */
package src;

public class XCIAccount
{
    String phone;
    String ip;
    String port;
    String auth; // password
    String ucName;
    String ucPass;

    public XCIAccount(final String phone, final String ip, final String port, final String auth)
    {
        this.phone = phone;
        this.ip = ip;
        this.port = port;
        this.auth = auth;
    }

    public String getPhone()
    {
        return phone;
    }

    public String getAuth()
    {
        return auth;
    }

    public String getIP()
    {
        return ip;
    }

    public void setAuth(final String password)
    {
        auth = password;
    }

    public void setUCName(final String name)
    {
        ucName = name;
    }

    public void setUCPass(final String pass)
    {
        ucPass = pass;
    }
}
