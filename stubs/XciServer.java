// Stand-in for the XCI server, to run XCITray against on one machine. It listens on 127.0.0.1
// only: HTTPS POSTs to /ccs/TrayServlet carry one XML message each way, and it opens the
// registered trays' own ports to ping them and to announce tray messages. Its console on
// standard input does what the real server does on its own: "ping", "cmd TEXT" (a TrayCommand)
// and "uc STATUS [error message]" (a UCLoginStatusNotificationRequest).
//
// Run with the JDK alone:
//   java stubs/XciServer.java [-port 8443] [-ping SECONDS] PHONE:PASSWORD[:UCNAME:UCPASSWORD] ...
// UCNAME as the tray sends it (a bare name gets "@system"). Its self-signed key pair is made
// with keytool on first start and kept in $XCI_SERVER_HOME (default ~/.xci-server).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XciServer {

    static class Account {
        String password, ucName, ucPassword, ip;
        int port;
        boolean ucLoggedIn;
    }

    record Message(String phone, String xml) {
    }

    static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    static final Map<String, Message> messages = new ConcurrentHashMap<>();
    static final AtomicInteger lastId = new AtomicInteger();
    static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    static int pingSeconds = 60;

    public static void main(String[] args) throws Exception {
        int port = 8443;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("-ping")) {
                pingSeconds = Integer.parseInt(args[++i]);
            } else {
                String[] fields = args[i].split(":");
                Account account = new Account();
                account.password = fields[1];
                if (fields.length > 3) {
                    account.ucName = fields[2];
                    account.ucPassword = fields[3];
                }
                accounts.put(fields[0], account);
            }
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/ccs/TrayServlet", XciServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        scheduler.scheduleAtFixedRate(XciServer::pingAll, pingSeconds, pingSeconds, TimeUnit.SECONDS);
        System.out.println("XCI server stand-in listening on https://127.0.0.1:" + port + "/ccs/TrayServlet");

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            String[] words = line.trim().split(" ", 2);
            if (words[0].equals("ping")) {
                pingAll();
            } else if (words[0].equals("cmd") && words.length == 2) {
                accounts.forEach((phone, account) -> notifyTray(phone, element("trayCommand", element("cmd", escape(words[1])))));
            } else if (words[0].equals("uc") && words.length == 2) {
                String[] status = words[1].split(" ", 2);
                accounts.forEach((phone, account) -> {
                    account.ucLoggedIn = status[0].equals("LOGIN_OK");
                    notifyTray(phone, ucNotification(status[0], status.length == 2 ? status[1] : null));
                });
            } else if (!line.isBlank()) {
                System.out.println("commands: ping | cmd TEXT | uc LOGIN_OK|LOGIN_FAILED|LOGOUT_OK [error message]");
            }
        }
    }

    /** Makes the key pair on first start: self-signed for 127.0.0.1 and localhost. */
    static SSLContext sslContext() throws Exception {
        String home = System.getenv().getOrDefault("XCI_SERVER_HOME", System.getProperty("user.home") + "/.xci-server");
        Path store = Paths.get(home, "server.p12");
        char[] secret = "xci-server".toCharArray();
        if (!Files.exists(store)) {
            Files.createDirectories(store.getParent());
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "xci", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=IP:127.0.0.1,DNS:localhost",
                    "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", new String(secret))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool could not make " + store);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, secret);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, secret);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    static void handle(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("request: " + request);
        String answer;
        try {
            answer = answer(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
        } catch (Exception e) {
            answer = status("NOK");
        }
        System.out.println("answer: " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static String answer(Element request) throws Exception {
        String authEncoded = text(request, "authEncoded");
        if (request.getTagName().equals("getTrayMessageRequest")) {
            Message message = messages.get(text(request, "id"));
            if (message != null && authorized(accounts.get(message.phone()), authEncoded)
                    && messages.remove(text(request, "id")) != null) {
                return message.xml();
            }
            return status("NOK");
        }
        String phone = text(request, "phone") != null ? text(request, "phone") : text(request, "device");
        Account account = phone == null ? null : accounts.get(phone);
        if (!authorized(account, authEncoded)) {
            return status("NOK");
        }
        switch (request.getTagName()) {
            case "register":
                account.ip = text(request, "ip");
                account.port = Integer.parseInt(text(request, "port"));
                return status("OK");
            case "ucGetLoginStatusRequest":
                return status(account.ucLoggedIn ? "OK" : "NOK");
            case "ucLoginRequest":
                String ucName = text(request, "ucName");
                String ucPassword = text(request, "ucPassword");
                // the UC server's answer comes later, as a tray message
                scheduler.schedule(() -> {
                    account.ucLoggedIn = ucName.equals(account.ucName) && ucPassword.equals(account.ucPassword);
                    notifyTray(phone, ucNotification(account.ucLoggedIn ? "LOGIN_OK" : "LOGIN_FAILED", null));
                }, 1, TimeUnit.SECONDS);
                return status("OK");
            case "ucLogoutRequest":
                account.ucLoggedIn = false;
                return status("OK");
            case "changePassword":
                account.password = text(request, "newPassword");
                return status("OK");
            case "start":
                System.out.println("start " + text(request, "cmd") + " for " + phone);
                return status("OK");
            default:
                return status("NOK");
        }
    }

    static boolean authorized(Account account, String authEncoded) throws Exception {
        if (account == null || authEncoded == null) {
            return false;
        }
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(("XCI" + account.password + "Tray").getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equals(authEncoded);
    }

    static void pingAll() {
        accounts.values().forEach(account -> send(account, element("ping", element("pingTime", String.valueOf(pingSeconds)))));
    }

    /** Queues a message for the tray of that phone and tells the tray its id. */
    static void notifyTray(String phone, String xml) {
        String id = String.valueOf(lastId.incrementAndGet());
        messages.put(id, new Message(phone, xml));
        send(accounts.get(phone), element("trayMessageRequest", element("id", id)));
    }

    /** Sends one line to a registered tray's own port and prints the tray's answer. */
    static void send(Account account, String xml) {
        if (account.ip == null) {
            return;
        }
        try (Socket socket = new Socket(account.ip, account.port)) {
            socket.setSoTimeout(5000);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.println(xml);
            System.out.println("to tray: " + xml);
            System.out.println("tray answered: " + new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
        } catch (IOException e) {
            System.out.println("tray at " + account.ip + ":" + account.port + " not reached: " + e);
        }
    }

    static String ucNotification(String status, String errorMessage) {
        return element("ucLoginStatusNotificationRequest", element("status", status)
                + (errorMessage == null ? "" : element("errorMessage", escape(errorMessage))));
    }

    static String status(String ack) {
        return element("statusResponse", element("ack", ack));
    }

    static String element(String name, String content) {
        return "<" + name + ">" + content + "</" + name + ">";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
}
