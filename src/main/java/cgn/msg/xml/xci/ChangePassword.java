package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ChangePassword {
    private String authEncoded;
    private String newPassword;
    private String device;

    public void setAuthEncoded(String authEncoded) {
        this.authEncoded = authEncoded;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public void setDevice(String device) {
        this.device = device;
    }
}
