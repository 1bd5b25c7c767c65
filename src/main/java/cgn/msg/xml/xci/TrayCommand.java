package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TrayCommand {
    private String cmd;

    public String getCmd() {
        return cmd;
    }
}
