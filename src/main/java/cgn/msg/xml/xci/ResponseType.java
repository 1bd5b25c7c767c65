package cgn.msg.xml.xci;

public enum ResponseType {
    OK, NOK, PONG
}
