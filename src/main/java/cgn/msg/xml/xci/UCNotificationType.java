package cgn.msg.xml.xci;

public enum UCNotificationType {
    LOGIN_OK, LOGIN_FAILED, LOGOUT_OK
}
