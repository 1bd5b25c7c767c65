package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UCGetLoginStatusRequest {
    private String authEncoded;
    private String device;
    private UCOriginatorType originator;

    public void setAuthEncoded(String authEncoded) {
        this.authEncoded = authEncoded;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setOriginator(UCOriginatorType originator) {
        this.originator = originator;
    }
}
