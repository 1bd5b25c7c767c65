package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Register {
    private String phone;
    private String ip;
    private int port;
    private String authEncoded;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setAuthEncoded(String authEncoded) {
        this.authEncoded = authEncoded;
    }
}
