package syrenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static harness.Harness.button;
import static harness.Harness.click;
import static harness.Harness.dialogText;
import static harness.Harness.find;
import static harness.Harness.logText;
import static harness.Harness.menu;
import static harness.Harness.onEdt;
import static harness.Harness.registry;
import static harness.Harness.waitFor;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Map;

import javax.swing.JInternalFrame;
import javax.swing.JPasswordField;

import harness.Harness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import src.AdminConnection;
import src.Util;
import src.XCIClient;
import syrenex.MainFrame.ConnectionStatusType;

/** The tray started as main() starts it, driven through its configuration window and tray menu. */
class TrayTest {

    static final String HASH = "a28a61b8e403c33a21332d6e888b511c4e408ff2"; // SHA-1 of "XCIsecretTray"
    static final String ACCOUNT = "1234:secret:john@system:ucpw";
    static final Path STUB_LOG = Paths.get(System.getenv("XCITRAY_STUB_LOG"));
    static Harness.Child server;
    static MainFrame frame;

    @BeforeAll
    static void start() throws Exception {
        Files.deleteIfExists(Paths.get(System.getenv("XCITRAY_REGISTRY")));
        server = Harness.xciServer(Map.of(), "-ping", "2", ACCOUNT);
        MainFrame.main(new String[0]);
        frame = onEdt(MainFrame::getInstance);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @BeforeEach
    void registered() throws Exception {
        if (!server.process.isAlive()) {
            server = Harness.xciServer(Map.of(), "-ping", "2", ACCOUNT);
        }
        if (frame.getConnectionStatus() != ConnectionStatusType.CONNECTED) {
            fillIn("1234", "secret", "8443", "9999");
            click(button(frame, "Register"));
            waitFor(() -> frame.getConnectionStatus() == ConnectionStatusType.CONNECTED, "registration");
        }
        server.forget();
        EventQueue.invokeAndWait(() -> LogFrame.getInstance().clearLog());
    }

    static void fillIn(String phone, String password, String remotePort, String ownPort) throws Exception {
        EventQueue.invokeAndWait(() -> {
            frame.setPhoneNumber(phone);
            frame.setPassword(password);
            frame.setServer("127.0.0.1");
            frame.setRemotePort(remotePort);
            frame.setOwnPort(ownPort);
        });
    }

    static void awaitButton(String text) throws Exception {
        waitFor(() -> button(frame, text) != null, "the button " + text);
    }

    static void awaitLog(String text) throws Exception {
        waitFor(() -> logText().contains(text), "log \"" + text + "\"");
    }

    @Test
    void registerFromTheConfigurationWindowStoresTheAccount() throws Exception {
        for (String name : new String[] {"PhoneNumber", "Authentication", "ServerIP", "RemotePort"}) {
            Util.deleteRegistry(Harness.KEY, name);
        }
        EventQueue.invokeAndWait(() -> frame.registered(false, "test"));
        fillIn("1234", "secret", "8443", "9999");
        click(button(frame, "Register"));
        waitFor(() -> frame.getConnectionStatus() == ConnectionStatusType.CONNECTED, "registration");
        server.await("<ucGetLoginStatusRequest>");
        waitFor(() -> HASH.equals(registry("Authentication")), "the hash in the registry");
        assertEquals("1234", registry("PhoneNumber"));
        assertEquals("127.0.0.1", registry("ServerIP"));
        assertEquals("8443", registry("RemotePort"));
        assertEquals(HASH, frame.getAccount().getAuth());
        assertTrue(frame.getTitle().endsWith("(Connected)"));
        assertTrue(button(frame, "UC Login").isEnabled());
    }

    @Test
    void registerChecksMandatoryFieldsAndPorts() throws Exception {
        fillIn("", "secret", "8443", "9999");
        click(button(frame, "Register"));
        awaitLog("RegisterActionPerformed(): mandatory parameter is missing!");
        fillIn("1234", "secret", "0", "9999");
        click(button(frame, "Register"));
        awaitLog("0 is not a valid port number.");
        fillIn("1234", "secret", "8443", "port");
        click(button(frame, "Register"));
        awaitLog("port is not a valid port number.");
        assertFalse(logText().contains("Register\n"));
        assertEquals(ConnectionStatusType.CONNECTED, frame.getConnectionStatus());
        fillIn("1234", "secret", "8443", "9999");
    }

    @Test
    void retriedRegistrationStoresTheHashedPassword() throws Exception {
        EventQueue.invokeAndWait(() -> frame.registered(false, "test"));
        server.stop();
        server = Harness.xciServer(Map.of(), "-ping", "2", "5678:other");
        fillIn("1234", "secret", "8443", "9999");
        click(button(frame, "Register"));
        awaitLog("attempt of reregister failed!");
        server.stop();
        server = Harness.xciServer(Map.of(), "-ping", "2", ACCOUNT);
        waitFor(() -> frame.getConnectionStatus() == ConnectionStatusType.CONNECTED, "the retried registration");
        server.await("<ucGetLoginStatusRequest><authEncoded>" + HASH + "</authEncoded>");
        assertEquals(HASH, frame.getAccount().getAuth());
        waitFor(() -> HASH.equals(registry("Authentication")), "the hash in the registry");
    }

    @Test
    void registerSendsTheHashOnlyWhenThePasswordDiffersFromTheStoredOne() throws Exception {
        waitFor(() -> HASH.equals(registry("Authentication")), "the hash in the registry");
        assertTrue(XCIClient.getInstance().register("1234", "127.0.0.1", "9999", HASH, "8443", "127.0.0.1"));
        assertTrue(XCIClient.getInstance().register("1234", "127.0.0.1", "9999", "secret", "8443", "127.0.0.1"));
        assertFalse(XCIClient.getInstance().register("1234", "127.0.0.1", "9999", "wrong", "8443", "127.0.0.1"));
    }

    @Test
    void ucLoginWaitsForTheServersNotification() throws Exception {
        EventQueue.invokeAndWait(() -> {
            frame.setUCName("john");
            frame.setUCPassword("ucpw");
        });
        if (button(frame, "UC Logout") != null) {
            click(button(frame, "UC Logout"));
            awaitButton("UC Login");
        }
        click(button(frame, "UC Login"));
        awaitButton("in progress...");
        awaitButton("UC Logout");
        server.await("<ucName>john@system</ucName>");
        waitFor(() -> "john".equals(registry("UCLogin")), "UCLogin in the registry");
        click(button(frame, "UC Logout"));
        awaitButton("UC Login");
        server.await("<ucLogoutRequest>");
    }

    @Test
    void ucNotificationsSetTheUcState() throws Exception {
        server.command("uc LOGIN_OK");
        awaitButton("UC Logout");
        server.command("uc LOGIN_FAILED Passphrase must be changed");
        awaitButton("UC Login");
        awaitLog("UC password expired, please change it in UC server!");
        server.command("uc LOGIN_OK");
        awaitButton("UC Logout");
        server.command("uc LOGIN_FAILED");
        awaitButton("UC Login");
        assertEquals(MainFrame.UCConnectionStatusType.UC_DISCONNECTED, frame.getUCConnectionStatus());
        server.command("uc LOGIN_OK");
        awaitButton("UC Logout");
        server.command("uc LOGOUT_OK");
        awaitButton("UC Login");
    }

    static JInternalFrame openChangePassword() throws Exception {
        menu("Change password");
        waitFor(() -> find(frame, JInternalFrame.class, f -> f.isVisible()) != null, "the change password window");
        return onEdt(() -> find(frame, JInternalFrame.class, f -> f.isVisible()));
    }

    static String changePassword(JInternalFrame window, String old, String fresh, String repeated) throws Exception {
        EventQueue.invokeAndWait(() -> {
            String[] values = {old, fresh, repeated};
            int i = 0;
            for (java.awt.Component field : window.getContentPane().getComponents()) {
                if (field instanceof JPasswordField) {
                    ((JPasswordField) field).setText(values[i++]);
                }
            }
        });
        click(button(window, "OK"));
        return dialogText();
    }

    @Test
    void changePasswordStoresTheNewHash() throws Exception {
        JInternalFrame window = openChangePassword();
        assertEquals("Password successfully changed", changePassword(window, "secret", "secret2", "secret2"));
        String newHash = Util.SHA1("XCIsecret2Tray");
        waitFor(() -> newHash.equals(registry("Authentication")), "the new hash in the registry");
        assertEquals(newHash, frame.getAccount().getAuth());
        assertEquals("Password change failed!", changePassword(openChangePassword(), "wrong", "secret3", "secret3"));
        assertEquals("Password successfully changed", changePassword(openChangePassword(), "secret2", "secret", "secret"));
        waitFor(() -> HASH.equals(registry("Authentication")), "the hash in the registry");
        EventQueue.invokeAndWait(() -> frame.setVisible(false));
    }

    @Test
    void changePasswordChecksItsFields() throws Exception {
        JInternalFrame window = openChangePassword();
        assertEquals("Old password is missing!", changePassword(window, " ", "a", "a"));
        assertEquals("New password is missing!", changePassword(window, "secret", "", "a"));
        assertEquals("Repeated password is missing!", changePassword(window, "secret", "a", ""));
        assertEquals("Repeated password does not match!", changePassword(window, "secret", "a", "b"));
        assertEquals("New and old passwords are the same!", changePassword(window, "secret", "secret", "secret"));
        click(button(window, "Cancel"));
        waitFor(() -> !window.isVisible() && !frame.internalFrameOpened, "the window to close");
        EventQueue.invokeAndWait(() -> frame.setVisible(false));
    }

    @Test
    void easyShareEasySeeAndEasyMailStartAtTheServer() throws Exception {
        menu("EasyShare");
        server.await("start startwebcollaboration for 1234");
        menu("EasySee");
        server.await("start callinfo for 1234");
        menu("EasyMail");
        server.await("start mailto for 1234");
    }

    @Test
    void logWindowShowsStepsWithoutPasswords() throws Exception {
        menu("Show");
        waitFor(() -> LogFrame.getInstance().isVisible(), "the log window");
        LogFrame.getInstance().writeLog("<register><authEncoded>" + HASH + "</authEncoded><ucPassword>ucpw</ucPassword></register>");
        String log = logText();
        assertTrue(log.contains("<authEncoded>VALUE_NOT_SHOWN</authEncoded><ucPassword>VALUE_NOT_SHOWN</ucPassword>"));
        assertFalse(log.contains(HASH) || log.contains("ucpw"));
        menu("Hide");
        waitFor(() -> !LogFrame.getInstance().isVisible(), "the log window to hide");
        menu("Clear");
        waitFor(() -> logText().isEmpty(), "an empty log");
        LogFrame.main(new String[0]);
        waitFor(() -> java.util.Arrays.stream(java.awt.Window.getWindows())
                .filter(w -> w instanceof LogFrame && w != LogFrame.getInstance()).anyMatch(java.awt.Window::isVisible), "the log window of LogFrame.main");
    }

    @Test
    void pingIsAnsweredPong() throws Exception {
        AdminConnection.lastPingReceived = new Date(0);
        try (Socket socket = new Socket("127.0.0.1", 9999)) {
            new PrintWriter(socket.getOutputStream(), true).println("<ping><pingTime>7</pingTime></ping>");
            String answer = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            assertTrue(answer.contains("<statusResponse><ack>PONG</ack></statusResponse>"), answer);
        }
        assertEquals(7000, AdminConnection.pingTime);
        assertTrue(System.currentTimeMillis() - AdminConnection.lastPingReceived.getTime() < 5000);
    }

    @Test
    void lostConnectionIsDeclaredAndRegisteredAgain() throws Exception {
        server.stop();
        awaitLog("Disconnected! Connection lost to XCI core!");
        assertTrue(frame.getTitle().endsWith("(Disconnected)"));
        server = Harness.xciServer(Map.of(), "-ping", "2", ACCOUNT);
        waitFor(() -> frame.getConnectionStatus() == ConnectionStatusType.CONNECTED, "the registration again");
        server.await("<register>");
    }

    @Test
    void trayCommandsStartTheirPrograms() throws Exception {
        Util.executeCommand(new String[] {"reg", "add", "HKCR\\http\\shell\\open\\command", "/ve",
            "/d", "\"" + Paths.get("stubs/browser").toAbsolutePath() + "\" \"%1\"", "/t", "REG_SZ", "/f"}, Util.ExecMode.Silent);
        Files.copy(Paths.get("stubs/owcses.exe"), Paths.get("target\\bin\\owcses.exe"), StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(STUB_LOG);
        server.command("cmd callto:5551234");
        awaitStubLog("rundll32.exe msconf.dll,CallToProtocolHandler 5551234");
        server.command("cmd https://example.invalid/x");
        awaitStubLog("browser https://example.invalid/x");
        server.command("cmd mailto:someone@example.invalid");
        awaitStubLog("mail-client mailto:someone@example.invalid");
        server.command("cmd fastviewer:https://fv.example.invalid&someone@example.invalid&Session %SESSION_ID%&Join %SESSION_ID%");
        awaitStubLog("owcses.exe /serverlist https://fv.example.invalid");
        awaitStubLog("mail-client mailto:someone@example.invalid?subject=Session%20");
        String mail = Files.readAllLines(STUB_LOG).stream().filter(l -> l.contains("subject=")).findFirst().get();
        String id = mail.substring(mail.indexOf("Session%20") + 10, mail.indexOf('&'));
        assertTrue(mail.endsWith("&body=Join%20" + id) && id.matches("\\d+"), mail);
    }

    static void awaitStubLog(String line) throws Exception {
        waitFor(() -> Files.exists(STUB_LOG) && Files.readAllLines(STUB_LOG).stream().anyMatch(l -> l.startsWith(line)), "\"" + line + "\" in " + STUB_LOG);
    }

    @Test
    void trayCommandsThatCannotRunAreLogged() throws Exception {
        Files.deleteIfExists(Paths.get("target\\bin\\owcses.exe"));
        Files.deleteIfExists(STUB_LOG);
        String[][] cases = {
            {"mailto:", "Email client cannot be started, nobody is connected to your phone!"},
            {"mailto:@nomailfound", "partner doesnt have any email address in LDAP database!"},
            {"mailto:@nouserinLDAP", "partner doesn't exist in LDAP database!"},
            {"fastviewer:bad", "Invalid fastviewer TrayCommand: fastviewer:bad"},
            {"fastviewer:https://fv.example.invalid&a@example.invalid&s&b", "processResponse() could not retrieve SessionID!"},
            {"gopher:x", "Unknown response type received!"},
        };
        for (String[] c : cases) {
            server.command("cmd " + c[0]);
            awaitLog(c[1]);
        }
        assertFalse(Files.exists(STUB_LOG));
    }
}
