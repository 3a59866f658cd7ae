package com.bralatix.app.call;

import android.util.Log;

import com.bralatix.app.util.ConnectionUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * Test client for the call path: it keeps one TCP connection to the server on the given port,
 * sends text messages as UTF strings and logs each UTF string that comes back. The server is the
 * configured one (ConnectionUtil's host setting); the address named by the caller is only logged.
 */
public class CallClient {
    private static final String TAG = "CallClient";

    private final String requestedHost;
    private final int port;
    private Socket socket;
    private DataOutputStream out;

    public CallClient(String host, int port) {
        this.requestedHost = host;
        this.port = port;
    }

    /**
     * Connects and listens on a thread of its own, so it returns at once.
     */
    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String host = serverHost();
                try {
                    Log.d(TAG, "Connecting to " + host + ":" + port + " (asked for " + requestedHost + ")");
                    Socket client = new Socket(host, port);
                    synchronized (CallClient.this) {
                        socket = client;
                        out = new DataOutputStream(client.getOutputStream());
                    }
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    while (true) {
                        Log.d(TAG, "FROM SERVER: " + in.readUTF());
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Connection closed: " + e.getMessage());
                } finally {
                    close();
                }
            }
        }).start();
    }

    /**
     * Sends the message when connected; otherwise it is dropped with a log line.
     */
    public synchronized void sendMsg(String message) {
        if (out == null) {
            Log.d(TAG, "Not connected, dropped: " + message);
            return;
        }
        try {
            out.writeUTF(message);
            out.flush();
        } catch (Exception e) {
            Log.d(TAG, "Send failed: " + e.getMessage());
            close();
        }
    }

    private synchronized void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }
        socket = null;
        out = null;
    }

    /**
     * The host name of the configured server, without its port and trailing slash.
     */
    private static String serverHost() {
        String host = ConnectionUtil.hostUrl;
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        if (host.lastIndexOf(':') > host.lastIndexOf(']')) {
            host = host.substring(0, host.lastIndexOf(':'));
        }
        return host;
    }
}
