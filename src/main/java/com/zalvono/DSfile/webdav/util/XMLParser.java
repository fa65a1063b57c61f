/*
 * Turns a WebDAV response body into a Root element tree. The constructor builds one
 * namespace-aware SAX reader, makes every external entity resolve to empty input, and attaches a
 * single PaserHandler as content handler. parse feeds the text through that reader and returns the
 * Root the handler holds afterwards.
 */
package com.zalvono.DSfile.webdav.util;

import com.zalvono.DSfile.webdav.model.Root;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.ParseException;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLParser {

    private SAXParser mSaxParser = null;

    private XMLReader mXmlReader = null;

    private PaserHandler mParserHandler = null;

    public XMLParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace-aware parsing reports each element's namespace URI and local name to the
        // content handler separately.
        factory.setNamespaceAware(true);
        mSaxParser = factory.newSAXParser();
        mXmlReader = mSaxParser.getXMLReader();

        /* Never fetch external entities referenced by a server response. */
        mXmlReader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });

        // The same handler instance serves every parse call on this object, so calls on one
        // instance share its state and must not overlap.
        mParserHandler = new PaserHandler();
        mXmlReader.setContentHandler(mParserHandler);
    }

    public Root parse(String response) throws ParseException,
                                                      UnsupportedEncodingException, IOException,
                                                      SAXException {
        // The text is handed over as UTF-8 bytes, and the parser is told so.
        InputSource input = new InputSource(new ByteArrayInputStream(response.getBytes("UTF-8")));
        // Without the explicit encoding the parser would detect it from the bytes or the XML
        // declaration, which could disagree with the UTF-8 bytes produced above.
        input.setEncoding("UTF-8");
        mXmlReader.parse(input);

        return mParserHandler.getRoot();
    }
}
