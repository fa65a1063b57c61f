package com.zalvono.DSfile;

import android.text.TextUtils;

import com.zalvono.DSfile.app.App;
import com.zalvono.DSfile.util.Translator;

import java.io.IOException;

/**
 * IOException of a server call that carries a status code: the HTTP status of the reply, or for
 * the Web API subclasses the API's error code. The status is -1 when none is known.
 */
public class WebIOException extends IOException {

    private static final long serialVersionUID = 4650254741683427306L;

    protected String url = "";
    protected int httpStatusCode = -1;
    protected String responsePhrase;

    public WebIOException(String message) {
        super(message);
    }

    public WebIOException(int httpStatusCode) {
        super("The server has returned an HTTP error, statusCode: " + httpStatusCode);
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * Wraps another failure. A wrapped WebIOException passes on its url, status and phrase.
     */
    public WebIOException(Exception e) {
        super(e);
        if (e instanceof WebIOException) {
            WebIOException w = (WebIOException) e;
            this.url = w.url;
            this.httpStatusCode = w.httpStatusCode;
            this.responsePhrase = w.responsePhrase;
        }
    }

    public WebIOException(String message, String url, int httpStatusCode, String responsePhrase, Exception e) {
        super(message, e);
        this.url = url;
        this.httpStatusCode = httpStatusCode;
        this.responsePhrase = responsePhrase;
    }

    public String getUrl() {
        return url;
    }

    public int getStatusCode() {
        return httpStatusCode;
    }

    /**
     * Text for the user: the message for a known HTTP status, otherwise the exception's own
     * message, otherwise the interrupted-connection text.
     */
    public String getErrorString() {
        if (httpStatusCode > 0) {
            return Translator.getHttpStatusMessage(App.getContext(), httpStatusCode);
        }
        String message = getMessage();
        if (!TextUtils.isEmpty(message)) {
            return message;
        }
        return App.getContext().getString(R.string.error_connection_interrupt);
    }
}
