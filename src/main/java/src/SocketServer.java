/*
 * A listener thread on a configurable port that hands each connection from the registered server's
 * IP to its own AdminConnection thread. A single static instance is kept per port: asking for
 * another port stops the old listener and creates a new one, which the caller must start. The
 * accept call times out every 500 ms so that the listening flag is rechecked.
 */
package src;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import syrenex.LogFrame;
import syrenex.MainFrame;

public class SocketServer extends Thread {
	private final int serverPort;
    private ServerSocket serverSocket = null;

    private static SocketServer instance = null;
    public static SocketServer getInstance(int port) {
        if(instance == null) {
            instance = new SocketServer(port);
        }
        else if (instance.serverPort != port) {
            instance.stopListening();
            instance = new SocketServer(port);
        }
        return instance;
    }

	public static void stopInstance() {
		if (instance != null) {
			instance.stopListening();
		}

	}

	public SocketServer(int port) {
    	super("SocketServer");
        this.serverPort = port;
    }

    boolean listening = true;

    /**
     * Closing the socket makes a blocked accept throw, so the loop ends without waiting for the
     * timeout. Clearing instance lets getInstance build a fresh listener.
     */
    public void stopListening() {
    	listening = false;
    	instance = null;
    	try{
    		if ( serverSocket != null ) {
    			serverSocket.close();
    		}
    	}
    	catch(IOException e){
    		// do nothing
    	}
    }
    
    @Deprecated
    public static boolean isInitialized()
    {
        return instance != null;
    }
    
    public static boolean isInitialized(int port) {
    	return instance != null && instance.serverPort == port;
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket(serverPort);
            serverSocket.setSoTimeout(500); // de-block socket every 500ms and check listening flag
        } catch (IOException e) {
            LogFrame.getInstance().writeLog(("Could not listen on port: " + serverPort + e));
            MainFrame.getInstance().portAlreadyUsed(serverPort);
            // After a bind failure the loop is skipped, so serverSocket is never used while null.
            listening = false;
        }

        while (listening) {
        	try {
                Socket connection = serverSocket.accept();

                // The peer address is compared as a string with the IP of the account set after
                // registration; a mismatch drops the request.
                if ( !MainFrame.getInstance().getAccount().ip.equals(connection.getInetAddress().getHostAddress()) ) {
                	LogFrame.getInstance().writeLog("Request not from CSTA server, hence skip it!");
                	continue;
                }

                AdminConnection ac = new AdminConnection(connection);
                ac.start();
            } catch (SocketTimeoutException s) {
                continue;
            } catch (Exception e) {
                LogFrame.getInstance().writeLog("run(): " + e);
            }

        }

        try {
            if ( serverSocket != null ) {
            	serverSocket.close();
            }
        } catch (IOException e) {
        	// do nothing
        }
    }
}
