package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UCLoginRequest {
    private String device;
    private String authEncoded;
    private String ucName;
    private String ucPassword;

    public void setDevice(String device) {
        this.device = device;
    }

    public void setAuthEncoded(String authEncoded) {
        this.authEncoded = authEncoded;
    }

    public void setUcName(String ucName) {
        this.ucName = ucName;
    }

    public void setUcPassword(String ucPassword) {
        this.ucPassword = ucPassword;
    }
}
