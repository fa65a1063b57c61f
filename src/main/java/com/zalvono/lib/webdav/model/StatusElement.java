/*
 * A text field whose gathered value is parsed as an HTTP status line by HttpCore's BasicLineParser
 * when the field is cooled.
 */
package com.zalvono.lib.webdav.model;

import org.apache.http.StatusLine;
import org.apache.http.message.BasicLineParser;

public class StatusElement extends StringElement {

	private StatusLine mStatus = null;

	@Override
	public void cold() {
		super.cold();

		BasicLineParser bp = new BasicLineParser();
		this.mStatus = BasicLineParser.parseStatusLine(mValue, bp);
	}

	public StatusLine getStatus() {
		return this.mStatus;
	}

}
