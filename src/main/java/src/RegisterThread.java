/*
 * Registers this tray client with the XCI server in a retry loop on its own thread. init() loads
 * the login data from the registry and pushes it to MainFrame. register() then repeats three steps
 * until setRun() clears the run flag: it finds the local IP, calls XCIClient.register, and on
 * success stores the account and queries the UC login status. setLoginDatas() stops a running
 * loop, waits for it to finish, and restarts it on a new thread with new data. The thread is
 * started by callers, or by setLoginDatas().
 */
package src;

import cgn.msg.xml.xci.ResponseType;
import cgn.msg.xml.xci.StatusResponse;
import cgn.msg.xml.xci.UCGetLoginStatusRequest;
import cgn.msg.xml.xci.UCOriginatorType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import syrenex.LogFrame;
import syrenex.MainFrame;

public class RegisterThread implements Runnable {

    /**
     * Field initializers such as ownIp = null run before this body, so init() sees the fields in
     * their default state.
     */
    public RegisterThread() {
        init();
    }

    private String ownIp = null;
    private MainFrame mainFrame;

    private String phone;
    private String password;
    private String serverIP;
    private String remotePort;
    private String ucName;

    /**
     * Loop condition for register(); it is only set through setRun, which may turn a request to
     * run into false.
     */
    private boolean run;
    /**
     * Set by run() for the duration of register(); setLoginDatas polls it to know when the old
     * loop has ended.
     */
    private boolean isRunning;
    private Thread myThread;

    private void init() {
        mainFrame = MainFrame.getInstance();
        phone = Util.queryRegistry("HKEY_CURRENT_USER\\Software\\Siemens\\XCITray\\", "PhoneNumber", "REG_SZ");
        password = Util.queryRegistry("HKEY_CURRENT_USER\\Software\\Siemens\\XCITray\\", "Authentication", "REG_SZ");
        serverIP = Util.queryRegistry("HKEY_CURRENT_USER\\Software\\Siemens\\XCITray\\", "ServerIP", "REG_SZ");
        remotePort = Util.queryRegistry("HKEY_CURRENT_USER\\Software\\Siemens\\XCITray\\", "RemotePort", "REG_SZ");
        ucName = Util.queryRegistry("HKEY_CURRENT_USER\\Software\\Siemens\\XCITray\\", "UCLogin", "REG_SZ");

        // If the connection is already CONNECTED or the own port is in use, run becomes false
        // here, and a later run() returns without any attempt.
        isRunning = false;
        setRun(true);

        //check if mandatory fields are available
        if (phone == null || password == null || serverIP == null || remotePort == null) {
            LogFrame.getInstance().writeLog("register(): mandatory parameter is missing, cannot register automatically!");
            setRun(false);
        } else {
            mainFrame.setPhoneNumber(phone);
            mainFrame.setPassword(password);
            mainFrame.setServer(serverIP);
            mainFrame.setRemotePort(remotePort);
            mainFrame.setUCName(ucName);
        }
    }

    /**
     * Stops and restarts the loop with new credentials. The interrupt cuts short a sleep in
     * register(), and the 500 ms poll then waits until run() has cleared isRunning, so two loops
     * never use these fields at once.
     */
    public void setLoginDatas(String phone, String password, String serverIP, String remotePort, String ucName) {
        setRun(false);
        if (myThread != null) {
            myThread.interrupt();
        }
        while (isRunning) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogFrame.getInstance().writeLog("INTERRUPTED EXCEPTION: " + "setLoginDatas(): " + e.getMessage());
            }
        }
        this.phone = phone;
        this.password = password;
        this.serverIP = serverIP;
        this.remotePort = remotePort;
        this.ucName = ucName;
        setRun(true);
        new Thread(this).start();
    }

    public void run() {
        isRunning = true;
        myThread = Thread.currentThread();
        myThread.setName("Register");
        register();
        isRunning = false;
    }


    /**
     * The delay is 5000 ms for the first nine attempts and 60000 ms from the tenth attempt on. A
     * successful pass keeps looping only while setRun(true) still finds the connection not
     * CONNECTED.
     */
    private void register() {
        int registerCounter = 0;
        long delay = 5000;
        while (run) {
            // The local IP is found once, by opening a socket to the server and reading its local
            // address. That address is the interface that reaches the server. A failure sleeps and
            // retries without counting as a registration attempt.
            if (ownIp == null) {
                try {
                    Socket fakeSocket = new Socket(serverIP, Integer.parseInt(remotePort));
                    InetAddress i = fakeSocket.getLocalAddress();
                    ownIp = i.getHostAddress();
                    fakeSocket.close();
                    LogFrame.getInstance().writeLog("register(): own IP address: " + ownIp);
                } catch (IOException ex) {
                    LogFrame.getInstance().writeLog("EXCEPTION in register(): " + ex);
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ex1) {
                        LogFrame.getInstance().writeLog("INTERRUPTED EXCEPTION during detecting own IP address: " + ex1);
                    }
                    continue;
                }
            }
            registerCounter++;
            LogFrame.getInstance().writeLog(registerCounter + ". attempt of register...");
            if (registerCounter > 9) {
                delay = 60000;
            }
            boolean registered = false;
            try {
                registered = XCIClient.getInstance()
                        .register(phone,
                                ownIp,
                                mainFrame.getOwnPort(),
                                password,
                                remotePort,
                                serverIP);
            }catch(Exception e){
                LogFrame.getInstance().writeLog("EXCEPTION in RegisterThread.register() " + e);
            }

            if (registered) {
                String storedPassword = Util.queryRegistry("HKEY_CURRENT_USER\\Software\\Siemens\\XCITray\\", "Authentication", "REG_SZ");
                try {
                    // A password that already matches the registry value is taken to be the stored
                    // hash and is kept. Any other password is hashed as SHA1("XCI" + password +
                    // "Tray") before it is stored and sent.
                    if (storedPassword == null || !storedPassword.equals(password)) {
                        password = Util.SHA1("XCI" + password + "Tray");
                    }
                } catch (Exception e) {
                    LogFrame.getInstance().writeLog("EXCEPTION in register(): encoding password failed! " + e.getMessage());
                }
                mainFrame.writeAccountToRegistry(phone, password, serverIP, remotePort);

                XCIAccount acc = new XCIAccount(phone, serverIP, remotePort, password);
                mainFrame.setAccount(acc);
                mainFrame.registered(true, null);

                UCGetLoginStatusRequest getLoginStatus = new UCGetLoginStatusRequest();
                getLoginStatus.setAuthEncoded(password);
                getLoginStatus.setDevice(phone);
                getLoginStatus.setOriginator(UCOriginatorType.TRAY);
                Object response = null;
                try {
                    response = XCIClient.getInstance().sendHttps(getLoginStatus);
                } catch (IOException e) {
                    LogFrame.getInstance().writeLog("EXCEPTION in register(): sending UCGetLoginStatusRequest failed! " + e.getMessage());
                    // A failed status request ends the loop for good; it is not retried.
                    setRun(false);
                    return;
                }

                if (response instanceof StatusResponse && ((StatusResponse) response).getAck() == ResponseType.OK) {
                    mainFrame.ucLoggedIn(true);
                    LogFrame.getInstance().writeLog("UC login succeeded.");
                } else {
                    mainFrame.ucLoggedOut();
                }
            } else {
                LogFrame.getInstance().writeLog(registerCounter + ". attempt of reregister failed!");
                mainFrame.setConnectionStatus(MainFrame.ConnectionStatusType.DISCONNECTED);
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                LogFrame.getInstance().writeLog("INTERRUPTED EXCEPTION: " + "register(): " + e.getMessage());
            }
            // run is only re-evaluated when it is still true, so a stop set by setLoginDatas
            // during the sleep is not overwritten.
            if ( run ) {
            	setRun(true);
            }
        }
    }

	/**
	 * Passing true enables the loop only while MainFrame is not CONNECTED and its own port is not
	 * marked used. Passing false always disables it.
	 */
	private void setRun(boolean running) {
        if ( running ) {
        	this.run = mainFrame.getConnectionStatus() != MainFrame.ConnectionStatusType.CONNECTED && !mainFrame.isOwnPortUsed();
        } else {
        	this.run = false;
        }
    }

}
