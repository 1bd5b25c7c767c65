/*
 * Runs a tray-resident Swing configuration window as a lazily created singleton that registers a
 * phone account with a server through XCIClient, reflects the connection state in the tray icon,
 * title and menu, and drives a UC login button. main queues startup on the event thread, which
 * starts the stop-socket listener, writes a registry flag, builds this frame hidden and starts a
 * RegisterThread. The Register button validates the fields, opens a socket to learn the local
 * address, calls XCIClient.register, and then calls registered(), which flips the title, icon,
 * menu items, ping timer and SocketServer together. connectionStatus, ucConnectionStatus, account,
 * timer and ownPortUsed are shared between the button handlers, the tray listeners and outside
 * callers. The popup item positions fixed in initTray are relied on by index in registered().
 */
package syrenex;

import cgn.msg.xml.xci.ResponseType;
import cgn.msg.xml.xci.Start;
import cgn.msg.xml.xci.StatusResponse;
import cgn.msg.xml.xci.UCGetLoginStatusRequest;
import cgn.msg.xml.xci.UCOriginatorType;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Timer;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

import src.AdminConnection;
import src.PingCheckTask;
import src.RegisterThread;
import src.SocketServer;
import src.StopSocketListener;
import src.Util;
import src.XCIAccount;
import src.XCIClient;

/**
 * This class represents the configuration dialog. Whenever the user configures,
 * register or execute something from the tray menu this class instance will be
 * used.
 * 
 */
public final class MainFrame extends JFrame 
{


    /**
     * Contains the version of the XCITray application.
     */
    public static String version = "Unknown";

    /**
     * Base registry key passed to Util.queryRegistry for the Authentication and PhoneNumber
     * values. The reg add commands in this class spell the same path out literally, so changing
     * only this constant changes where values are read but not where they are written.
     */
    public static final String XCITrayReg = "HKEY_CURRENT_USER\\Software\\Siemens\\XCITray\\";
    /**
     * Remembers if an instance of internal dialog is already opened.
     */
    boolean internalFrameOpened = false;
    /**
     * Tray menu with all the options
     */
    private PopupMenu popup = null;
    /**
     * Tray icon in the tray.
     */
    private TrayIcon trayIcon = null;
    /**
     * Tray
     */
    private SystemTray tray = null;
    /**
     * Timer that schedules PingCheckTask task.
     */
    private Timer timer = null;
    /** 
     * Timer for checking login in progress.
     */
    private Timer ucLoginTimer = null;
    /**
     * XCI account information used for registration.
     */
    private XCIAccount account = null;
    /**
     * This attribute is set when program connects or disconnects from the XCI.
     */
    private ConnectionStatusType connectionStatus = null;
    /**
     * Holds the UC login state. It is updated by ucLoggedIn, ucLoginInProgress and ucLoggedOut,
     * and can be set from outside through setUCConnectionStatus.
     */
    private UCConnectionStatusType ucConnectionStatus = null;
    /**
     * Sets if the OwnPort is already used or not.
     */
    private boolean ownPortUsed = false;
    /**
     * String shown at the the messageBox's title
     */
    public final static String appName = "OpenScape 4000 Phone Services";

    /**
     * Assigned once in main to the RegisterThread that is started there. RegisterActionPerformed
     * hands it the entered login data after a failed registration.
     */
    private static RegisterThread regThread;

    /**
     * Defines the connection statuses.
     */
    public enum ConnectionStatusType 
    {

        /**
         * Switched only through setConnectionStatus, which registered() calls on both success and
         * failure.
         */
        CONNECTED, DISCONNECTED
    };

    /**
     * XCIClient.ucLogin returns one of these. UC_LOGIN_IN_PROGRESS means the request was sent and
     * the result comes later, and UC_PASSWORD_EXPIRED is handled like a failed login.
     */
    public enum UCConnectionStatusType
    {
        UC_CONNECTED, UC_LOGIN_IN_PROGRESS, UC_PASSWORD_EXPIRED, UC_DISCONNECTED
    };

    /**
     * Builds the Swing components before the tray, so fields such as UCLogin and jLayeredPane1
     * already exist when later tray and registration callbacks use them. The frame starts out
     * disconnected.
     */
    public MainFrame() 
    {
        /**
         * Set default value for connectionStatus.
         */
        connectionStatus = ConnectionStatusType.DISCONNECTED;
        /**
         * Default value for ucConnectionStatus: UC_CONNECTED.
         */
        ucConnectionStatus = UCConnectionStatusType.UC_CONNECTED;

        initComponents();
        initTray();
        setTitle(appName + " (Disconnected)");
    }
    /**
     * Singleton pattern's instance method
     * @return the MainFrame instance
     */
    public static MainFrame getInstance() 
    {
        // The first call builds the whole frame and, through the constructor, the tray icon and
        // menu. Every later call returns that same object, which is why the tray listeners reach
        // the frame through this method.
        if (instance == null) 
        {
            instance = new MainFrame();
        }
        return instance;
    }

    public void setConnectionStatus(ConnectionStatusType status) 
    {
        connectionStatus = status;
    }

    public ConnectionStatusType getConnectionStatus() 
    {
        return connectionStatus;
    }

    public void setUCConnectionStatus (UCConnectionStatusType status)
    {
        ucConnectionStatus = status;
    }
    public UCConnectionStatusType getUCConnectionStatus ()
    {
        return ucConnectionStatus;
    }

    /**
     * Reads the live text field, so the result is whatever is typed now, which can differ from the
     * registered values kept in account.
     */
    public String getPhoneNumber() 
    {
        return phoneNumberField.getText();
    }

    public void setPhoneNumber(String phone) 
    {
        phoneNumberField.setText(phone);
    }

    /**
     * JPasswordField returns a char array, and it is turned into a String here.
     */
    public String getPassword() 
    {
        return new String(passwordField.getPassword());
    }

    public void setPassword(String pass) 
    {
        passwordField.setText(pass);
    }

    public String getUCName() 
    {
        return ucNameField.getText();
    }

    public void setUCName(String ucName)
    {
        ucNameField.setText(ucName);
    }

    public String getUCPassword()
    {
        return new String(ucPasswordField.getPassword());
    }

    public void setUCPassword(String ucPass)
    {
        ucPasswordField.setText(ucPass);
    }

    public String getServer() 
    {
        return serverField.getText();
    }

    public void setServer(String server) 
    {
        serverField.setText(server);
    }

    /**
     * Raw text with no validation. checkPortValidity is applied only in RegisterActionPerformed.
     */
    public String getRemotePort() 
    {
        return remotePortField.getText();
    }

    public void setRemotePort(String port) 
    {
        remotePortField.setText(port);
    }

    /**
     * registered() parses this same text again with Integer.parseInt to choose the SocketServer
     * port.
     */
    public String getOwnPort() 
    {
        return ownPortField.getText();
    }

    public void setOwnPort(String ownPort) {
        ownPortField.setText(ownPort);
    }

    /**
     * Null until a registration succeeds in RegisterActionPerformed. The Easy actions fall back to
     * registry values when it or its fields are null.
     */
    public XCIAccount getAccount() {
        return account;
    }

    public void setAccount(XCIAccount acc) {
        account = acc;
    }

    public TrayIcon getTrayIcon() {
        return trayIcon;
    }

    /**
     * Builds the tray icon and its popup menu. It returns early, with no tray at all, when
     * SystemTray is unsupported, and returns before attaching any listener when adding the icon
     * fails.
     */
    private void initTray() 
    {
        if (!SystemTray.isSupported()) 
        {
            System.out.println("SystemTray is not supported");
            return;
        }
        // Takes the Specification-Version of this package for the About dialog. version keeps
        // "Unknown" when that value is null or empty.
        Package myPackage = Package.getPackage("syrenex");
        String specificationVersion = myPackage.getSpecificationVersion();
        if (specificationVersion != null && !specificationVersion.equals("")) {
            version = specificationVersion;
        }
        popup = new PopupMenu();
        try 
        {
            // The inactive icon is shown until registered(true) swaps in the active one. A loading
            // failure is only logged.
            Image img = ImageIO.read(getClass().getResource("/src/resources/HP4KPSicon16x16inactive.png"));
            trayIcon = new TrayIcon(img);
            trayIcon.setToolTip(appName);
        } 
        catch (Exception e) 
        {
            LogFrame.getInstance().writeLog("Loading trayicon failed! " + e.getMessage());
        }
        tray = SystemTray.getSystemTray();
        // Create a popup menu components
        MenuItem configureItem = new MenuItem("Configure...");
        MenuItem changePassword = new MenuItem("Change password");
        // Change password and the three Easy items start disabled. registered(true) enables them
        // by menu index, and registered(false) disables them again.
        changePassword.setEnabled(false);
        MenuItem easyShareItem = new MenuItem("EasyShare");
        easyShareItem.setEnabled(false);
        MenuItem easySeeItem = new MenuItem("EasySee");
        easySeeItem.setEnabled(false);
        MenuItem easyMail = new MenuItem("EasyMail");
        easyMail.setEnabled(false);
        MenuItem about = new MenuItem("About");
        MenuItem exitItem = new MenuItem("Exit");
        Menu displayMenu = new Menu("Log");
        MenuItem logShow = new MenuItem("Show");
        MenuItem logHide = new MenuItem("Hide");
        MenuItem logClear = new MenuItem("Clear");
        //Add components to popup menu
        popup.add(configureItem);
        popup.add(changePassword);
        popup.addSeparator();
        popup.add(easyShareItem);
        popup.add(easySeeItem);
        popup.add(easyMail);
        popup.addSeparator();
        popup.add(displayMenu);
        {
            displayMenu.add(logShow);
            displayMenu.add(logHide);
            displayMenu.add(logClear);
        }
        popup.add(about);
        popup.add(exitItem);
        trayIcon.setPopupMenu(popup);
        try 
        {
            // SystemTray.add throws AWTException when the icon cannot be placed. The early return
            // then skips all listener setup, so no menu item reacts.
            tray.add(trayIcon);
        } 
        catch (AWTException e) 
        {
            LogFrame.getInstance().writeLog("EXCEPTION: TrayIcon could not be added. " + e);
            return;
        }
        // Set listeners for trayIcon and menu items.
        trayIcon.addActionListener(new ActionListener() 
        {

            @Override
            public void actionPerformed(ActionEvent e) 
            {
                // An action on the tray icon itself just brings up the configuration window.
                MainFrame.getInstance().setVisible(true);
            }
        });
        configureItem.addActionListener(new ActionListener() 
        {

            @Override
            public void actionPerformed(ActionEvent e) 
            {
                MainFrame.getInstance().setVisible(true);
            }
        });
        changePassword.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // internalFrameOpened prevents a second change-password frame from being added
                // while one is marked as open.
                if (!internalFrameOpened) {
                    if (!MainFrame.getInstance().isVisible()) {
                        MainFrame.getInstance().setVisible(true);
                    }
                    // Needs account to be set, because the phone number comes from the registered
                    // account rather than from the text field.
                    ChangePasswordFrame passwordFrame = new ChangePasswordFrame(MainFrame.this.getAccount().getPhone());
                    passwordFrame.setVisible(true);
                    jLayeredPane1.add(passwordFrame);
                    internalFrameOpened = true;
                    try {
                        passwordFrame.setSelected(true);
                        // Centers the internal frame, then raises it by 30 pixels. For example, a
                        // 406x300 frame and a 300x200 internal frame give x = (406-300)/2 = 53 and
                        // y = (300-200)/2-30 = 20.
                        int x = (MainFrame.getInstance().getWidth() - passwordFrame.getWidth()) / 2;
                        int y = (MainFrame.getInstance().getHeight() - passwordFrame.getHeight()) / 2 - 30;
                        passwordFrame.setLocation(x, y);
                    } catch (PropertyVetoException ex) {
                    }
                }
            }
        });
        logShow.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                LogFrame.getInstance().setVisible(true);
            }
        });
        logHide.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                LogFrame.getInstance().setVisible(false);
            }
        });
        logClear.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                LogFrame.getInstance().clearLog();
            }
        });
        exitItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Goes through exit() so the tray icon and both socket listeners are shut down
                // before the JVM ends.
                exit();
            }
        });
        easyShareItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                easyShareAction();
            }
        });
        easyMail.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                easyMailAction();
            }
        });
        easySeeItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                easySeeAction();
            }
        });
        about.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                MainFrame.getInstance().setVisible(true);
                // Makes the frame visible first so the dialog has a visible parent. version comes
                // from the package specification read in initTray.
                JOptionPane.showMessageDialog(MainFrame.getInstance(), "Version: " + version, appName, JOptionPane.INFORMATION_MESSAGE);
            }
        });
    }

    /**
     * Sends a "startwebcollaboration" Start request over sendHttps. It logs a StatusResponse whose
     * ack is not OK, ignores other response types and logs an IOException instead of rethrowing
     * it.
     */
    private void easyShareAction() {
        String authEncoded = null;
        // Each value falls back separately. An account with a phone number but a null auth sends
        // the registry Authentication value together with the account phone.
        if (account != null && account.getAuth() != null) {
            authEncoded = account.getAuth();
        } else {

            authEncoded = Util.queryRegistry(XCITrayReg, "Authentication", "REG_SZ");
        }
        String phone = null;
        if (account != null && account.getPhone() != null) {
            phone = account.getPhone();
        } else {
            phone = Util.queryRegistry(XCITrayReg, "PhoneNumber", "REG_SZ");
        }



        Start easyShare = new Start();
        easyShare.setAuthEncoded(authEncoded);
        easyShare.setCmd("startwebcollaboration");
        easyShare.setPhone(phone);
        try {
            Object response = XCIClient.getInstance().sendHttps(easyShare);
            if (response instanceof StatusResponse) {
                if (!(((StatusResponse) response).getAck()).equals(ResponseType.OK)) {
                    LogFrame.getInstance().writeLog("Negative response received for EasyShare!");
                }
            }
        } catch (IOException e) {
            LogFrame.getInstance().writeLog(e.getMessage());
        }
    }

    /**
     * Same flow as easyShareAction, but the command is "mailto" and the log message names
     * EasyMail.
     */
    private void easyMailAction() {
        String authEncoded = null;
        // Account values take priority over the registry values, and each one falls back on its
        // own.
        if (account != null && account.getAuth() != null) {
            authEncoded = account.getAuth();
        } else {

            authEncoded = Util.queryRegistry(XCITrayReg, "Authentication", "REG_SZ");
        }
        String phone = null;
        if (account != null && account.getPhone() != null) {
            phone = account.getPhone();
        } else {
            phone = Util.queryRegistry(XCITrayReg, "PhoneNumber", "REG_SZ");
        }



        Start easyMail = new Start();
        easyMail.setAuthEncoded(authEncoded);
        easyMail.setCmd("mailto");
        easyMail.setPhone(phone);
        try {
            Object response = XCIClient.getInstance().sendHttps(easyMail);
            if (response instanceof StatusResponse) {
                if (!(((StatusResponse) response).getAck()).equals(ResponseType.OK)) {
                    LogFrame.getInstance().writeLog("Negative response received for EasyMail!");
                }
            }
        } catch (IOException e) {
            LogFrame.getInstance().writeLog(e.getMessage());
        }
    }

    /**
     * Same flow as the other Easy actions, with the command "callinfo".
     */
    private void easySeeAction() {
        String authEncoded = null;
        if (account != null && account.getAuth() != null) {
            authEncoded = account.getAuth();
        } else {
            authEncoded = Util.queryRegistry(XCITrayReg, "Authentication", "REG_SZ");
        }
        String phone = null;
        if (account != null && account.getPhone() != null) {
            phone = account.getPhone();
        } else {
            phone = Util.queryRegistry(XCITrayReg, "PhoneNumber", "REG_SZ");
        }
        Start easySee = new Start();
        easySee.setAuthEncoded(authEncoded);
        easySee.setCmd("callinfo");
        easySee.setPhone(phone);
        try {
            Object response = XCIClient.getInstance().sendHttps(easySee);
            if (response instanceof StatusResponse) {
                if (!(((StatusResponse) response).getAck()).equals(ResponseType.OK)) {
                    LogFrame.getInstance().writeLog("Negative response received for EasySee!");
                }
            }
        } catch (IOException e) {
            LogFrame.getInstance().writeLog(e.getMessage());
        }
    }

    /**
     * Switches the whole UI and the background services between connected and disconnected in one
     * place. The own port is parsed from the text field at call time, so the SocketServer started
     * or stopped is the one for the port currently typed.
     */
    public void registered(boolean success, String message) 
    {
        int ownPort = Integer.parseInt(ownPortField.getText());
        if (success) 
        {
            setTitle(appName + " (Connected)");
            setConnectionStatus(ConnectionStatusType.CONNECTED);
            // Indexes 1, 3, 4 and 5 are Change password, EasyShare, EasySee and EasyMail according
            // to the add order in initTray. Reordering that menu shifts these.
            popup.getItem(1).setEnabled(true); //changePassword
            popup.getItem(3).setEnabled(true);
            popup.getItem(4).setEnabled(true);
            popup.getItem(5).setEnabled(true);
            try 
            {
                Image img = ImageIO.read(getClass().getResource("/src/resources/HP4KPSicon16x16.png"));
                trayIcon.setImage(img);
            } 
            catch (Exception e) 
            {
                LogFrame.getInstance().writeLog("Loading trayicon failed! " + e.getMessage());
            }
            // UC login is offered only while registered. The failure branch disables the button
            // again.
            UCLogin.setEnabled (true);
            // Cancels an earlier timer so repeated registrations do not stack ping tasks. A
            // cancelled java.util.Timer cannot be reused, so a new one is always created.
            if (timer != null) 
            {
                timer.cancel();
            }
            timer = new Timer();
            Date date = new Date();
            PingCheckTask task = new PingCheckTask();
            // The first ping check runs 10 000 ms after now, then every 10 000 ms. For example, a
            // registration at time T gives checks at T+10 s, T+20 s and so on.
            long firstExecution = date.getTime() + 10000;
            Date firstExecutionDate = new Date(firstExecution);
            timer.schedule(task, firstExecutionDate, 10000);
            // AdminConnection.lastPingReceived is set to the same moment used as the base for the
            // first check.
            AdminConnection.lastPingReceived = date;
            // Starts a listener only if none is initialized for this port, so registering again on
            // the same port does not start a second one.
            if (!SocketServer.isInitialized(ownPort)) {
                SocketServer.getInstance(ownPort).start();
                LogFrame.getInstance().writeLog("Start listening on port: " + ownPort);
            }
            LogFrame.getInstance().writeLog("Successfully connected.");
        } 
        else 
        {
            setTitle(appName + " (Disconnected)");
            setConnectionStatus(ConnectionStatusType.DISCONNECTED);
            popup.getItem(1).setEnabled(false);
            popup.getItem(3).setEnabled(false);
            popup.getItem(4).setEnabled(false);
            popup.getItem(5).setEnabled(false);
            try {
                // Restores the inactive icon. Unlike the success branch, only IOException is
                // caught here.
                Image img = ImageIO.read(getClass().getResource("/src/resources/HP4KPSicon16x16inactive.png"));
                trayIcon.setImage(img);
            } catch (IOException e) {
                LogFrame.getInstance().writeLog("Loading trayicon failed! " + e.getMessage());
            }

            UCLogin.setEnabled (false);

            // Only cancels the timer. The field keeps the cancelled instance until the next
            // successful registration replaces it.
            if (timer != null) {
                timer.cancel();
            }
            // Stops a listener only when one is initialized for the port now in the field.
            if (SocketServer.isInitialized(ownPort)) {
                SocketServer.getInstance(ownPort).stopListening();
                LogFrame.getInstance().writeLog("Stop listening on port: " + ownPort);
            }
            // message is the caller's reason, for example the port text from portAlreadyUsed or
            // the exception text from RegisterActionPerformed.
            LogFrame.getInstance().writeLog("Disconnected! " + message);
        }
    }

    /**
     * Always re-enables the button and cancels a pending ucLoginTimer, then sets the button text.
     * UCLoginActionPerformed decides between login and logout from that text, so the text is the
     * effective UC state.
     */
    public void ucLoggedIn (boolean success)
    {
        UCLogin.setEnabled (true);
        if (ucLoginTimer != null)
        ucLoginTimer.cancel();

        if (success)
        {
            UCLogin.setText("UC Logout");
            ucConnectionStatus = UCConnectionStatusType.UC_CONNECTED;
            String ucName = getUCName();
            // Stores the UC name as typed in the field, without the "@system" suffix that
            // UCLoginActionPerformed adds for the request.
            Util.executeCommand("reg add HKEY_CURRENT_USER\\Software\\Siemens\\XCITray\\ /v UCLogin /d "  + ucName + " /t REG_SZ /f", Util.ExecMode.Detach);

        }
        else
        {
            UCLogin.setText("UC Login");
            ucConnectionStatus = UCConnectionStatusType.UC_DISCONNECTED;
        }
  
    }

    /**
     * Disables the button so it cannot be clicked again while waiting. A later ucLoggedIn call
     * re-enables it.
     */
    public void ucLoginInProgress()
    {
        UCLogin.setText("in progress...");
        UCLogin.setEnabled (false);
        setUCConnectionStatus (UCConnectionStatusType.UC_LOGIN_IN_PROGRESS);
    }

    /**
     * Unlike ucLoggedIn, this leaves the button's enabled state and ucLoginTimer untouched.
     */
    public void ucLoggedOut()
    {
        UCLogin.setText("UC Login");
        ucConnectionStatus = UCConnectionStatusType.UC_DISCONNECTED;
    }
    /**
     * Write the account data to the Windows Registry.
     * @param phone Phone number
     * @param authEncoded hashed authentication
     * @param serverIP XCI server  address
     * @param remotePort XCI server port
     */
    public void writeAccountToRegistry(String phone, String authEncoded, String serverIP, String remotePort) 
    {
        // Each value is written with the Windows reg tool: /v names the value, /d gives the data,
        // /t sets its type and /f overwrites without asking. Detach mode is passed to
        // Util.executeCommand for each of the four commands.
        Util.executeCommand("reg add HKEY_CURRENT_USER\\Software\\Siemens\\XCITray\\ /v PhoneNumber /d "  + phone + " /t REG_SZ /f", Util.ExecMode.Detach);
        Util.executeCommand("reg add HKEY_CURRENT_USER\\Software\\Siemens\\XCITray\\ /v Authentication  /d "  + authEncoded + " /t REG_SZ /f", Util.ExecMode.Detach);
        Util.executeCommand("reg add HKEY_CURRENT_USER\\Software\\Siemens\\XCITray\\ /v ServerIP  /d "  + serverIP + " /t REG_SZ /f", Util.ExecMode.Detach);
        Util.executeCommand("reg add HKEY_CURRENT_USER\\Software\\Siemens\\XCITray\\ /v RemotePort  /d "  + remotePort + " /t REG_SZ /f", Util.ExecMode.Detach);
    }

    protected static Image createImage(String path, String description) {
        // Loads through the ImageIcon(String, String) constructor, which treats path as a file
        // name.
        return new ImageIcon(path, description).getImage();
    }

    /**
     * Call this function if the own port is already used.
     */
    public void portAlreadyUsed(int port) {
        // Marks the frame disconnected before telling the user. The flag is set last and is
        // cleared again at the start of every RegisterActionPerformed call.
        registered(false, "Port " + port + " is already used. Please, choose other one!");
        showMessage("Registration failed", "Port " + port + " is already used. Please, choose other one!");
        ownPortUsed = true;
    }

    public void otherInstanceIsRunning() {
        // Reports the port held by StopSocketListener and then ends the JVM with status 0.
        JOptionPane.showMessageDialog(this, "An other instance is running or an other application uses " + StopSocketListener.port + " port. " + MainFrame.appName + " coulnd't start.", MainFrame.appName, JOptionPane.ERROR_MESSAGE);
        System.out.println("An other instance is running or an other application is using " + StopSocketListener.port + " port. " + MainFrame.appName + " coulnd't start.");
        System.exit(0);
    }

    private void showMessage(String trayMessage, String messageBoxMessage) {
        // Uses a tray balloon while the window is hidden and a modal dialog while it is shown.
        if (!isVisible()) {
            trayIcon.displayMessage(appName, trayMessage, TrayIcon.MessageType.ERROR);
        } else {
            JOptionPane.showMessageDialog(this, messageBoxMessage, MainFrame.appName, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Check if the given string is a valid port number.
     * @param portNumber String
     * @return true: it is valid.
     */
    private boolean checkPortValidity(String portNumber) {
        // Non-numeric text and out-of-range numbers both end in the catch block. For example, ""
        // and "abc" fail to parse, "0" and "70000" are thrown out by the range check, and "8080"
        // passes.
        try {
            int port = Integer.parseInt(portNumber);
            if (port < 1 || port > 65535) {
                throw new Exception();
            }

        } catch (Exception ex) {
            LogFrame.getInstance().writeLog(portNumber + " is not a valid port number.");
            showMessage("Registration failed", portNumber + " is not a valid port number.");
            return false;
        }
        return true;
    }

    /**
     * Tells whether the own port is already used.
     * @return true: the own port is already used.
     */
    public boolean isOwnPortUsed() {
        return ownPortUsed;
    }

    private void initComponents() {
        // Builds two areas: a button bar placed at the bottom and a form panel inside a layered
        // pane in the center, where internal frames such as the change-password frame are later
        // added.
        jPanel1 = new JPanel();
        Register = new JButton();
        UCLogin = new JButton();
        Cancel = new JButton();
        jSeparator1 = new JSeparator();
        jLayeredPane1 = new JLayeredPane();
        jPanel2 = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        jLabel7 = new JLabel();
        phoneNumberField = new JTextField();
        serverField = new JTextField();
        remotePortField = new JTextField();
        ownPortField = new JTextField();
        ucNameField = new JTextField();
        passwordField = new JPasswordField();
        ucPasswordField = new JPasswordField();
        jSeparator2 = new JSeparator();

        // Sizes match the 406-pixel width given to the panels below.
        setMinimumSize(new Dimension(406, 300));
        setResizable(false);

        jPanel1.setBackground(new Color(153, 153, 153));
        jPanel1.setPreferredSize(new Dimension(406, 40));

        Register.setText("Register");
        Register.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                RegisterActionPerformed(evt);
            }
        });

        UCLogin.setText("UC Login");
        // Stays disabled until registered(true) enables it.
        UCLogin.setEnabled(false);
        /**
         * If this button pushed, will be a try logged into UC, or log out UC.
         * This button changing the name dynamically (UC Login/UC Logout)
         */
        UCLogin.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                UCLoginActionPerformed(evt);
            }
        });

        Cancel.setText("Cancel");
        // The action command is set, but CancelActionPerformed does not read it.
        Cancel.setActionCommand("ChangePassword");
        Cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                CancelActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(Register)
                .addGap(18, 18, 18)
                .addComponent(UCLogin)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 155, Short.MAX_VALUE)
                .addComponent(Cancel)
                .addContainerGap())
            .addComponent(jSeparator1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 406, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addGap(1, 1, 1)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(Cancel)
                    .addComponent(Register)
                    .addComponent(UCLogin))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        getContentPane().add(jPanel1, BorderLayout.PAGE_END);

        jLayeredPane1.setMaximumSize(new Dimension(406, 260));
        jLayeredPane1.setMinimumSize(new Dimension(406, 260));

        jPanel2.setMaximumSize(new Dimension(406, 260));
        jPanel2.setMinimumSize(new Dimension(406, 260));
        jPanel2.setPreferredSize(new Dimension(406, 260));

        jLabel1.setText("Phone number");

        jLabel2.setText("Password");

        jLabel3.setText("Server");

        jLabel4.setText("Remote port");

        jLabel5.setText("Own port");

        jLabel6.setText("OpenScape UC User Name");

        jLabel7.setText("OpenScape UC Password");

        // Default own port that registration uses unless it is changed.
        ownPortField.setText("9999");

        passwordField.setColumns(10);

        ucPasswordField.setColumns(10);

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(50, 50, 50)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jSeparator2, GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel2)
                            .addComponent(jLabel1)
                            .addComponent(jLabel3)
                            .addComponent(jLabel4)
                            .addComponent(jLabel5))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 96, Short.MAX_VALUE)
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(passwordField)
                            .addComponent(serverField)
                            .addComponent(phoneNumberField, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 175, Short.MAX_VALUE)
                            .addComponent(remotePortField, GroupLayout.Alignment.TRAILING)
                            .addComponent(ownPortField, GroupLayout.Alignment.TRAILING)))
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                    .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jLabel6)
                        .addComponent(jLabel7))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 38, Short.MAX_VALUE)
                    .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                        .addComponent(ucPasswordField)
                        .addComponent(ucNameField, GroupLayout.DEFAULT_SIZE, 175, Short.MAX_VALUE))))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(phoneNumberField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(serverField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(remotePortField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(ownPortField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel5))
                .addGap(18, 18, 18)
                .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 3, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 13, Short.MAX_VALUE)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(ucNameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel6))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel7)
                    .addComponent(ucPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(36, 36, 36))
        );

        // JLayeredPane has no layout manager by default, so the panel needs explicit bounds.
        // Without them it would have zero size and not appear.
        jPanel2.setBounds(0, 0, 400, 260);
        jLayeredPane1.add(jPanel2, JLayeredPane.DEFAULT_LAYER);

        getContentPane().add(jLayeredPane1, BorderLayout.CENTER);

        // Sizes the frame from its components' preferred and minimum sizes.
        pack();
    }                       

    /**
     * The action is chosen by the current button text, "UC Login" or "UC Logout". Any other text,
     * such as "in progress...", does nothing once the name check passes.
     */
    private void UCLoginActionPerformed (ActionEvent evt)
    {
        String ucName = ucNameField.getText();
        if (ucName == null || ucName.trim().equals("")) {
            JOptionPane.showMessageDialog(this, "UC name is missing!", appName, JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Adds a default domain to a bare name. For example, "user1" becomes "user1@system", while
        // "user1@corp" is sent unchanged.
        if (!ucName.contains("@"))
        ucName = ucName +"@system";      
        String phoneNumber = phoneNumberField.getText();
        String ucPassword = new String(ucPasswordField.getPassword());
        if (UCLogin.getText().equals("UC Login"))
        {

            // The password is required only for login. Logout needs only the phone number.
            if (ucPassword == null || ucPassword.trim().equals("")) {
            JOptionPane.showMessageDialog(this, "UC passsword is missing!", appName, JOptionPane.WARNING_MESSAGE);
            return;
                }
            
            // The phone number is read from the field, not from account.
            UCConnectionStatusType result = XCIClient.getInstance().ucLogin(phoneNumber, ucName, ucPassword);
                if (result  == UCConnectionStatusType.UC_LOGIN_IN_PROGRESS)
                {//Sent successfully.
                    LogFrame.getInstance().writeLog("UC Login in progress, waiting for notification...");
                    // Leaves the button disabled until a later ucLoggedIn call resolves the login.
                    ucLoginInProgress();
                }
                else if (result == UCConnectionStatusType.UC_CONNECTED)
                {
                    ucLoggedIn(true);
                    LogFrame.getInstance().writeLog("UC Login succeeded.");
                }
                else if (result == UCConnectionStatusType.UC_PASSWORD_EXPIRED)
                {
                    //Login failed
                    ucLoggedIn(false);
                    LogFrame.getInstance().writeLog("UC Password expired, must be changed in UC server!");
                }
                else
                {
                   //Login failed
                    ucLoggedIn(false);
                    LogFrame.getInstance().writeLog("UC Login failed!");
                }
        }
        else if (UCLogin.getText().equals("UC Logout"))
        {
            // On success the button goes back to "UC Login". On failure ucLoggedIn(true) keeps it
            // at "UC Logout" so the user can try again.
            if (XCIClient.getInstance().ucLogout(phoneNumber))
            {//Sent successfully.
                ucLoggedIn(false);
                LogFrame.getInstance().writeLog("UC Logout succeeded.");
            }
            else
            {
                //Logout failed
                ucLoggedIn(true);
                LogFrame.getInstance().writeLog("UC Logout failed!");
            }
        }
        
    }
    private void RegisterActionPerformed(java.awt.event.ActionEvent evt) 
    {
        // All five values are read from the fields at click time.
        String phone = getPhoneNumber();
        String serverIP = getServer();
        String remotePort = getRemotePort();
        String ownPort = getOwnPort();
        String auth = getPassword();

        // Cleared before each attempt so only a port conflict found during this attempt leaves it
        // set.
        this.ownPortUsed = false;
        // The own port is not in this check, but checkPortValidity below rejects an empty one. A
        // missing mandatory field is only logged, with no dialog.
        if (phone == null || phone.trim().equals("") || serverIP == null || serverIP.trim().equals("") || remotePort == null || remotePort.trim().equals("") || auth == null || auth.trim().equals("")) 
            {
            LogFrame.getInstance().writeLog("RegisterActionPerformed(): mandatory parameter is missing!");
            return;
            }

        //Check OwnPort and Remoteport is a valid number
        if (!checkPortValidity(remotePort) || !checkPortValidity(ownPort)) 
            {
            return;
            }
        boolean success = false;
        //Get our own IP address
        String ownIP = null;
        try 
            {
                //Connect to the server to learn the local address used towards it
                Socket fakeSocket = new Socket(serverIP, Integer.parseInt(remotePort));
                // The local address of the connected socket is the one passed to register as
                // ownIP, together with ownPort. If the connection fails, the method returns
                // without registering.
                InetAddress i = fakeSocket.getLocalAddress();
                ownIP = i.getHostAddress();
                fakeSocket.close();
                LogFrame.getInstance().writeLog("RegisterActionPerformed(): own IP address: " + ownIP);
            } catch (IOException ex) 
            {
                LogFrame.getInstance().writeLog("EXCEPTION in RegisterActionPerformed(): " + ex);
                return;
            }
        //Send register
        try 
        {
            // Any exception thrown from here down to the status request, including from
            // registered() or the registry helpers, lands in the catch block below.
            success = XCIClient.getInstance().register(phone, ownIP, ownPort, auth, remotePort, serverIP);
            if (success) 
            {
                // If the stored Authentication value is missing or differs from the typed text,
                // the typed text is replaced by Util.SHA1 over it with fixed text before and
                // after. Text equal to the stored value is used unchanged, so it is not
                // transformed a second time.
                String password = Util.queryRegistry(XCITrayReg, "Authentication", "REG_SZ");
                if (password == null || !password.equals(auth)) 
                    {
                    auth = Util.SHA1("XCI" + auth + "Tray");
                    }
                // account is set before registered(true) runs, so the enabled Change password item
                // can read its phone number.
                account = new XCIAccount(phone, serverIP, remotePort, auth);
                registered(true, null);
                // The registry values are written only after a successful registration. The Easy
                // actions later fall back to them.
                writeAccountToRegistry(phone, auth, serverIP, remotePort);
                //Check UCLogin status
                UCGetLoginStatusRequest getLoginStatus = new UCGetLoginStatusRequest();
                // Asks the server for the current UC login state with the same auth and phone
                // number. An I/O failure is logged and the method returns with the registration
                // still in place.
                getLoginStatus.setAuthEncoded(auth);
                getLoginStatus.setDevice(phone);
                getLoginStatus.setOriginator(UCOriginatorType.TRAY);
                Object response = null;
                try
                {
                response = XCIClient.getInstance().sendHttps(getLoginStatus);
                } catch (IOException e)
                {
                LogFrame.getInstance().writeLog("EXCEPTION in RegisterActionPerformed(): sending UCGetLoginStatusRequest failed! " + e);
                return;
                }
                // Only a StatusResponse with an OK ack counts as logged in. Any other response
                // sets the button to "UC Login".
                if (response instanceof StatusResponse && ((StatusResponse)response).getAck() == ResponseType.OK)
                {
                    ucLoggedIn(true);
                    LogFrame.getInstance().writeLog("UC login succeeded.");
                }
                else
                {
                    ucLoggedOut();
                }
            } 
            else 
            {
                // Disconnects and informs the user. The entered data is then handed to regThread.
                registered(false, "Registration failed!");
                showMessage("Registration failed", "Could not register at XCI!");
                // Hand the login data to the register thread for retrying
                regThread.setLoginDatas(phone, auth, serverIP, remotePort, getUCName());
            }            
        }
        catch (Exception e) {
                // The exception text becomes the message that registered() logs.
                registered(false, e.toString());
                showMessage("Registration failed", "Could not register at XCI!");
        }   
    }

    private void CancelActionPerformed(java.awt.event.ActionEvent evt) 
    {
        // Only hides the singleton, so the field values and internal frames stay for the next time
        // it is shown.
        getInstance().setVisible(false);
    }



    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Runs all startup on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                //Create and start stop socket listener to listen for another instance
                new Thread(StopSocketListener.getInstance()).start();
                //Mark the running application as stopable in the registry
                Util.executeCommand("reg add HKEY_CURRENT_USER\\Software\\Siemens\\XCITray\\ /v stopable /d true /t REG_SZ /f", Util.ExecMode.Detach);
                try 
                {
                    // Runs before the first MainFrame.getInstance call, so the frame's components
                    // are created with the system look and feel.
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (Exception e) {
                    LogFrame.getInstance().writeLog("EXCEPTION: main(): " + e.getMessage());
                }
                MainFrame.getInstance().setLocationRelativeTo(null);
                // The application starts with only the tray icon. The window opens from the tray
                // menu.
                MainFrame.getInstance().setVisible(false);
                LogFrame.getInstance().setVisible(false);
                // Started after the frame exists, since RegisterActionPerformed and other callers
                // reach the frame through getInstance.
                regThread = new RegisterThread();
                new Thread(regThread).start();
            }
        });
    }

    /**
     * Removes the tray icon and stops the stop-socket listener and the SocketServer before ending
     * the JVM with status 0.
     */
    public void exit() {
        tray.remove(trayIcon);
        StopSocketListener.getInstance().stopListening();
        SocketServer.stopInstance();
        System.exit(0);
    }
    /**
     * Backing field for getInstance. It stays null until the first call.
     */
    static MainFrame instance = null;
    // Variables declaration - do not modify                                         
    private JButton Cancel;
    private JButton Register;
    /**
     * Its text doubles as UC state. "UC Login", "UC Logout" and "in progress..." are set by
     * ucLoggedIn, ucLoggedOut and ucLoginInProgress.
     */
    private JButton UCLogin;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    /**
     * Holds the form panel in its default layer and receives the change-password internal frame.
     */
    private JLayeredPane jLayeredPane1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    /**
     * Starts at "9999". registered() parses it for the SocketServer port.
     */
    private JTextField ownPortField;
    private JPasswordField passwordField;
    private JTextField phoneNumberField;
    private JTextField remotePortField;
    private JTextField serverField;
    private JTextField ucNameField;
    private JPasswordField ucPasswordField;
    // End of variables declaration                   

}
