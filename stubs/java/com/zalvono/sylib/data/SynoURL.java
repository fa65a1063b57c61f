// Stand-in for the maker's sylib data library (not available): SynoURL, the server URL made from
// what the user typed in the address field ("host", "host:port", "https://host:port/path", an
// IPv6 address in brackets, or a relay ID), with the caller's default ports when none is typed.
package com.zalvono.sylib.data;

import android.widget.CheckBox;
import android.widget.EditText;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class SynoURL {
    private static final String HTTP = "http";
    private static final String HTTPS = "https";

    private final String mOriginalHost;
    private final URL mURL;

    /**
     * The address as typed: the port is -1 when none is typed, the protocol is https only when
     * typed so.
     *
     * @throws MalformedURLException when there is no host, or the scheme or port is not valid
     */
    public SynoURL(String input) throws MalformedURLException {
        this(Parsed.parse(input), false, -1, -1);
    }

    private SynoURL(Parsed parsed, boolean isHttps, int httpPort, int httpsPort) throws MalformedURLException {
        String protocol = parsed.scheme != null ? parsed.scheme : (isHttps ? HTTPS : HTTP);
        int port = parsed.port;
        if (port == -1) {
            port = HTTPS.equals(protocol) ? httpsPort : httpPort;
        }
        mOriginalHost = parsed.host;
        mURL = new URL(protocol, parsed.host, port, parsed.path);
    }

    /**
     * @param isHttps   protocol when the input names none
     * @param httpPort  port for http when the input names none
     * @param httpsPort port for https when the input names none
     * @return null when the input is not a valid address
     */
    public static SynoURL composeValidURL(String input, boolean isHttps, int httpPort, int httpsPort) {
        try {
            return new SynoURL(Parsed.parse(input), isHttps, httpPort, httpsPort);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * When the address field loses focus, a typed "http://" or "https://" moves into the HTTPS box
     * and is taken off the text.
     */
    public static void handleAddressUnfocus(EditText address, CheckBox https) {
        String text = address.getText().toString().trim();
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.startsWith(HTTPS + "://")) {
            https.setChecked(true);
            address.setText(text.substring((HTTPS + "://").length()));
        } else if (lower.startsWith(HTTP + "://")) {
            https.setChecked(false);
            address.setText(text.substring((HTTP + "://").length()));
        }
    }

    public URL getURL() {
        return mURL;
    }

    public String getHost() {
        return mURL.getHost();
    }

    /** The host as the user typed it. */
    public String getOriginalHost() {
        return mOriginalHost;
    }

    public int getPort() {
        return mURL.getPort();
    }

    /** The typed path, "" when none. */
    public String getPath() {
        return mURL.getPath();
    }

    public boolean isHttps() {
        return HTTPS.equals(mURL.getProtocol());
    }

    @Override
    public String toString() {
        return mURL.toString();
    }

    private static final class Parsed {
        String scheme;
        String host;
        int port = -1;
        String path = "";

        static Parsed parse(String input) throws MalformedURLException {
            if (input == null) {
                throw new MalformedURLException("no address");
            }
            String rest = input.trim();
            Parsed p = new Parsed();
            int schemeEnd = rest.indexOf("://");
            if (schemeEnd >= 0) {
                String scheme = rest.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
                if (!HTTP.equals(scheme) && !HTTPS.equals(scheme)) {
                    throw new MalformedURLException("unknown protocol: " + scheme);
                }
                p.scheme = scheme;
                rest = rest.substring(schemeEnd + 3);
            }
            int slash = rest.indexOf('/');
            if (slash >= 0) {
                p.path = rest.substring(slash);
                rest = rest.substring(0, slash);
                if ("/".equals(p.path)) {
                    p.path = "";
                }
            }
            String portText = null;
            if (rest.startsWith("[")) {
                int close = rest.indexOf(']');
                if (close < 0) {
                    throw new MalformedURLException("bad IPv6 address: " + input);
                }
                p.host = rest.substring(0, close + 1);
                if (close + 1 < rest.length()) {
                    if (rest.charAt(close + 1) != ':') {
                        throw new MalformedURLException("bad address: " + input);
                    }
                    portText = rest.substring(close + 2);
                }
            } else {
                int colon = rest.lastIndexOf(':');
                if (colon >= 0) {
                    p.host = rest.substring(0, colon);
                    portText = rest.substring(colon + 1);
                } else {
                    p.host = rest;
                }
            }
            if (p.host.isEmpty() || !p.host.matches("[\\[\\]\\p{L}\\p{N}.:_-]+")) {
                throw new MalformedURLException("bad host: " + input);
            }
            if (portText != null) {
                try {
                    p.port = Integer.parseInt(portText);
                } catch (NumberFormatException e) {
                    throw new MalformedURLException("bad port: " + input);
                }
                if (p.port < 1 || p.port > 65535) {
                    throw new MalformedURLException("bad port: " + input);
                }
            }
            return p;
        }
    }
}
