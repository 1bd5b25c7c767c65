package src;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import harness.Harness;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurityTest {

    @TempDir
    Path dir;

    /** A self-signed certificate in a key store made by keytool, with the XCI server stand-in's password. */
    X509Certificate certificate(Path store, String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "xci", "-keyalg", "RSA", "-dname", "CN=test", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "xci-server"));
        command.addAll(List.of(options));
        new ProcessBuilder(command).inheritIO().start().waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, "xci-server".toCharArray());
        }
        return (X509Certificate) keyStore.getCertificate("xci");
    }

    @Test
    void trustManagerAcceptsOnlyAValidSelfSignedCertificate() throws Exception {
        HTTPX509TrustManager trust = new HTTPX509TrustManager(null);
        X509Certificate valid = certificate(dir.resolve("valid.p12"));
        X509Certificate expired = certificate(dir.resolve("expired.p12"), "-startdate", "-10d", "-validity", "1");
        trust.checkServerTrusted(new X509Certificate[] {valid}, "RSA");
        assertThrows(CertificateExpiredException.class, () -> trust.checkServerTrusted(new X509Certificate[] {expired}, "RSA"));
        assertThrows(CertificateException.class, () -> trust.checkServerTrusted(new X509Certificate[] {valid, valid}, "RSA"));
    }

    @Test
    void hostCheckRefusesACertificateForAnotherHost() throws Exception {
        certificate(dir.resolve("server.p12"), "-ext", "SAN=DNS:other.invalid");
        Harness.Child server = Harness.xciServer(Map.of("XCI_SERVER_HOME", dir.toString()), "1234:secret");
        try {
            assertThrows(SSLPeerUnverifiedException.class,
                    () -> XCIClient.getInstance().register("1234", "127.0.0.1", "9999", "secret", "8443", "127.0.0.1"));
        } finally {
            server.stop();
        }
    }
}
