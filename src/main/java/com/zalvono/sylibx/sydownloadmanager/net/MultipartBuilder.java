/*
 * Builds a multipart/form-data request body from named parts and sends it through a URLConnection.
 * Callers add text parts with putKeyValuePair and file parts with setContent. File content is read
 * fully into memory at that point: gzip decompression is tried first, and the raw bytes are read
 * if that fails. write sets the request headers, renders every part into a byte buffer through
 * writeData, then sends the buffer in one write. The boundary and the parts list are shared by all
 * of these methods, so only parts added before write appear in the body.
 */
package com.zalvono.sylibx.sydownloadmanager.net;

import android.net.Uri;
import android.util.Log;

import com.zalvono.sylibx.synofile.SynoFile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.zip.GZIPInputStream;

public class MultipartBuilder implements Builder {

    private static final String        TAG             = "MultipartBuilder";
    private static final String        TWO_HYPHENS     = "--";
    private static final String        LINE_END        = "\r\n";
    /**
     * Alphabet for the random boundary: letters, digits, hyphen and underscore, 64 characters in
     * all.
     */
    private static final char[]        MULTIPART_CHARS =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    /**
     * Used both in the Content-Type header by write and as the delimiter in the body by writeData,
     * so the two always match.
     */
    private final String               boundary;
    /**
     * Kept in insertion order, which is the order writeData emits them; duplicate names become
     * separate parts.
     */
    private final List<Part>           parts           = new ArrayList<Part>();


    public MultipartBuilder() {

        StringBuffer buffer = new StringBuffer();
        Random rand = new Random();

        // Thirty characters picked from 64 gives 64^30 possible boundaries, which makes a clash
        // with part content unlikely.
        for (int i = 0; i < 30; i++) {
            buffer.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);
        }

        boundary = buffer.toString();
    }


    /**
     * Used as given; if this string occurs inside any part's content, the receiver will split the
     * body at that point.
     */
    public MultipartBuilder(String boundary) {

        this.boundary = boundary;
    }


    @Override
    public MultipartBuilder putKeyValuePair(String key, String value) {

        // getBytes() without a charset uses the platform default encoding, and a null value throws
        // NullPointerException.
        parts.add(new Part(key).setContent(value.getBytes()));

        return this;
    }


    /**
     * The file is read into memory here, not at write time; an IOException is rethrown as an
     * unchecked IllegalArgumentException and no part is added.
     */
    public MultipartBuilder setContent(String key, String sourcePath, Uri uri) {

        try {
            // The part name comes from key and the extra parameter key from sourcePath. The extra's
            // value is the uri path, written as ; sourcePath="path" on the disposition line.
            Part part = new Part(key).addExtra(sourcePath, uri.getPath());
            part.setContentType("application/octet-stream");

            part.setContent(StreamFactory.getStream(uri));

            parts.add(part);
        } catch (IOException e) {
            Log.e(TAG, "Error while setContent", e);
            throw new IllegalArgumentException("Cannot read content of " + uri, e);
        }

        return this;
    }


    public void writeData(OutputStream out) {

        DataOutputStream outDos = new DataOutputStream(out);

        try {
            for (Part part : this.parts) {
                // Each part starts with "--" plus the boundary plus CRLF, followed by its
                // disposition header.
                outDos.writeBytes(TWO_HYPHENS + this.boundary + LINE_END);
                outDos.write(("Content-Disposition: form-data; name=\"" + part.getName()
                        + "\"").getBytes("UTF-8"));

                // Extras come from a Properties hash table, so they are written in hash order, not
                // in the order they were added.
                Properties extras = part.getExtras();
                Enumeration<Object> keys = extras.keys();

                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    outDos.write(("; " + key + "=\"" + extras.getProperty(key) + "\"")
                            .getBytes("UTF-8"));
                }

                outDos.writeBytes(LINE_END);

                // The Content-Type line is written only for parts that set one; parts from
                // putKeyValuePair have none.
                if (part.getContentType() != null && part.getContentType().length() > 0)
                    outDos.writeBytes("Content-Type: " + part.getContentType() + LINE_END);

                // The blank line ends the part headers; the content follows, then a CRLF before
                // the next delimiter.
                outDos.writeBytes(LINE_END);
                outDos.write(part.getContent());
                outDos.writeBytes(LINE_END);
            }

            // The closing delimiter is "--boundary--". Closing outDos also closes the stream it
            // wraps.
            outDos.writeBytes(TWO_HYPHENS + this.boundary + TWO_HYPHENS + LINE_END);
            outDos.flush();
            outDos.close();
        } catch (IOException e) {
            // Write errors are logged and not rethrown.
            Log.e(TAG, "Error while write multipart", e);
        }
    }


    public String getBoundary() {
        return boundary;
    }


    @Override
    public void write(URLConnection connection) throws IOException {

        // A null connection returns without setting headers or writing anything.
        if (null == connection)
            return;

        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="
                + this.getBoundary());
        // The whole body is built in memory before the connection's output stream is opened.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        this.writeData(body);
        OutputStream out = connection.getOutputStream();
        out.write(body.toByteArray());
        out.flush();
        out.close();
    }

    /**
     * One form field: a name, extra disposition parameters, an optional content type and the raw
     * content bytes.
     */
    private static class Part {

        private final String     name;
        private final Properties extras = new Properties();
        private byte[]           data;
        private String           contentType = null;


        public Part(String name) {

            this.name = name;
        }


        public Part addExtra(String key, String value) {

            this.extras.put(key, value);

            return this;
        }


        public Part setContent(byte[] data) {

            this.data = data;

            return this;
        }


        public String getName() {

            return this.name;
        }


        public Properties getExtras() {

            return this.extras;
        }


        public byte[] getContent() {

            return this.data;
        }


        public String getContentType() {

            return this.contentType;
        }


        public void setContentType(String type) {

            this.contentType = type;
        }
    }

    private static class StreamFactory {

        public static byte[] getStream(Uri uri) throws IOException {

            byte[] result;

            // Any exception from the gzip attempt, such as a file without a gzip header, falls
            // back to reading the file as is through SynoFile.
            try {
                result = decompressStream(uri);
            } catch (Exception e) {
                String path = uri.getPath();
                SynoFile file = new SynoFile(path);

                FileInputStream inputStream = new FileInputStream(file);
                // The array is sized from available(), and readFully then reads exactly that many
                // bytes.
                result = new byte[inputStream.available()];
                new DataInputStream(inputStream).readFully(result);
                inputStream.close();
            }

            return result;
        }


        private static byte[] decompressStream(Uri uri) throws Exception {

            String path = uri.getPath();
            File file = new File(path);

            FileInputStream fileInputStream = new FileInputStream(file);

            GZIPInputStream gzipInputStream;
            try {
                // The GZIPInputStream constructor reads the gzip header and throws IOException for
                // non-gzip data, so the file stream is closed before the exception is rethrown.
                gzipInputStream = new GZIPInputStream(fileInputStream);
            } catch (IOException e) {
                fileInputStream.close();
                throw e;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] buffer = new byte[16384];
            int len;

            // The decompressed data is copied in 16 KB chunks until read returns -1.
            while ((len = gzipInputStream.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, len);
            }

            baos.flush();
            gzipInputStream.close();
            fileInputStream.close();

            return baos.toByteArray();
        }
    }
}
