package pak.PMPiaggio;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Parses an XML reply into a DOM and reads the text of child elements.
 */
public class XMLParser {

    /**
     * A reply that is not well-formed XML is reported as an IOException carrying the parser's
     * message.
     */
    public Document getDomElement(String xml) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException e) {
            throw new IOException(e.getMessage());
        } catch (SAXException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Text of the first element named tag under e, or "" when there is none.
     */
    public String getValue(Element e, String tag) {
        NodeList n = e.getElementsByTagName(tag);
        if (n.getLength() == 0)
            return "";
        Node node = n.item(0);
        String text = node.getTextContent();
        return text == null ? "" : text.trim();
    }
}
