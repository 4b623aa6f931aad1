package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.TransactionLogger;
import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.UpdateableLogger;
import biz.wellenex.quarterback.util.logic.ConstantExpr;
import biz.wellenex.quarterback.util.logic.LogicExpr;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Handles all Loggers and all registrations to them.
 *
 * Handles registration of CommandExecutors to them.
 */
public class LoggerCenter {

    /**
     * The loggers ident is the key of this HashMap.
     */
    private Map loggers = new HashMap();

    /**
     * ServerThreadBases are the keys of this HashMap. The values are HashMaps
     * again.
     *
     * The HashMaps contained are keyed by the ident of the Logger. Their
     * values are Sets of the CommandExecutors registered to that Logger for
     * the ServerThreadBase.
     */
    private Map threadbases = Collections.synchronizedMap(new HashMap());

    /**
     * Constructor for LoggerCenter.
     */
    public LoggerCenter(GJSAServer server) {}

    /**
     * Puts a Logger.
     *
     * @param	sname	the as which the Logger shall be known to the users
     * @param	l	the Logger itself
     */
    public void putLogger(String sname, Logger l) {
        loggers.put(sname, l);
    }

    /**
     * Gets a Logger.
     *
     * @param sname		the name under which the Logger is known
     *
     * @return			the found Logger or null
     */
    public Logger getLogger(String sname) {
        return (Logger) loggers.get(sname);
    }

    /**
     * Removes a Logger.
     *
     * @param sname		the name under which the Logger is known
     *
     */
    public void removeLogger(String sname) {
        loggers.remove(sname);
    }

    /**
     * Registers an Executor to a Logger.
     *
     * @param executor		The CommandExecutor.
     * @param prelog		If set, the Logger updates the new receiver with
     *				the data it maintains; the Logger must be an UpdateableLogger.
     * @param loggername	Name of the Logger as which it is known to the users.
     * @param lex  containing the transform logic and the filtering Pattern.
     * @param transactionnr	If the Logger is to be registered only to a specific
     * 				transaction, this is the number of this transaction.
     * 				If the Logger is to be registered to all transactions,
     * 				present and future, this should be -1.
     *
     * @return				true if the Logger was not already registered,
     * 					false else.
     */
    protected boolean registerExecutor(String loggername, LogicExpr lex,
            CommandExecutor executor,
            int transactionnr, boolean prelog) {

        boolean retval = false;

        ServerThreadBase stb = executor.getServerThreadBase();
        Map threadbasemap = (Map) threadbases.get(stb);

        Logger l = null;

        if (threadbasemap == null) {
            l = (Logger) loggers.get(loggername);
            if (l == null) {
                throw new IllegalStateException("error.loggernotfound|"
                        + loggername);
            }
            threadbasemap = new HashMap();
            threadbases.put(stb, threadbasemap);
        }

        Set execs = (Set) threadbasemap.get(loggername);

        if (execs == null) {
            if (l == null) {
                l = (Logger) loggers.get(loggername);
                if (l == null) {
                    throw new IllegalStateException("error.loggernotfound|"
                            + loggername);
                }
            }

            if (transactionnr < 0) {
                l.addReceiver(stb, lex);
            }
            else {
                if (!(l instanceof TransactionLogger)) {
                    throw new IllegalStateException(
                            "error.notransactionlogger");
                }

                ((TransactionLogger) l).addReceiver(stb, transactionnr);
            }

            if (prelog) {
                if (!(l instanceof UpdateableLogger)) {
                    l.removeReceiver(stb);
                    throw new IllegalStateException(
                            "error.noupdateablelogger");
                }

                ((UpdateableLogger) l).updateReceiver(stb);

            }
            retval = true;

            execs = new HashSet();

            threadbasemap.put(loggername, execs);
        }

        execs.add(executor);

        return retval;
    }

    /**
     * Registers a CommandExecutor to a Logger.
     *
     * @param loggername	Name of the Logger as which it is known to the users.
     * @param executor		The CommandExecutor.
     * @param prelog		If set, the Logger updates the new receiver with
     *				the data it maintains; the Logger must be an UpdateableLogger.
     *
     * @return				true if the Logger was not already registered,
     * 					false else.
     */
    public boolean registerExecutor(String loggername,
            CommandExecutor executor, boolean prelog) {

        return registerExecutor(loggername, ConstantExpr.TRUE, executor, -1, prelog);
    }

    /**
     * Registers a CommandExecutor to a Logger.
     *
     * @param loggername	Name of the Logger as which it is known to the users.
     * @param lex  containing the transform logic and the filtering Pattern.
     * @param executor		The CommandExecutor.
     *
     * @return				true if the Logger was not already registered,
     * 					false else.
     */
    public boolean registerExecutor(String loggername, LogicExpr lex,
            CommandExecutor executor) {

        return registerExecutor(loggername, lex, executor, -1, false);
    }

    /**
     * Registers a CommandExecutor to a Logger for a specific transaction.
     *
     * @param loggername	Name of the Logger as which it is known to the users.
     * @param executor		The CommandExecutor.
     * @param transactionnr	If the Logger is to be registered only to a specific
     * 				transaction, this is the number of this transaction.
     * 				If the Logger is to be registered to all transactions,
     * 				present and future, this should be -1.
     *
     * @return				true if the Logger was not already registered,
     * 					false else.
     */
    public boolean registerExecutor(String loggername,
            CommandExecutor executor, int transactionnr) {

        return registerExecutor(loggername, ConstantExpr.TRUE, executor, transactionnr, false);
    }

    /**
     * Registers a CommandExecutor to a Logger, no prelog.
     */
    public boolean registerExecutor(String loggername,
            CommandExecutor executor) {

        return registerExecutor(loggername, ConstantExpr.TRUE, executor, -1, false);
    }

    /**
     * Removes a CommandExecutor from a Logger.
     *
     * @param executor		The CommandExecutor.
     * @param loggername	Name of the Logger as which it is known to the users.
     *
     * @return			True if no executor of this ServerThreadBase remains
     *				registered to the Logger.
     */
    public boolean unregisterExecutor(String loggername,
            CommandExecutor executor) {

        ServerThreadBase stb = executor.getServerThreadBase();
        Map threadbasemap = (Map) threadbases.get(stb);

        if (threadbasemap == null) {
            return true;
        }

        Set execs = (Set) threadbasemap.get(loggername);
        if (execs == null) {
            return true;
        }
        execs.remove(executor);
        if (execs.isEmpty()) {
            Logger l = (Logger) loggers.get(loggername);
            if (l == null) {
                throw new IllegalStateException("error.loggernotfound|"
                        + loggername);
            }
            l.removeReceiver(stb);
            threadbasemap.remove(loggername);
            return true;
        }

        return false;
    }

    /**
     * Called by the ServerThreadBase, if this instance is leaving the scene.
     * Cleans out the mess.
     *
     * @param stb		The ServerThreadBase which is leaving the scene.
     */
    public void unregisterServerThreadBase(ServerThreadBase stb) {
        Map threadbasemap = (Map) threadbases.get(stb);

        if (threadbasemap == null) {
            return;
        }

        Iterator it = threadbasemap.keySet().iterator();

        String loggername;
        Logger logger;

        while (it.hasNext()) {
            loggername = (String) it.next();
            logger = (Logger) loggers.get(loggername);
            if (logger == null) {
                continue;
            }
            logger.removeReceiver(stb);
        }
        threadbases.remove(stb);
    }
}
