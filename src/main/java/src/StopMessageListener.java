/*
 * Handles one connection on the stop port. It reads a single line with a one-second timeout,
 * parses it as XCI XML, and shuts down the application when the line is a StopTray message.
 */
package src;

import cgn.msg.xml.xci.StopTray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import syrenex.LogFrame;
import syrenex.MainFrame;

public class StopMessageListener implements Runnable{
    private BufferedReader in = null;
    private PrintWriter pw = null;
    public StopMessageListener(Socket s)
    {
        try
        {
            // A peer that sends nothing makes readLine throw after 1000 ms instead of blocking
            // this thread forever.
            s.setSoTimeout(1000);
            in = new BufferedReader (new InputStreamReader(s.getInputStream()));
            pw = new PrintWriter(s.getOutputStream());
        }
        catch(Exception e)
        {
            System.out.println("EXCEPTION: StopMessageListener(): "+e.getMessage());
        }
    }

    @Override
    public void run() {
        try{
            String req = in.readLine();
            if ( req != null ) {
                handleRequest(req);
            }
        }catch (Exception e)
        {
            System.out.println("EXCEPTION: StopMessageListener.read(): can't read message. "+e.getMessage());
        }

    }

    public void handleRequest(String request){
        if ( request != null )
        {
            LogFrame.getInstance().writeLog("Received: "+request);
            Object req = Parser.unmarshallXml(request);
            // Anything that does not unmarshal to StopTray, including unparsable XML (which yields
            // null), is only logged.
            if(req instanceof StopTray){
                if(in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                MainFrame.getInstance().exit();
            }
        }
    }
}
