package com.zalvono.DSfile.webdav.util;

import android.net.Uri;

import com.zalvono.DSfile.webdav.model.Root;

import org.xml.sax.SAXException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Helpers of the WebDAV client: response codes, the encoding of path segments in links, the date
 * format of getlastmodified (RFC 1123) and the parsing of a PROPFIND reply.
 */
public class WebdavUtil {

    private static final String RFC1123_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";

    private WebdavUtil() {
    }

    /**
     * Every 2xx code counts as success: 200, 201 Created, 204 No Content, 207 Multi-Status.
     */
    public static boolean isGoodResponse(int code) {
        return code >= 200 && code < 300;
    }

    /**
     * Percent-encodes one path segment (UTF-8); spaces, "/" and the like become %XX.
     */
    public static String encodeURL(String segment) {
        return Uri.encode(segment);
    }

    /**
     * Decodes the percent-encoded link of a WebDAV reply into a path; null stays null.
     */
    public static String decodeURL(String url) {
        return url == null ? null : Uri.decode(url);
    }

    /**
     * Parses a getlastmodified value such as "Tue, 15 Nov 1994 08:12:31 GMT"; null when the value
     * is missing or not in that format.
     */
    public static Date parseDate(String date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(RFC1123_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(date.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Parses the XML of a PROPFIND reply into its element tree.
     */
    public static Root parseXML(String xml) throws ParserConfigurationException, SAXException, IOException {
        return new XMLParser().parse(xml);
    }
}
