/*
 * Measures how long a TCP connect to ip on the configured port takes, in milliseconds, with a
 * 5-second timeout. Any failure, including a timeout, returns Integer.MAX_VALUE, so a lower value
 * means a faster connect. The socket is closed in finally on every path.
 */
package net.alletec;

import com.xiaomi.httpdns.api.Probe;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketProbe implements Probe {
    public int port;//socket端口

    public SocketProbe(int port) {
        this.port = port;
    }

    @Override
    public int probe(String host, String ip) {
        Socket socket = null;
        try {
            long start;
            try {
                start = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
                return Integer.MAX_VALUE;
            }
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), 5 * 1000);
            return (int) (System.currentTimeMillis() - start);
        } catch (Exception e) {
            e.printStackTrace();
            return Integer.MAX_VALUE;
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
