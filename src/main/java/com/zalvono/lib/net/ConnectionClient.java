package com.zalvono.lib.net;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * HTTP client that downloads a link into a file with progress reports, over the connection
 * schemes (ports, socket factories) it is given; without schemes the default ones are used.
 */
@SuppressWarnings("deprecation")
public class ConnectionClient {

    public interface OnProgressUpdate {
        void update(long progress, String title);
    }

    private final DefaultHttpClient mClient;
    private OnProgressUpdate mOnProgressUpdate;

    public ConnectionClient(SchemeRegistry schemeRegistry) {
        if (schemeRegistry == null) {
            mClient = new DefaultHttpClient();
        } else {
            BasicHttpParams params = new BasicHttpParams();
            ClientConnectionManager manager = new SingleClientConnManager(params, schemeRegistry);
            mClient = new DefaultHttpClient(manager, params);
        }
    }

    public void setOnProgressUpdate(OnProgressUpdate listener) {
        mOnProgressUpdate = listener;
    }

    /**
     * Downloads url into the file at filePath through entity, which reports the progress to the
     * OnProgressUpdate listener and can stop the transfer (TransferCancelException).
     */
    public void doGet(String url, String filePath, NotifierHttpGetEntity entity, Context context) throws IOException {
        HttpGet get = new HttpGet(url);
        HttpResponse response = mClient.execute(get);
        HttpEntity body = response.getEntity();
        int status = response.getStatusLine().getStatusCode();
        if (status != HttpStatus.SC_OK || body == null) {
            EntityUtils.consumeQuietly(body);
            throw new IOException("HTTP " + status + " for " + url);
        }
        entity.setOnProgressUpdate((length, filename) -> {
            if (mOnProgressUpdate != null) {
                mOnProgressUpdate.update(length, filename);
            }
        });
        try (InputStream in = body.getContent()) {
            entity.writeTo(in, new File(filePath));
        } catch (IOException e) {
            get.abort();
            throw e;
        }
    }

    public void release() {
        mClient.getConnectionManager().shutdown();
    }
}
