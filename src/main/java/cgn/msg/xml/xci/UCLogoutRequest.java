package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UCLogoutRequest {
    private String device;
    private String authEncoded;
    private UCOriginatorType originator;

    public void setDevice(String device) {
        this.device = device;
    }

    public void setAuthEncoded(String authEncoded) {
        this.authEncoded = authEncoded;
    }

    public void setOriginator(UCOriginatorType originator) {
        this.originator = originator;
    }
}
