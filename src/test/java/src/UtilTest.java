package src;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import src.Util.ExecMode;
import src.Util.FileMode;
import src.Util.FileType;

class UtilTest {

    @TempDir
    Path dir;

    @Test
    void compareNumberedStringsOrdersNumbersByValue() {
        List<String> names = new ArrayList<>(List.of("v10", "v9", "v09x", "v1.10", "v1.9", "b", "a"));
        names.sort(Util::compareNumberedStrings);
        assertEquals(List.of("a", "b", "v1.9", "v1.10", "v9", "v09x", "v10"), names);
        assertEquals(0, Util.compareNumberedStrings(null, ""));
    }

    @Test
    void filesAreFoundInNumberOrderCopiedWithBackupsAndDeleted() throws Exception {
        Path tree = Files.createDirectories(dir.resolve("tree/sub.txt"));
        for (String name : List.of("log10.txt", "log2.txt", "log1.TXT", "other.dat")) {
            Files.writeString(tree.getParent().resolve(name), name + "\n");
        }
        String folder = tree.getParent().toString();
        List<File> found = Util.searchFilesByExt(folder, "txt");
        assertEquals(List.of("log1.TXT", "log2.txt", "log10.txt"), found.stream().map(File::getName).collect(Collectors.toList()));
        assertEquals("log10.txt", Util.searchLastFileByExt(folder, "txt").getName());
        assertNull(Util.searchLastFileByExt(dir.resolve("none").toString(), "txt"));

        File copy = dir.resolve("copy.txt").toFile();
        assertTrue(Util.copyFile(found.get(0), copy, FileType.Text, FileMode.Rewrite));
        assertTrue(Util.copyFile(found.get(1), copy, FileType.Binary, FileMode.Rewrite));
        assertTrue(Util.copyFile(found.get(2), copy, FileType.Text, FileMode.Append));
        assertEquals("log2.txt\n\nlog10.txt\n", Files.readString(copy.toPath()));
        assertEquals("log2.txt\n", Files.readString(dir.resolve("copy.txt.0.bak")));
        assertEquals("log1.TXT\n", Files.readString(dir.resolve("copy.txt.1.bak")));
        Path program = Files.copy(Paths.get("/bin/true"), Files.createDirectories(dir.resolve("with space")).resolve("true"));
        assertTrue(Util.copyFile(program.toFile(), copy, FileType.Binary, FileMode.Rewrite));
        assertTrue(copy.canExecute());

        assertTrue(Util.deleteRecursive(tree.getParent().toFile()));
        assertFalse(Files.exists(tree.getParent()));
    }

    @Test
    void waitAllUpdatesWaitsAfterTheLastMarkAndRemovesTheMarks() {
        String marks = dir.resolve("updates").toString();
        long start = System.currentTimeMillis();
        Util.registerNewUpdate(marks);
        Util.waitAllUpdates(marks, 300);
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertFalse(Util.fileExists(marks));
    }

    @Test
    void configIsReadAndRewrittenWithItsChangesMarked() throws Exception {
        File config = dir.resolve("tray.conf").toFile();
        Files.writeString(config.toPath(), "# settings\nserver = one.example # first\nport=8443\nport=9999\nurl=https://x/?a=b\nold=1\n");
        assertEquals(Map.of("server", "one.example", "port", "8443", "url", "https://x/?a=b", "old", "1"), Util.readConfig(config, "=", "#"));

        HashMap<String, String> next = new HashMap<>(Map.of("server", "two.example", "port", "8443", "url", "https://x/?a=b", "debug", "on"));
        Util.writeConfig(config, "=", "#", next);
        assertEquals(next, Util.readConfig(config, "=", "#"));
        String text = Files.readString(config.toPath());
        assertTrue(text.startsWith("#Mod ID: 0 -- Time: "), text);
        assertTrue(text.contains("server=two.example ##0one.example # first"), text);
        assertTrue(text.contains("#port=9999 -- #0Duplicated."), text);
        assertTrue(text.contains("#old=1 -- #0Deleted."), text);
        assertTrue(text.contains("debug=on #-- #0Added."), text);
        File fresh = dir.resolve("fresh.conf").toFile();
        Util.writeConfig(fresh, "=", "#", next);
        assertEquals(next, Util.readConfig(fresh, "=", "#"));

        HashMap<String, String> flags = new HashMap<>(Map.of("a", "On", "b", " 1", "c", "true", "d", "yes"));
        assertTrue(Util.queryBool(flags, "a") && Util.queryBool(flags, "b") && Util.queryBool(flags, "c"));
        assertFalse(Util.queryBool(flags, "d") || Util.queryBool(flags, "missing"));
    }

    @Test
    void sha1IsTheHexDigest() throws Exception {
        assertEquals("a28a61b8e403c33a21332d6e888b511c4e408ff2", Util.SHA1("XCIsecretTray"));
        assertEquals(Util.SHA1("XCI\u00e9Tray"), Util.SHA1("XCI\u00e9Tray".getBytes("iso-8859-1")));
    }

    @Test
    void executeCommandKeepsQuotedArgumentsTogether() {
        assertEquals(List.of("<a b><c>"), Util.executeCommand("printf <%s> \"a b\" c", ExecMode.Silent));
        assertEquals(List.of(), Util.executeCommand("printf detached", ExecMode.Detach));
        assertEquals(List.of(), Util.executeCommand("no-such-program", ExecMode.Silent));
    }

    @Test
    void registryValuesAreReadBackAndDeleted() {
        String key = "HKEY_CURRENT_USER\\Software\\XCITrayTest\\";
        Util.executeCommand("reg add " + key + " /v Name /d \"a value\" /t REG_SZ /f", ExecMode.Silent);
        Util.executeCommand(new String[] {"reg", "add", key, "/ve", "/d", "\"/opt/browser\" \"%1\"", "/t", "REG_SZ", "/f"}, ExecMode.Silent);
        assertEquals("a value", Util.queryRegistry(key, "Name", "REG_SZ"));
        assertEquals("\"/opt/browser\" \"%1\"", Util.queryDefRegistryKey(key, "REG_SZ"));
        assertNull(Util.queryRegistry(key, "Other", "REG_SZ"));
        Util.deleteRegistry(key, "Name");
        assertNull(Util.queryRegistry(key, "Name", "REG_SZ"));
    }
}
