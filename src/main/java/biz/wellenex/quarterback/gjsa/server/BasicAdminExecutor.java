package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.BasicReplySymbols;
import biz.wellenex.quarterback.gjsa.BasicRequestSymbols;
import biz.wellenex.quarterback.gjsa.CommandException;
import biz.wellenex.quarterback.gjsa.EncryptionRulesSymbols;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class implements the basic-admin-mode commands.
 * 
 * @see CommandExecutor
 * @see BasicExecutor
 */
public class BasicAdminExecutor extends CommandExecutor {

    private static EncryptionRulesSymbols ers =
        new EncryptionRulesSymbols();

    /**
     * A Logger for messages.
     */
    protected Logger mess;

    /**
     * The ChangeListener set by addChangeListener.
     */
    protected ChangeListener mycl = null;

    private List indirlist;
    private List changedprops;
    private Map properties;
    private String configloggername;

    /**
     * Interface for Handling Parameters for getting, putting, storing and saving.
     * 
     * Use extensions of this class with addHandlingIndirections().
     * 
     * @see BasicAdminExecutor#addHandlingIndirections
     */
    public class HandlingIndirections {

        /**
         * Sub routine for interception and alteration of data from server to client.
         * 
         * @param propname      the name of the property,
         *                      for those properties marked for indirection.
         * @param value         the value from server
         * 
         * @return              the alternate value of value to use in communication with client.
         */
        protected Object getToClient(String propname, Object value) {
            return value;
        }

        /**
         * Sub routine for interception and alteration of data from client to server.
         * 
         * @param propname      the name of the property,
         *                      for those properties marked for indirection.
         * @param value         the value from client
         * 
         * @return              the alternate value of value to use in this configuration server.
         */
        protected Object putFromClient(String propname, Object value) {
            return value;
        }

        /**
         * Sub routine for interception and implementation of persistent storing of data.
         * 
         * @param propname      the name of the property,
         *                      for those properties marked for indirection.
         * @param value         the value to store
         */
        protected void storageInsertion(String propname, Object value) {
        }

        /**
         * This subroutine is called when a serialisation of persistent data is necessary
         * to be implemented.
         * 
         * @param changedprops  the list of properties, which shall be store as persistent data.
         */
        protected void storageSaving(List changedprops) {
        }
    }


    /**
     * Constructs a new BasicAdminExecutor for the specified server thread base without configuration logger.
     * 
     * @param    thethreadbase the ServerThreadBase to use.
     */
    public BasicAdminExecutor(ServerThreadBase thethreadbase) {
        this(thethreadbase, null);
    }

    /**
     * Constructs a new BasicAdminExecutor for the specified server thread base with given configuration logger.
     * 
     * @param    thethreadbase the ServerThreadBase to use.
     * @param    configloggername   the name of the configuration logger
     */
    public BasicAdminExecutor(ServerThreadBase thethreadbase, String configloggername) {
        super(thethreadbase);
        this.configloggername=configloggername;
        mess = myserv.getLogger("MESS");
        properties = new HashMap();
        List pv = myserv.getSaveNames();
        for (int i = 0; i < pv.size(); i+=2) {
            properties.put(pv.get(i), pv.get(i + 1));
        }

        indirlist = new ArrayList();
        addHandlingIndirections(new HandlingIndirections() {
            protected Object getToClient(String propname, Object value) {
                if ("ENCRYPTIONRULES".equals(propname)) {
                    return BasicAdminExecutor.createReturnableEncryptionRules((List) value);
                } else
                    return value; // default
            }

            protected Object putFromClient(String propname, Object value) {
                if ("ENCRYPTIONRULES".equals(propname)) {
                    List v = (List) value;
                    for (int i = 0; i < v.size(); i += 2) {
                        if (!(v.get(i) instanceof String)) {
                            throw new CommandException("error.wrongdatatype");
                        }
                    }
                    for (int i = 1; i < v.size(); i += 2) {
                        if (v.get(i) instanceof String) {
                            Integer iv = new Integer(ers.symbolToNumeric(((String) v.get(i)).toUpperCase()));
                            if (iv == null || iv.intValue() < 0)
                                throw new CommandException("error.wrongdatatype");
                            v.set(i, iv);
                        } else if (!(v.get(i) instanceof Integer)) {
                            throw new CommandException("error.wrongdatatype");
                        }
                    }
                    return v;
                } else if ("CONSOLELOGGING".equals(propname)) { // Server-Log auch auf Konsole
                    myserv.logfilewriter.setConsoleOut(((Boolean) value).booleanValue());
                } else if ("FILELOGGING".equals(propname)) { // Server-Log auf Datei
                    myserv.logfilewriter.setFileLogging(((Boolean) value).booleanValue());
                } else if ("LOGFILENAME".equals(propname)) { // Name der Server-Log-Datei
                    myserv.logfilewriter.setFilename((String) value);
                }
                return value;
            }

        });
        changedprops = new ArrayList();
    }

    /**
     * adds an Instance of HandlingIndirections for giving or putting data via application of indirect functions.
     * 
     * @param hi    The HandlingIndirections implementor to add.
     * 
     * @see BasicAdminExecutor.HandlingIndirections
     */
    protected void addHandlingIndirections(BasicAdminExecutor.HandlingIndirections hi) {
        indirlist.add(hi);
    }

    /**
     * Indicates to all HandlingIndirections for proprietary interception and alteration of a value, informed by propname.
     * 
     * @param propname  the property name
     * @param value     the value to indirect
     * 
     * @return      the alternate value to get/send.
     */
    protected Object getToClient(String propname, Object value) {
        Iterator it = indirlist.iterator();
        while (it.hasNext()) {
            value = ((BasicAdminExecutor.HandlingIndirections) it.next()).getToClient(propname, value);
        }
        return value;
    }

    /**
     * Serves all HandlingIndirections for proprietary interception and alteration of a value, informed by propname.
     * 
     * @param propname  the property name
     * @param value     the value to indirect
     * 
     * @see BasicAdminExecutor.HandlingIndirections#putFromClient(String,Object) putFromClient
     */
    protected Object putFromClient(String propname, Object value) {
        Iterator it = indirlist.iterator();
        while (it.hasNext()) {
            value = ((BasicAdminExecutor.HandlingIndirections) it.next()).putFromClient(propname, value);
        }
        return value;
    }

    /**
     * Serves all HandlingIndirections for proprietary interception and alteration of a value, informed by propname.
     * 
     * @param propname  the property name
     * @param value     the value to indirect
     * 
     * @see BasicAdminExecutor.HandlingIndirections#storageInsertion(String,Object) storageInsertion
     */
    protected void storageInsertion(String propname, Object value) {
        Iterator it = indirlist.iterator();
        while (it.hasNext()) {
            ((BasicAdminExecutor.HandlingIndirections) it.next()).storageInsertion(propname, value);
        }
    }

    /**
     * Serves all HandlingIndirections to serialize the persistent storage, informed by the list of changed properties.
     * 
     * @param changedprops the list of modified properties.
     * 
     * @see BasicAdminExecutor.HandlingIndirections#storageSaving(List) storageSaving
     */
    protected void storageSaving(List changedprops) {
        Iterator it = indirlist.iterator();
        while (it.hasNext()) {
            ((BasicAdminExecutor.HandlingIndirections) it.next()).storageSaving(changedprops);
        }
    }


    /**
     * encryption rules correction for external representation to the client.
     * 
     * @param x                 the List of rules.
     * 
     * @return                  the altered List of rules.
     */
    public static List createReturnableEncryptionRules(List x) {
        List v = new ArrayList(x);
        for (int i = 1; i < v.size(); i += 2) {
            v.set(i, ers.numericToSymbol(((Integer) v.get(i)).intValue()));
        }
        return v;
    }

    /**
     * Returns a Map-Object with properties informed by getCookedProperty(key) for each property key.
     * 
     * This call does not return eventually internal properties flagged as secret ('D') in constraints.
     * 
     * Anyway, this data is secred only against receiving, without other protection the data is freely accessible.
     * 
     * @return                  a Map with eventually-transformed properties informed by the properties names.
     * 
     * @see Map
     * @see #getCookedProperty(String)
     */
    public Map getCookedProperties() {
        Map retval = new HashMap();
        Iterator it = properties.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            Object value = getCookedProperty(key);
            if (value != null)
                retval.put(key, value);
        }
        return retval;
    }

    /**
     * Returns a dynamic-transformed System-Property, defined by keyword.
     * 
     * This routine returns a cooked
     * System-Property which is here informed by the (case-sensitive) keyword.
     * 
     * Internal properties informed with the D-Constraint are not returned at all, this case
     * causes returning null.
     * 
     * If the internal property does not exist in the map of System properties, this also causes a null value to be returned.
     * 
     * @param   key             name of the requested System property.
     * 
     * @return                  the casted System property
     * 
     * @see #setCookedProperty
     */
    public Object getCookedProperty(String key) {
        String constraints = (String) properties.get(key);
        Object o = myserv.get(key);
        if ((constraints != null && constraints.indexOf("D") >= 0) || o == null)
            return null;
        else
            return getToClient(key, o);
    }

    /**
     * Sets a dynamic-transformed System-Property, defined by keyword.
     * 
     * This routine sets a
     * System-Property which is here informed by the (case-sensitive) keyword.
     * 
     * The type of the Class to set has to match the constraint of the property
     * to prevent ClassCastExceptions later.
     * The constraints are Strings with one or more character codes indicating a certain fact:
     * 
     *   <ul>
     *   <li>"S" : a String Property
     *   <li>"I" : an Integer Property
     *   <li>"B" : a Boolean Property
     *   <li>"D" : defines that this property is only use on a server
     * </ul>
     * 
     * A changed property is remembered for the next saving.
     * 
     * 
     * @param   key             name of the requested System property.
     * @param   property        new the casted System property
     * 
     * @see #getCookedProperty
     */
    public void setCookedProperty(String key, Object property) {
        if (properties.containsKey(key)) {
            property = putFromClient(key, property);
            if (property == null) {
                Object oldval = myserv.get(key);
                if (oldval != null) {
                    myserv.remove(key);
                    storageInsertion(key, null);
                    if (!changedprops.contains(key))
                        changedprops.add(key);
                }
            } else {
                String constraints = (String) properties.get(key);
                if ((constraints.indexOf("S") >= 0 && !(property instanceof String))
                        || (constraints.indexOf("I") >= 0 && !(property instanceof Integer))
                        || (constraints.indexOf("B") >= 0 && !(property instanceof Boolean))) {
                    throw new CommandException("error.propertyclasscast");
                } else {
                    Object oldval = myserv.get(key);
                    if (!property.equals(oldval)) {
                        myserv.put(key, property);
                        storageInsertion(key, property);
                        if (!changedprops.contains(key))
                            changedprops.add(key);
                    }
                }
            }
        } else
            throw new CommandException("error.propertyunknown");
    }

    // ========================================================================
    // Behandlung der befehlsbezogenen Anfragen und Antworten
    // ========================================================================

    private void sendAdminMessage(Object messagetype, Map params) {
        Map m = new HashMap();
        if (params != null) m.putAll(params);
        m.put("MESSAGE", messagetype.toString());
        myserv.getLoggerCenter().getLogger("ADMINMSG").logObject(new ServerReply(BasicReplySymbols.ADMINMESSAGE, m));
    }

    /**
     * Implementation of commands for basic admin mode operations.
     * 
     * @see ServerRequest
     * @see ServerReply
     */
    public ServerReply query(ServerRequest sq) {
        switch (sq.command) {

            case BasicRequestSymbols.SENDADMINMESSAGE :
                sendAdminMessage(sq.getParam(0), (Map) sq.getParam(1));
                return new ServerReply(BasicReplySymbols.OK);

            case BasicRequestSymbols.GETPROPERTYNAMES :
                return mythreadbase.initBurstableReply(new ListBurstMaker(myserv.getSaveNames()));

            case BasicRequestSymbols.GETPROPERTIES :
                return new ServerReply(BasicReplySymbols.OK, getCookedProperties());

            case BasicRequestSymbols.GETPROPERTY :
                return new ServerReply(BasicReplySymbols.OK, getCookedProperty((String) sq.getParam(0)));

            case BasicRequestSymbols.SETPROPERTY :
                if (sq.getParamCount() == 2) {
                    setCookedProperty(((String)sq.getParam(0)).toUpperCase(),sq.getParam(1));
                    return new ServerReply(BasicReplySymbols.OK);
                } else
                    return new ServerReply(BasicReplySymbols.ERROR, "error.notenoughparameters");

            case BasicRequestSymbols.SAVEPROPERTIES :
                // Das Abspeichern von durch setzen veränderte Parameter in einer Datei:
                try {
                    if (changedprops.size() > 0 || myserv.getBoolean("FORCESAVE", false)) {
                        myserv.saveToFile();
                        storageSaving(changedprops);
                        changedprops.clear();
                        myserv.remove("FORCESAVE");
                        return new ServerReply(BasicReplySymbols.OK);
                    } else
                        return new ServerReply(BasicReplySymbols.OK, "info.nothingstored");
                } catch (IOException ioe) {
                    throw new CommandException("error.saving[" + ioe.toString() + "]");
                }

            case BasicRequestSymbols.EXIT0 :
                // server shut down with mode 0
                myserv.exitRequest(false, 0, configloggername, ((sq.getParamCount()>0) ? ((Integer) sq.getParam(0)).intValue() : 0), (sq.getParamCount()>1) ? (String)sq.getParam(1) : null);
                return new ServerReply(BasicReplySymbols.OK);

            case BasicRequestSymbols.EXIT1 :
                // server shut down with mode 1
                myserv.exitRequest(false, 1, configloggername, ((sq.getParamCount()>0) ? ((Integer) sq.getParam(0)).intValue() : 0), (sq.getParamCount()>1) ? (String)sq.getParam(1) : null);
                return new ServerReply(BasicReplySymbols.OK);

            case BasicRequestSymbols.EXIT :
                // server shut down with a mode given by the client
                myserv.exitRequest(false, ((Integer) sq.getParam(0)).intValue(), configloggername, (sq.getParamCount()>1) ?((Integer) sq.getParam(1)).intValue() : 0, (sq.getParamCount()>2) ? (String)sq.getParam(2) : null);
                return new ServerReply(BasicReplySymbols.OK);

            case BasicRequestSymbols.STOPEXIT :
                // stopping a pending exit process
                myserv.stopExitProcess();
                return new ServerReply(BasicReplySymbols.OK);

            case BasicRequestSymbols.REINITFILELOGGING :
                // Reinitialisation of log file
                try {
                    myserv.logfilewriter.openOutputFile();
                } catch (IOException e) {
                    mess.logObject(
                        "While reinitializing log file: " + e);
                    return new ServerReply(BasicReplySymbols.ERROR, e.toString());
                }
                return new ServerReply(BasicReplySymbols.OK);

            case BasicRequestSymbols.REINITSOCKETS :
                myserv.restartServices();
                return new ServerReply(BasicReplySymbols.OK);
                
        }
        return null; // returning null for question, if I have not got a solution...
    }

    /**
     * Set the actual ChangeListener to use.
     * 
     * */

    public void addChangeListener(ChangeListener cl) {
        mycl = cl;
    }
}
