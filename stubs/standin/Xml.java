// Part of the stand-in for the vendor's IM cloud, used by tests (never shipped with the SDK).
package standin;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Parses one top-level stream element with the JDK's DOM parser and writes elements back out. */
final class Xml {
    static final String CLIENT_NS = "jabber:client";
    private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();

    static {
        FACTORY.setNamespaceAware(true);
    }

    private Xml() {
    }

    /** Parses the element as if inside the client stream, so unprefixed stanzas are in jabber:client. */
    static Element parse(String element) throws Exception {
        String doc = "<stream:stream xmlns='" + CLIENT_NS + "' xmlns:stream='http://etherx.jabber.org/streams'>"
                + element + "</stream:stream>";
        return firstChild(FACTORY.newDocumentBuilder().parse(new InputSource(new StringReader(doc))).getDocumentElement());
    }

    /** The first child element, or null. */
    static Element firstChild(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The element as XML, with the namespace declarations it carries itself (jabber:client stays implied). */
    static String toXml(Element e) {
        StringBuilder sb = new StringBuilder();
        write(e, sb);
        return sb.toString();
    }

    private static void write(Element e, StringBuilder sb) {
        sb.append('<').append(e.getNodeName());
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Node a = e.getAttributes().item(i);
            sb.append(' ').append(a.getNodeName()).append("='").append(esc(a.getNodeValue())).append('\'');
        }
        if (e.getFirstChild() == null) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                write((Element) n, sb);
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(esc(n.getNodeValue()));
            }
        }
        sb.append("</").append(e.getNodeName()).append('>');
    }

    /** " name='value'", or "" when the value is empty. */
    static String attr(String name, String value) {
        return value.isEmpty() ? "" : " " + name + "='" + esc(value) + "'";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
