/*
 * Parses XML response text into a Root using SAX. The constructor builds one reader and attaches a
 * single PaserHandler to it as the content handler. Each parse call feeds the string to that
 * reader and returns what the handler reports.
 */
package com.zalvono.lib.webdav.util;

import com.zalvono.lib.webdav.model.Root;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.ParseException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLParser {

	private SAXParser mSaxParser;
	private XMLReader mXmlReader;
	/**
	 * This one handler is reused for every parse, and a SAX reader is not reentrant, so one
	 * XMLParser should not parse on two threads at once.
	 */
	private PaserHandler mPasaerHandler;

	public XMLParser () throws ParserConfigurationException, SAXException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		mSaxParser = null;
		mXmlReader = null;
		mPasaerHandler = null;

		mSaxParser = spf.newSAXParser();
		mXmlReader = mSaxParser.getXMLReader();
		// do not resolve external entities from server responses
		try {
			mXmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			mXmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException ex) {
			// feature not supported by this parser; keep its defaults
		}
		mPasaerHandler = new PaserHandler();
		mXmlReader.setContentHandler(mPasaerHandler);
	}


	/**
	 * Throws SAXException when the text is not well-formed XML; the Root is read from the handler
	 * only after the whole document has been parsed.
	 */
	public Root parse (String a_ret) throws ParseException, UnsupportedEncodingException, IOException, SAXException {
		// The string becomes UTF-8 bytes, and the parser is told so.
		InputSource xml_input = new InputSource(new ByteArrayInputStream(a_ret.getBytes("UTF-8")));
		xml_input.setEncoding("UTF-8");
		mXmlReader.parse(xml_input);
		return mPasaerHandler.getRoot();
	}

}
