package syrenex;

import static harness.Harness.registry;
import static harness.Harness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import harness.Harness;
import harness.Harness.Child;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import src.Util;

/** The packaged jar started as its users start it, each in a process of its own. */
class TrayIT {

    final List<Child> children = new ArrayList<>();

    @BeforeEach
    void emptyRegistry() throws Exception {
        Files.deleteIfExists(Paths.get(System.getenv("XCITRAY_REGISTRY")));
    }

    @AfterEach
    void stop() throws Exception {
        for (Child child : children) {
            child.stop();
        }
    }

    Child tray() throws Exception {
        return tray("target/xcitray.jar");
    }

    Child tray(String jar) throws Exception {
        Child tray = new Child(Map.of(), Harness.java(), "-cp", jar + File.pathSeparator + "target/test-classes", "harness.Harness");
        children.add(tray);
        tray.await("ready");
        return tray;
    }

    static void storeAccount() {
        String[][] account = {{"PhoneNumber", "1234"}, {"Authentication", TrayTest.HASH}, {"ServerIP", "127.0.0.1"}, {"RemotePort", "8443"}};
        for (String[] value : account) {
            Util.executeCommand("reg add " + Harness.KEY + " /v " + value[0] + " /d " + value[1] + " /t REG_SZ /f", Util.ExecMode.Silent);
        }
    }

    @Test
    void startRegistersWithTheStoredAccountOnceTheServerIsUpAndRunsOnce() throws Exception {
        storeAccount();
        Child tray = tray();
        tray.await("EXCEPTION in register(): java.net.ConnectException");
        waitFor(() -> "true".equals(registry("stopable")), "stopable in the registry");
        Child server = Harness.xciServer(Map.of(), "-ping", "1", "1234:secret");
        children.add(server);
        tray.await("Successfully connected.");
        server.await("tray answered: <?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><statusResponse><ack>PONG</ack>");

        Child second = tray();
        second.command("dialog");
        second.await("dialog: An other instance is running or an other application uses 48167 port.");
        assertEquals(0, second.exitCode());
        assertTrue(tray.process.isAlive());
    }

    @Test
    void aboutShowsTheVersionOfThePackagedJar() throws Exception {
        Child tray = tray();
        tray.command("menu About");
        tray.command("dialog");
        tray.await("dialog: Version: " + System.getProperty("project.version"));
    }

    @Test
    void changePasswordIsOfferedOnlyOnceRegistered() throws Exception {
        Child tray = tray();
        tray.command("menu Change password");
        tray.await("Change password is not in the menu or not enabled");
    }

    @Test
    void easySeeStartsOwcsesBesideAJarInAFolderWithSpaces() throws Exception {
        Path folder = Files.createDirectories(Paths.get("target/with space"));
        Files.copy(Paths.get("target/xcitray.jar"), folder.resolve("xcitray.jar"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(Paths.get("stubs/owcses.exe"), Paths.get(folder + "\\bin\\owcses.exe"), StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(TrayTest.STUB_LOG);
        storeAccount();
        Child server = Harness.xciServer(Map.of(), "1234:secret");
        children.add(server);
        tray(folder + "/xcitray.jar").await("Successfully connected.");
        server.command("cmd fastviewer:https://fv.example.invalid&a@example.invalid&s&b");
        TrayTest.awaitStubLog("owcses.exe /serverlist https://fv.example.invalid");
    }

    @Test
    void exitEndsTheProgram() throws Exception {
        Child tray = tray();
        tray.command("menu Exit");
        assertEquals(0, tray.exitCode());
    }

    @Test
    void stopTrayEndsTheProgramFromThisMachineOnly() throws Exception {
        Child tray = tray();
        try (Socket other = new Socket()) {
            other.bind(new InetSocketAddress("127.0.0.2", 0));
            other.connect(new InetSocketAddress("127.0.0.1", 48167));
            new PrintWriter(other.getOutputStream(), true).println("<stopTray/>");
            tray.await("Stop request not from localhost, hence skip it!");
        }
        assertTrue(tray.process.isAlive());
        try (Socket local = new Socket("localhost", 48167)) {
            new PrintWriter(local.getOutputStream(), true).println("<stopTray/>");
            assertEquals(0, tray.exitCode());
        }
    }
}
