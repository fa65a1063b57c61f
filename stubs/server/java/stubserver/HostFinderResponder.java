// Storage-server stand-in of this project: the answering side of the app's local-network server
// search (com.zalvono.lib.task.FindHost). It listens for the UDP query "FINDHOST" on loopback and
// answers with the server's name and address as "key=value" lines.
package stubserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * Answers FindHost's query. Start it on the port the app's search is pointed at (system property
 * com.zalvono.lib.findhost.address = "127.0.0.1:PORT"); port 0 takes a free port (see port()).
 */
public final class HostFinderResponder {

    static final String QUERY = "FINDHOST";

    private final DatagramSocket socket;
    private final Thread thread;

    private HostFinderResponder(DatagramSocket socket, String name, String ip) {
        this.socket = socket;
        byte[] answer = ("name=" + name + "\nip=" + ip + "\n").getBytes(StandardCharsets.UTF_8);
        thread = new Thread(() -> {
            byte[] buffer = new byte[256];
            while (!socket.isClosed()) {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(query);
                    String text = new String(query.getData(), query.getOffset(), query.getLength(), StandardCharsets.US_ASCII);
                    if (QUERY.equals(text.trim())) {
                        socket.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // closed by stop(), or a packet that could not be answered
                }
            }
        }, "stubserver-findhost");
        thread.setDaemon(true);
    }

    /**
     * Listens on bindAddress (a loopback address) and answers with the given name and address.
     */
    public static HostFinderResponder start(String bindAddress, int port, String name, String ip) throws SocketException {
        InetAddress address;
        try {
            address = InetAddress.getByName(bindAddress);
        } catch (IOException e) {
            throw new SocketException(e.getMessage());
        }
        if (!address.isLoopbackAddress()) {
            throw new SocketException("not a loopback address: " + bindAddress);
        }
        HostFinderResponder responder = new HostFinderResponder(new DatagramSocket(new InetSocketAddress(address, port)), name, ip);
        responder.thread.start();
        return responder;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }
}
