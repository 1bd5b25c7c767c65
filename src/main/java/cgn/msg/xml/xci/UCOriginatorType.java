package cgn.msg.xml.xci;

public enum UCOriginatorType {
    TRAY
}
