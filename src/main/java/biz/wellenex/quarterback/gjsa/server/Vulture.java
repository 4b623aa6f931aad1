/*
 * Background thread, started by its own constructor, that every 15 seconds collects the server's
 * timed-out ServerThreadBase objects under the map's lock, logs and closes each, then runs every
 * registered external vulture. External vultures are plain Runnables, added and removed under the
 * list's lock.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The vulture regularly closes timed out server thread bases
 * and runs the registered external vultures.
 */
public final class Vulture extends Thread {
    private GJSAServer server;
    
    private Logger mess;

    private List extvuls;

    public Vulture(GJSAServer s) {
        super("Server Vulture");
        server = s;
        mess = server.getLogger("MESS");
        extvuls = new ArrayList();
        setPriority(Thread.NORM_PRIORITY+2); // Vultures have it good up there ...

        start();
    }

    public void addExternalVulture(Runnable r) {
        synchronized(extvuls) {
            extvuls.add(r);
        }
    }

    public void removeExternalVulture(Runnable r) {
        synchronized(extvuls) {
            extvuls.remove(r);
        }
    }

    @Override
    public void run() {
        while (true) {
            synchronized(this) { // Waiting 15 seconds is more than ok.
                // Wakes after 15 seconds or earlier on notify; interrupts are ignored and the loop
                // has no exit.
                try { wait(15000);} catch (InterruptedException ie) {}
            }

            List tobeclosed = new LinkedList();
            Map m = server.getServerThreadBaseMap();
            // One timestamp serves every timeout check in this round.
            final long now = System.currentTimeMillis();
            synchronized(m) {
                for(Iterator it = m.values().iterator(); it.hasNext(); ) {
                    ServerThreadBase stb = (ServerThreadBase)it.next();
                    if (stb.isTimedOut(now)) {
                        tobeclosed.add(stb);
                    }
                }
            }
            // Closing happens after the iteration and outside the map lock, so close() never runs
            // while the map is being iterated.
            for (Iterator it = tobeclosed.iterator(); it.hasNext() ;) {
                ServerThreadBase stb = (ServerThreadBase)it.next();
                mess.logObject("VUL - removing " + stb.getConnectionID() + " (" + stb.getClientHostDescription() + ")");
                stb.close();
            }

            synchronized(extvuls) {
                // Iterates a copy, so a vulture may add or remove vultures while running; a
                // RuntimeException from one is logged and the rest still run.
                for (Iterator it = new ArrayList(extvuls).iterator(); it.hasNext(); ) {
                    Runnable r = (Runnable)it.next();
                    try { r.run(); } catch (RuntimeException re) { mess.logObject("VUL - " + re); }
                }
            }
        }
    }
}
