/*
 * Listens on a fixed local port that serves both as a single-instance guard and as the channel for
 * stop requests. If the port cannot be bound, MainFrame is told another instance is running. Each
 * accepted local connection is handed to a StopMessageListener thread, and accept times out every
 * 500 ms so stopListening takes effect.
 */
package src;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import syrenex.LogFrame;
import syrenex.MainFrame;

public class StopSocketListener implements Runnable {
    public static final int port = 48167;
    ServerSocket serverSocket;
    private boolean listening = false;

    private StopSocketListener() {

        try {
            serverSocket = new ServerSocket(port);
            serverSocket.setSoTimeout(500); // de-block socket every 500ms and check listening flag
        }
        catch(IOException e)
        {
            MainFrame.getInstance().otherInstanceIsRunning();
        }
        // listening is set even after a bind failure; in that case the loop's accept on a null
        // socket throws each pass and is logged.
        listening = true;
    }

    private static StopSocketListener instance = null;
    public static StopSocketListener getInstance()
    {
        if(instance == null)
        {
            instance = new StopSocketListener();
        }
        return instance;
    }



    /**
     * The loop notices the flag within one 500 ms accept timeout, then closes the server socket.
     */
    public void stopListening() {
        listening = false;
    }

    @Override
    public void run() {
        while (listening) {
            try {
                Socket connection = serverSocket.accept();

                //check if local host
                if ( !"localhost".equals(connection.getInetAddress().getHostName()) && !"127.0.0.1".equals(connection.getInetAddress().getHostName()) ) {
                    LogFrame.getInstance().writeLog("Request from: "+connection.getInetAddress().getHostName());
                	LogFrame.getInstance().writeLog("Stop request not from localhost, hence skip it!");
                	continue;
                }

                StopMessageListener stopMessageListener = new StopMessageListener(connection);
                new Thread(stopMessageListener).start();
            } catch (SocketTimeoutException s) {
                continue;
            } catch (Exception e) {
                LogFrame.getInstance().writeLog("run(): " + e);
            }

        }

        try{
            if ( serverSocket != null ) {
                serverSocket.close();
            }
        }catch (Exception e)
        {
            System.out.println("IOException in server socket close: "+e);
        }
    }
}
