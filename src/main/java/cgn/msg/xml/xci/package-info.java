/**
 * XCI messages exchanged with the XCI server, one line of XML each.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
