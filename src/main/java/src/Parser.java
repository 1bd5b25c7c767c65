package src;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import syrenex.LogFrame;

public class Parser {
    private static JAXBContext jc = null;

    /**
     * Creates the context lazily on first use. If creation fails, the failure is logged and null
     * is returned.
     */
    public static JAXBContext getJAXBContext() {
        if (jc == null) {
            createJAXBContext();
        }
        return jc;
    }

    /**
     * Diese Methode erzeugt einen JAXBContext, mit dessen Hilfe spaeter
     * Unmarshall- bzw. Marshall-Objekte erzeugt werden.
     */
    private static synchronized void createJAXBContext() {
        try {
            // The context covers the classes of this package, so only those types can be
            // marshalled or unmarshalled.
            jc = JAXBContext.newInstance("cgn.msg.xml.xci");
        } catch (JAXBException e) {
            LogFrame.getInstance().writeLog("createJAXBContext(): EXCEPTION by creating JAXBContext: " + e);
        }
    }

    /**
     * Diese Methode wandelt ein XCI-Objekt in eine XML-Repraesentation um und
     * gibt diese als String zurueck.
     *
     * @param o Objekt, das umgewandelt werden soll
     * @return XML-Text oder null falls std. Exception auftritt. Diese wird dann geloggt.
     */
    public static String marshallObject(Object o) {

        // Stays null when marshalling throws, which is the only failure signal callers get.
        String xml = null;

        try {
            if (jc == null) {
                createJAXBContext();
            }

            Marshaller marshaller = jc.createMarshaller();
            StringWriter strWriter = new StringWriter();
            marshaller.marshal(o, strWriter);
            xml = strWriter.toString();

        } catch (JAXBException e) {
            LogFrame.getInstance().writeLog("marshallObject(): EXCEPTION by marshalling: " + o.toString() + e);
        }
        return xml;
    }

    /**
     * Diese Methode wandelt eine XML-Repraesentation in ein XCI-Objekt um und
     * gibt diese zurück.
     *
     * @param xml zu parsender Text
     * @return resultierendes XCI-Objekt
     */
    public static Object unmarshallXml(String xml) {

        // Null and empty input return null without parsing, the same result as a failed parse.
        if (xml == null || xml.equals("")) {
            return null;
        }

        Object o = null;

        try {
            if (jc == null) {
                createJAXBContext();
            }
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            // A fresh reader is made per call, so the entity settings below apply to every
            // received message.
            XMLReader reader = XMLReaderFactory.createXMLReader();
            // no external entities from received messages
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            InputSource is = new InputSource(new StringReader(xml));
            SAXSource source = new SAXSource(reader, is);
            // The result is the root object of the XML, and callers tell message types apart with
            // instanceof.
            o = unmarshaller.unmarshal(source);

        } catch (JAXBException e) {
            LogFrame.getInstance().writeLog("unmarshallXml(): EXCEPTION by unmarshalling: " + xml + e);
        } catch (SAXException e) {
            LogFrame.getInstance().writeLog("unmarshallXml(): EXCEPTION by unmarshalling: " + xml + e);
        }
        return o;
    }


}
