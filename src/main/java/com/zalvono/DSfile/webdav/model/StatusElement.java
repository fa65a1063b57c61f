package com.zalvono.DSfile.webdav.model;

import org.apache.http.StatusLine;
import org.apache.http.message.BasicLineParser;

/**
 * Text element whose collected text is parsed as an HTTP status line once the element closes.
 */
public class StatusElement extends StringElement {

    /**
     * Stays null until cold() runs.
     */
    private StatusLine mStatus = null;

    /**
     * Parse status line after full of data is computed.
     */
    public void cold() {
        super.cold();
        BasicLineParser blp = new BasicLineParser();
        // A malformed status text makes the parser throw a ParseException here.
        mStatus = BasicLineParser.parseStatusLine(mValue, blp);
    }

    /**
     * Return the status line object.
     * 
     * @return the parsed status line
     */
    public StatusLine getStatus() {
        return mStatus;
    }
}
