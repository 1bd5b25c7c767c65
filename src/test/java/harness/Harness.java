package harness;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import src.Util;
import syrenex.LogFrame;
import syrenex.MainFrame;

/**
 * What the tests share: child processes (the XCI server stand-in, the tray itself), waiting for
 * a state, and the running program's buttons, tray menu, dialogs, log and registry values.
 * Its main() runs the tray as MainFrame.main does and takes commands on standard input:
 * "menu LABEL" fires a tray menu item, "dialog" prints the open dialog's message and closes it;
 * every log line is echoed to standard output. It lives outside package syrenex, which the
 * packaged jar's manifest describes.
 */
public final class Harness {

    public static final String KEY = "HKEY_CURRENT_USER\\Software\\Siemens\\XCITray\\";

    public static void main(String[] args) throws Exception {
        MainFrame.main(args);
        EventQueue.invokeAndWait(() -> {
        });
        onEdt(() -> find(LogFrame.getInstance(), JTextArea.class, c -> true)).getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                try {
                    System.out.print("log: " + e.getDocument().getText(e.getOffset(), e.getLength()));
                } catch (Exception ex) {
                    System.out.println(ex);
                }
            }

            public void removeUpdate(DocumentEvent e) {
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.startsWith("menu ")) {
                menu(line.substring(5));
            } else if (line.equals("dialog")) {
                System.out.println("dialog: " + dialogText());
            }
        }
    }

    /** A child process whose console the test writes and whose output it waits for. */
    public static final class Child {
        public final Process process;
        private final PrintWriter console;
        private final List<String> output = new CopyOnWriteArrayList<>();

        public Child(Map<String, String> env, String... command) throws IOException {
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
            builder.environment().putAll(env);
            process = builder.start();
            console = new PrintWriter(process.getOutputStream(), true);
            Thread reader = new Thread(() -> {
                try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = out.readLine()) != null) {
                        output.add(line);
                    }
                } catch (IOException e) {
                    output.add(e.toString());
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        public void command(String line) {
            console.println(line);
        }

        public void await(String text) throws Exception {
            waitFor(() -> output.stream().anyMatch(l -> l.contains(text)), "output \"" + text + "\" in " + output);
        }

        public void forget() {
            output.clear();
        }

        public int exitCode() throws Exception {
            waitFor(() -> !process.isAlive(), "the end of the process");
            return process.exitValue();
        }

        public void stop() throws InterruptedException {
            process.destroy();
            process.waitFor();
        }
    }

    public static String java() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    /** The XCI server stand-in on 127.0.0.1:8443, with the given extra environment and arguments. */
    public static Child xciServer(Map<String, String> env, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(java(), "stubs/XciServer.java", "-port", "8443"));
        command.addAll(Arrays.asList(args));
        Child server = new Child(env, command.toArray(new String[0]));
        server.await("listening");
        return server;
    }

    public static void waitFor(Callable<Boolean> condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what);
            }
            Util.sleep(100);
        }
    }

    public static <T> T onEdt(Callable<T> task) throws Exception {
        List<T> result = new ArrayList<>();
        EventQueue.invokeAndWait(() -> {
            try {
                result.add(task.call());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result.get(0);
    }

    public static <T extends Component> T find(Container root, Class<T> type, java.util.function.Predicate<T> match) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static AbstractButton button(Container root, String text) throws Exception {
        return onEdt(() -> find(root, AbstractButton.class, b -> b.getText().equals(text)));
    }

    /** Clicks later, on the event thread, as a user does: a dialog it opens does not block the test. */
    public static void click(AbstractButton button) {
        EventQueue.invokeLater(button::doClick);
    }

    /** Fires the enabled tray menu item with this label, as a click on it does. */
    public static void menu(String label) throws Exception {
        MenuItem item = onEdt(() -> item(MainFrame.getInstance().getTrayIcon().getPopupMenu(), label));
        if (item == null || !item.isEnabled()) {
            throw new AssertionError(label + " is not in the menu or not enabled");
        }
        EventQueue.invokeLater(() -> {
            for (ActionListener listener : item.getActionListeners()) {
                listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
            }
        });
    }

    private static MenuItem item(Menu menu, String label) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            MenuItem item = menu.getItem(i);
            MenuItem found = item instanceof Menu ? item((Menu) item, label) : null;
            if (label.equals(item.getLabel()) || found != null) {
                return found != null ? found : item;
            }
        }
        return null;
    }

    /** Waits for a message dialog, returns its message and closes it with OK. */
    public static String dialogText() throws Exception {
        List<JOptionPane> panes = new ArrayList<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && find((JDialog) w, JOptionPane.class, p -> true) != null) {
                    panes.add(find((JDialog) w, JOptionPane.class, p -> true));
                    return true;
                }
            }
            return false;
        }, "a dialog");
        JOptionPane pane = panes.get(0);
        String message = String.valueOf(pane.getMessage());
        EventQueue.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        waitFor(() -> !pane.isShowing(), "the dialog to close");
        return message;
    }

    public static String logText() throws Exception {
        return onEdt(() -> find(LogFrame.getInstance(), JTextArea.class, c -> true).getText());
    }

    public static String registry(String name) {
        return Util.queryRegistry(KEY, name, "REG_SZ");
    }
}
