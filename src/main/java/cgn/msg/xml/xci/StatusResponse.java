package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class StatusResponse {
    private ResponseType ack;

    public void setAck(ResponseType ack) {
        this.ack = ack;
    }

    public ResponseType getAck() {
        return ack;
    }
}
