package com.zalvono.lib.task;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Searches the local network for storage servers. onWorking sends the query datagram
 * {@value #QUERY} over UDP and collects the answers for {@value #SEARCH_TIME_MS} ms; each answer
 * is UTF-8 text of "key=value" lines, "name" giving the server's name and "ip" its address (the
 * sender's address when absent). onComplete, on the main thread, reads them with getDSInfoList.
 * <p>
 * The query goes to the address of the system property {@value #ADDRESS_PROPERTY}, "host" or
 * "host:port" (default port {@value #DEFAULT_PORT}); without it, to the broadcast address of the
 * local network.
 */
public abstract class FindHost extends AbstractThreadWork {

    public static final String ADDRESS_PROPERTY = "com.zalvono.lib.findhost.address";
    public static final String QUERY = "FINDHOST";
    public static final int DEFAULT_PORT = 9999;
    static final int SEARCH_TIME_MS = 2000;
    private static final String BROADCAST_ADDRESS = "255.255.255.255";

    private final Map<String, NASInfo> mDSInfoList = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile DatagramSocket mSocket;

    /**
     * Servers found so far, keyed by their address.
     */
    public Map<String, NASInfo> getDSInfoList() {
        return mDSInfoList;
    }

    @Override
    public void onWorking() {
        mDSInfoList.clear();
        String target = System.getProperty(ADDRESS_PROPERTY, BROADCAST_ADDRESS);
        int port = DEFAULT_PORT;
        int colon = target.lastIndexOf(':');
        if (colon > 0) {
            port = Integer.parseInt(target.substring(colon + 1).trim());
            target = target.substring(0, colon);
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            mSocket = socket;
            socket.setBroadcast(true);
            byte[] query = QUERY.getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(target.trim()), port));
            long end = System.currentTimeMillis() + SEARCH_TIME_MS;
            byte[] buffer = new byte[2048];
            long left;
            while ((left = end - System.currentTimeMillis()) > 0 && !Thread.currentThread().isInterrupted()) {
                socket.setSoTimeout((int) left);
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    break;
                }
                NASInfo info = parse(new String(reply.getData(), reply.getOffset(), reply.getLength(), StandardCharsets.UTF_8),
                        reply.getAddress().getHostAddress());
                mDSInfoList.put(info.getDSIP(), info);
            }
        } catch (IOException | RuntimeException e) {
            // No network, or the search was ended: the servers found so far are kept.
            e.printStackTrace();
        } finally {
            mSocket = null;
        }
    }

    private static NASInfo parse(String answer, String senderIP) {
        String name = null;
        String ip = null;
        for (String line : answer.split("\n")) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if ("name".equals(key)) {
                name = value;
            } else if ("ip".equals(key)) {
                ip = value;
            }
        }
        if (ip == null) {
            ip = senderIP;
        }
        return new NASInfo(name != null ? name : ip, ip);
    }

    @Override
    public void endThread() {
        super.endThread();
        DatagramSocket socket = mSocket;
        if (socket != null) {
            socket.close();
        }
    }
}
