package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.BasicReplySymbols;
import biz.wellenex.quarterback.gjsa.BasicRequestSymbols;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Connects a ServerStackEntry to the LoggerCenter. All the administrative
 * CommandExecutors can have access to the LoggerCenter via instances of this
 * class.
 */

public class LoggingExecutor extends CommandExecutor {


    /** Constructor for LoggingExecutor.
     */
    public LoggingExecutor(ServerThreadBase thethreadbase) {
        super(thethreadbase);
    }

    private boolean removeFromMessageLogger() {
        return myserv.getLoggerCenter().unregisterExecutor("MESS", this);
    }

    private boolean removeFromConnectionLogger() {
        return myserv.getLoggerCenter().unregisterExecutor("CLIE", this);
    }

    /**
     * 400, 410: register to / unregister from the message logger
     * 420, 430: register to (with update) / unregister from the connection logger
     *
     * 440: LISTCONNECTIONS		returns a burstable list with one
     * 				 	"id, host" string per connection.
     *
     * 460: LISTTHREADS		returns a List with a Map per thread
     * 470: NUMBERTHREADS		returns the number of active threads
     *
     * 480: DISCONNECT              connection given in the first parameter
     */
    @Override
    public ServerReply query(ServerRequest command)  {
        switch (command.command) {
        case BasicRequestSymbols.ADDTOMESSAGELOGGER:
            if (myserv.getLoggerCenter().registerExecutor("MESS", this)) {
                return new ServerReply(BasicReplySymbols.OK);
            }
            return new ServerReply(BasicReplySymbols.OK, "info.allreadyadded");
        case BasicRequestSymbols.REMOVEFROMMESSAGELOGGER:
            if (removeFromMessageLogger()) {
                return new ServerReply(BasicReplySymbols.OK);
            }
            return new ServerReply(BasicReplySymbols.OK, "info.stilladded");
        case BasicRequestSymbols.ADDTOCONNECTIONLOGGER:
            if (myserv.getLoggerCenter().registerExecutor("CLIE", this, true)) {
                return new ServerReply(BasicReplySymbols.OK);
            }
            return new ServerReply(BasicReplySymbols.OK, "info.allreadyadded");
        case BasicRequestSymbols.REMOVEFROMCONNECTIONLOGGER:
            if (myserv.getLoggerCenter().unregisterExecutor("CLIE", this)) {
                return new ServerReply(BasicReplySymbols.OK);
            }
            return new ServerReply(BasicReplySymbols.OK, "info.stilladded");
        case BasicRequestSymbols.GETCONNECTIONVECTOR: {
            List v = new ArrayList();
            Iterator it = new HashSet(myserv.getServerThreadBaseMap()
                                      .values()).iterator();
            ServerThreadBase stb;

            while (it.hasNext()) {
                stb = (ServerThreadBase) it.next();
                v.add("" + stb.getConnectionID() + ", "
                      + stb.getClientHostDescription());
            }
            return mythreadbase.initBurstableReply(new ListBurstMaker(v));
        }
        case BasicRequestSymbols.GETTHREADINFO: {
            ThreadGroup tg = Thread.currentThread().getThreadGroup();
            int ac = tg.activeCount();
            int multi = 1;
            int enumi = 0;
            Thread[] ti = null;

            /*
             * Grow the array until enumerate no longer fills it completely,
             * so that no thread is left out.
             */
            while (ti == null || enumi == ti.length) {
                multi++;
                ti = new Thread[ac * multi];
                enumi = tg.enumerate(ti);
            }

            List v = new ArrayList();

            for (int i = 0; i < enumi; i++) {
                Map h = new HashMap();
                h.put("NAME", ti[i].getName());
                h.put("PRIO", new Integer(ti[i].getPriority()));
                h.put("ALIVE", new Boolean(ti[i].isAlive()));
                h.put("DAEMON", new Boolean(ti[i].isDaemon()));

                v.add(h);
            }

            return new ServerReply(BasicReplySymbols.OK, v);
        }
        case BasicRequestSymbols.GETTHREADCOUNT:
            return new ServerReply(BasicReplySymbols.OK, new Integer(Thread.activeCount()));
        case BasicRequestSymbols.KILLCONNECTION:
            ServerThreadBase stb = (ServerThreadBase) myserv
                                   .getServerThreadBaseMap()
                                   .get(command.getParam(0));
            if (stb == null) {
                throw new IllegalStateException("error.connectionnotfound|"
                        + command.getParam(0));
            }
            stb.close();
            return new ServerReply(BasicReplySymbols.OK);
        }
        return null;
    }

    /**
     * Unregisters this executor from the message and connection loggers.
     */
    @Override
    public void leavingActions() {
        removeFromMessageLogger();
        removeFromConnectionLogger();
    }

}
