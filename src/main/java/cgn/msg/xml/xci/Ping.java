package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Ping {
    private int pingTime;

    public int getPingTime() {
        return pingTime;
    }
}
