package com.zalvono.lib.webdav.util;

import com.zalvono.lib.webdav.model.BaseElement;
import com.zalvono.lib.webdav.model.BaseElementException;
import com.zalvono.lib.webdav.model.Root;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class PaserHandler extends DefaultHandler
{
	private Root mRootElement=null;
	private BaseElement mCurrentElement=null;
	/**
	 * Depth of nested elements the current element does not accept; while above zero, their text
	 * and end tags are ignored.
	 */
	private int mSkipChild=0;

	@Override
	public void startDocument () throws SAXException
	{
		// A new Root for every document, so each parse builds a separate tree.
		mRootElement = new Root();
		mCurrentElement = mRootElement;
	}


	@Override
	public void startElement (String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		if(mCurrentElement.isChildName(localName))
		{
			BaseElement e = null;
			try {
				e = mCurrentElement.enterChild(localName);
			} catch (BaseElementException ex) {
				// Rethrown as SAXException so parsing stops at the first rejected child.
				throw new SAXException(ex.getMessage());
			}

			// null means no new element; stay on the current one
			if(e != null)
				mCurrentElement = e;
		}
		else
			mSkipChild++;
	}


	@Override
	public void endElement (String namespaceURI, String localName, String qName) throws SAXException
	{
		if(mSkipChild > 0)
			mSkipChild--;
		else
		{
			// if leave child is null, still keep the val. of current element.
			BaseElement e = mCurrentElement.leaveChild(localName);
			if(e != null)
				mCurrentElement = e;
		}

	}

	@Override
	public void characters (char[] ch, int start, int length)
	{
		// Text inside skipped elements never reaches the current element.
		if(mSkipChild <= 0 && '\n' != ch[0])
		{
			mCurrentElement.setValue(new String(ch, start, length));
		}
	}

	public Root getRoot()
	{
		return mRootElement;
	}
}
