/*
 * A timer task that treats the core connection as lost once no ping has arrived for more than
 * three ping intervals, then starts a new registration thread.
 */
package src;

import java.util.Date;
import java.util.TimerTask;

import syrenex.MainFrame;

public class PingCheckTask extends TimerTask {
    public void run(){
        Date date = new Date();
        // The elapsed time is in milliseconds, so pingTime is compared as milliseconds too. For
        // example, a pingTime of 10000 triggers after more than 30000 ms of silence.
        if (date.getTime() - AdminConnection.lastPingReceived.getTime() > 3 * AdminConnection.pingTime){
            MainFrame.getInstance().registered(false, "Connection lost to XCI core!");
            Thread thread = new Thread(new RegisterThread());
            thread.start();
        }
    }
}
