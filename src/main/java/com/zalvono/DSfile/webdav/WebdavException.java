/*
 * Represents a WebDAV request failure, carrying a message, the request URL, the HTTP status, the
 * response phrase and an optional cause through WebIOException. Constructors that have no status
 * pass -1 and a null phrase. getErrorString turns the stored status into a user-facing message.
 */
package com.zalvono.DSfile.webdav;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.WebIOException;
import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.util.Translator;

public class WebdavException extends WebIOException {

    public WebdavException(String message) {
        super(message, "", -1, null, null);
    }

    public WebdavException(Exception e) {
        super(e);
    }

    public WebdavException(String msg, String url) {
        super(msg, url, -1, null, null);
    }

    public WebdavException(String msg, String url, int httpStatusCode, String responsePhrase) {
        super(msg, url, httpStatusCode, responsePhrase, null);

    }

    public WebdavException(String msg, String url, Exception e) {
        super(msg, url, -1, null, e);
    }

    public WebdavException(String url, int httpStatusCode, String responsePhrase) {
        super("The server has returned an HTTP error", url, httpStatusCode, responsePhrase, null);
    }

    /**
     * The message gains a suffix: with msg "PUT failed", a null phrase and status 507 it becomes
     * "PUT failed, statusCode: 507". The fields set by the chained one-argument constructor are
     * then overwritten with the given values, and a cause is attached only when e is non-null.
     */
    public WebdavException(String msg, String url, int httpStatusCode, String responsePhrase, Exception e) {
        this(msg + (responsePhrase != null ? ", response: " + responsePhrase : ", statusCode: " + httpStatusCode));
        this.url = url;
        this.httpStatusCode = httpStatusCode;
        this.responsePhrase = responsePhrase;
        if (e != null) {
            this.initCause(e);
        }
    }

    @Override
    public String getErrorString() {
        String messageString;

        // Status 0 gives the connection-interrupted text; any other value, including -1, is passed
        // to Translator.getHttpStatusMessage.
        if (httpStatusCode == 0) {
            messageString = App.getContext().getResources().getString(R.string.error_connection_interrupt);
        } else {
            messageString = Translator.getHttpStatusMessage(App.getContext(), httpStatusCode);
        }

        return messageString;
    }


}
