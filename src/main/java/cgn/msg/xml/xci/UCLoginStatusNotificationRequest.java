package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UCLoginStatusNotificationRequest {
    private UCNotificationType status;
    private String errorMessage;

    public UCNotificationType getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
