/*
 * Runs one reader thread per connection: it keeps reading an object from the SocketLayer for its
 * ServerThreadBase and passes each one to the ThreadInterface through produce. The loop ends when
 * doStop sets the flag or a read fails with an IOException or ClassNotFoundException, while
 * interrupted reads are simply retried.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.ThreadInterface;

import java.io.IOException;
import java.io.InterruptedIOException;

public class ServerReader extends Thread {

    private SocketLayer sly;
    private ThreadInterface ti;
    private Logger mess;
    private int myconnnr;
    private long lastreadts;
    private ServerThreadBase myhandler;

    /**
     * Set by doStop from another thread and read by run, so it is volatile to make the loop see
     * the change.
     */
    private volatile boolean dostop;

    public ServerReader(SocketLayer slyx, ServerThreadBase sthx,
            ThreadInterface tix) throws IOException {

        sly = slyx;
        ti = tix;
        myhandler = sthx;

        dostop = false;

        myconnnr = myhandler.getConnectionNr();

        setName("ServerReader-" + myconnnr);
        mess = myhandler.getGJSAServer().getLogger("MESS");
    }

    public long getLastReadTimeStamp() {
        return lastreadts;
    }

    public void doStop() {
        dostop = true;
    }

    @Override
    public void run() {
        while (!dostop) {
            try {
                ti.produce(sly.readFromSocket(myhandler));
                continue;
            }
            catch (InterruptedIOException e) {
                /*
                 * Interrupted read; keep on reading.
                 */
                continue;
            }
            catch (IOException e) {
                // Once a stop has been requested, a read that fails is not logged as an error.
                if (!dostop) {
                    mess.logObject(myconnnr +
                                   " E: Reader: IOException: " + e);
                }

            }
            catch (ClassNotFoundException e) {
                mess.logObject(myconnnr +
                               " E: Reader: ClassNotFoundException: " + e);

            }
            break;
        }
        // Reached on every way out of the loop, so the consumer side is closed whether the thread
        // stopped on request or on a read error.
        ti.close();
    }
}
