/*
 * Runs as a thread for one connection, taking envelopes from a ThreadInterface and writing each
 * through the SocketLayer until doStop is called or a write fails, then asking the SocketLayer to
 * close the socket.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.util.ThreadInterface;

import java.io.IOException;

/**
 * For asynchronous writing of replies.
 */
public class ServerWriter extends Thread {
    private ThreadInterface writerinterface;

    private SocketLayer sly;

    private int myconnnr;

    private boolean dostop;

    public ServerWriter(SocketLayer slyx, ServerThreadBase stbx, ThreadInterface tix) throws IOException {
            sly = slyx;
            myconnnr = stbx.getConnectionNr();

            setName("ServerWriter-" + myconnnr);

            writerinterface = tix;

            dostop = false;
    }

    public void doStop() {
            dostop = true;
    }

    @Override
    public void run() {
        // Turns off run()'s own closing in SocketLayer, so the closeSocket call after the loop
        // actually closes the socket.
        sly.setInternalSocketClosing(false);
        while (!dostop) {
            try {
                sly.writeToSocket((ServerEnvelope)writerinterface.consume());
            } catch (IOException ioex) {
                System.out.println("ServerWriter exception: " + ioex);
                doStop();
            }
        }
        sly.closeSocket();
    }
}
