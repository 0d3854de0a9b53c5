/*
 * Tells whether a TCP connection to a public web host on port 80 succeeds; Main and
 * ChromeDriverDownloader use it to skip downloads when offline.
 */
package com.telnonor.warupdate;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class InternetChecker {
    private InternetChecker() {}

    public static boolean isOnline() {
        Socket socket = new Socket();
        InetSocketAddress address = new InetSocketAddress("www.google.com", 80);

        try {
            // No timeout is given, so this waits as long as the OS allows.
            socket.connect(address);
            return socket.isConnected();
        } catch (Exception e) {
            // hostname could not be resolved or the connection failed
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
