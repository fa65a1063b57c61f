package com.zalvono.DSfile.webdav.util;

import com.zalvono.DSfile.webdav.model.BaseElement;
import com.zalvono.DSfile.webdav.model.BaseElementException;
import com.zalvono.DSfile.webdav.model.Root;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the model tree while walking the SAX events.
 */
class PaserHandler extends DefaultHandler {

    private Root mRootElement = null;

    private BaseElement mCurrentElement = null;

    /**
     * Depth of nested unknown elements. While it is above zero, their text and end tags are
     * ignored.
     */
    private int mSkipChild = 0;

    @Override
    public void startDocument() throws SAXException {
        // A fresh tree per document, so each parse returns a new Root.
        mRootElement = new Root();
        mCurrentElement = mRootElement;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
                    throws SAXException {
        if (mCurrentElement.isChildName(localName)) {
            BaseElement e;
            try {
                e = mCurrentElement.enterChild(localName);
                // A null child leaves the current element unchanged.
                if (e != null) {
                    mCurrentElement = e;
                }
            } catch (BaseElementException e1) {
                throw new SAXException(e1.getMessage());
            }
        } else {
            // Unknown elements are skipped together with everything inside them.
            mSkipChild += 1;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (mSkipChild > 0) {
            mSkipChild -= 1;
        } else {
            // A null result leaves the current element unchanged.
            BaseElement e = mCurrentElement.leaveChild(localName);
            if (e != null) {
                mCurrentElement = e;
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (mSkipChild > 0) {
            return;
        }

        /* Ignore new line string from WebDAV response. */
        if (length > 0 && '\n' == ch[start]) {
            return;
        }

        String value = new String(ch, start, length);
        mCurrentElement.setValue(value);
    }

    public Root getRoot() {
        return mRootElement;
    }
}
