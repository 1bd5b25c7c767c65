package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TrayMessageRequest {
    private String id;

    public String getId() {
        return id;
    }
}
