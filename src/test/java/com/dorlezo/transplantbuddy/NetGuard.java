package com.dorlezo.transplantbuddy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Keeps the libraries' network calls on this machine: a JVM-wide ProxySelector sends every
 * non-loopback HTTP(S) connection (HttpURLConnection, OkHttp) to a proxy on 127.0.0.1, which
 * answers 403. Installed once per JVM
 * and never removed, so the libraries' background threads stay covered after a test ends.
 */
final class NetGuard {
    private static NetGuard instance;

    static synchronized NetGuard install() {
        if (instance == null) {
            try {
                instance = new NetGuard();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /**
     * Surefire's run listener (pom.xml): the guard stands before Robolectric creates the first
     * Application, whose Firebase start (Crashlytics, sessions) already opens connections.
     */
    public static final class Installer extends RunListener {
        @Override public void testRunStarted(Description description) {
            install();
        }
    }

    private NetGuard() throws IOException {
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = ss.accept()) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    r.readLine();
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                } catch (IOException e) {
                    // next connection
                }
            }
        }, "NetGuard");
        t.setDaemon(true);
        t.start();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", ss.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                String h = uri.getHost();
                if (h != null && (h.equals("localhost") || h.startsWith("127."))) return List.of(Proxy.NO_PROXY);
                return List.of(proxy);
            }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException ioe) { }
        });
    }
}
