package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GetTrayMessageRequest {
    private String authEncoded;
    private String id;

    public void setAuthEncoded(String authEncoded) {
        this.authEncoded = authEncoded;
    }

    public void setId(String id) {
        this.id = id;
    }
}
