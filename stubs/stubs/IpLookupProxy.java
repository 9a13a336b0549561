/*
 * Stand-in, for the tests only, for what IpAddressTask reaches beyond this machine, which these
 * machines lack: the local proxy that MainActivity names (127.0.0.1, its proxy port) and, behind
 * it, api.ipify.org and ip-api.com. It listens on 127.0.0.1 only and reaches nothing else. Point
 * the standard proxy settings (http.proxyHost/http.proxyPort) at it, and have HTTPS clients trust
 * clientSocketFactory(). ipify, reached over HTTPS through CONNECT with a certificate that the
 * JDK's keytool makes for api.ipify.org, answers the public address the proxy's traffic leaves
 * from; ip-api.com/line/<ip> answers in ip-api's line format from a small table of the addresses
 * it knows, "fail" for others; any other request gets 502.
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class IpLookupProxy implements Closeable {

    // country, countryCode, region, regionName, city of the addresses this stand-in knows
    private static final Map<String, String> LOCATIONS = Map.of(
            "192.0.2.10", "Germany\nDE\nBY\nBavaria\nMunich",
            "198.51.100.20", "Canada\nCA\nON\nOntario\nToronto");

    private final String exitAddress;
    private final SSLContext serverTls;
    private final SSLContext clientTls;
    private final ServerSocket server;

    public IpLookupProxy(int port, String exitAddress) throws Exception {
        this.exitAddress = exitAddress;
        char[] password = "stand-in".toCharArray();
        File store = File.createTempFile("ipify", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "EC", "-alias", "ipify", "-dname", "CN=api.ipify.org", "-ext", "SAN=dns:api.ipify.org",
                "-validity", "1", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(password))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        keytool.waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        trustManagers.init(keys);
        serverTls = SSLContext.getInstance("TLS", "SunJSSE");
        serverTls.init(keyManagers.getKeyManagers(), null, null);
        clientTls = SSLContext.getInstance("TLS", "SunJSSE");
        clientTls.init(null, trustManagers.getTrustManagers(), null);
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException e) {
                    // a closed server ends the loop; a broken connection is the caller's to see
                }
            }
        }, "IpLookupProxy");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Trusts this stand-in's certificate for api.ipify.org. */
    public SSLSocketFactory clientSocketFactory() {
        return clientTls.getSocketFactory();
    }

    private void serve(Socket socket) throws IOException {
        String[] request = readHead(socket.getInputStream()).split(" ");
        String target = request.length > 1 ? request[1] : "";
        OutputStream out = socket.getOutputStream();
        // Only a CONNECT to api.ipify.org:443 is tunnelled, and the tunnel answers any single
        // request with the fixed exitAddress. ipify itself answers the caller's own address. Every
        // other target gets 502 here, where a real proxy would forward it.
        if (request[0].equals("CONNECT") && target.equals("api.ipify.org:443")) {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
            out.flush();
            Socket tunnel = serverTls.getSocketFactory().createSocket(socket, null, false);
            readHead(tunnel.getInputStream());
            reply(tunnel.getOutputStream(), "200 OK", exitAddress);
            tunnel.close();
        } else if (target.startsWith("http://ip-api.com/line/")) {
            String address = target.substring("http://ip-api.com/line/".length());
            String location = LOCATIONS.get(address);
            // ip-api's line format, by default, also answers zip, coordinates, timezone and
            // provider lines before the queried address. Here the answer is only the status, the
            // five location lines and the address.
            reply(out, "200 OK", (location != null ? "success\n" + location : "fail\nunknown address") + "\n" + address);
        } else {
            reply(out, "502 Bad Gateway", "");
        }
    }

    // Reads a request's head up to its blank line and returns its first line
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1; c = in.read()) {
            head.write(c);
            if (head.toString(UTF_8).endsWith("\r\n\r\n")) {
                break;
            }
        }
        return head.toString(UTF_8).split("\r\n")[0];
    }

    private static void reply(OutputStream out, String status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
        out.write(bytes);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
