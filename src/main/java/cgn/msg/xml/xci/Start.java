package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Start {
    private String authEncoded;
    private String cmd;
    private String phone;

    public void setAuthEncoded(String authEncoded) {
        this.authEncoded = authEncoded;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
