/*
 * Answers basic-mode client commands by switching on the request's command symbol and returning a
 * ServerReply, reading server-wide settings through myserv and per-connection state through
 * mythreadbase. Most cases are single lookups or setters. The two connective commands check a
 * password and then move the thread base into an admin or logging state with new executors. The
 * private helpers build the connection-info map, find protocol versions and parse locales for
 * query, and commands without a case here get null.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.BasicReplySymbols;
import biz.wellenex.quarterback.gjsa.BasicRequestSymbols;
import biz.wellenex.quarterback.gjsa.BasicStateSymbols;
import biz.wellenex.quarterback.gjsa.ChatSymbolHolder;
import biz.wellenex.quarterback.gjsa.CommandException;
import biz.wellenex.quarterback.gjsa.EncryptionRulesSymbols;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class constructs an Executor for a subset of the basic commands.
 * 
 * @see CommandExecutor
 * @see BasicAdminExecutor
 */
public class BasicExecutor extends CommandExecutor {

    /**
     * Scratch holders written and read inside a single case of query; their values mean nothing
     * between requests.
     */
    private int iparam;
    private String sparam;
    private List v;

    /**
     * Constructs a new BasicExecutor for the specified server thread base.
     * 
     * @param    thethreadbase the ServerThreadBase to use.
     */
    public BasicExecutor(ServerThreadBase thethreadbase) {
        super(thethreadbase);
    }

    /**
     * Walks ServerRequest.cshv and returns the version list of the first holder whose symbol-set
     * name equals commandsetname exactly (case-sensitive). If none matches, it throws a
     * CommandException whose key has the requested name appended after '|'.
     */
    private List getProtocolVersion(String commandsetname) { // 50
        Iterator it = ServerRequest.cshv.iterator();
        ChatSymbolHolder csh;
        while (it.hasNext()) {
            csh = (ChatSymbolHolder) it.next();
            if (csh.getSymbolSetName().equals(commandsetname))
                return csh.getSymbolSetVersionV();
        }
        throw new CommandException("error.symbolsetnotfound|" + commandsetname);
    }

    /**
     * The version lookup runs only for a non-null, non-empty name, so an empty name skips the
     * lookup and cannot cause the symbol-set-not-found error.
     */
    private Map getConnectionInfo(String commandsetname) { // 62
        Map retval = new HashMap();
        if (commandsetname != null && commandsetname.length() > 0) {
            retval.put("PROTOCOLVERSION", getProtocolVersion(commandsetname));
        }
        String jvmversion = System.getProperty("java.version");
        retval.put("JVMVERSION", jvmversion);
        retval.put("PORT", new Integer(myserv.getPort()));
        // Each port entry is added only while its listener is active, so the client can read
        // absent keys as unavailable modes.
        if (myserv.sslListening())
            retval.put("SSLPORT", myserv.get("SSLPORT"));
        if (myserv.utf8Listening())
            retval.put("UTF8MODEPORT", myserv.get("UTF8MODEPORT"));
        if (myserv.sslUtf8Listening())
            retval.put("SSLUTF8MODEPORT", myserv.get("SSLUTF8MODEPORT"));
        if (myserv.objListening())
            retval.put("OBJECTMODEPORT", myserv.get("OBJECTMODEPORT"));
        if (myserv.sslObjListening())
            retval.put("SSLOBJECTMODEPORT", myserv.get("SSLOBJECTMODEPORT"));
        // Ciphers are reported only when the list has at least one entry; GETSSLCIPHERS, in
        // contrast, returns an empty list as it is.
        List l = (List) myserv.get("SSLCIPHERS");
        if (l != null && l.size() > 0)
            retval.put("SSLCIPHERS", l);
        // Without an SSL listener the reported wish is forced to FORBIDDEN, whatever rule the
        // thread base holds, so the client is never asked for encryption the server cannot
        // provide.
        int encwish = mythreadbase.encryptionrule;
        if (!myserv.sslListening())
            encwish = EncryptionRulesSymbols.FORBIDDEN;
        // The numeric rule is sent to the client as its symbolic name.
        retval.put(
            "ENCRYPTIONWISH",
            EncryptionRulesSymbols.instance.numericToSymbol(encwish));
        retval.put("CLIENTIPADDRESS", mythreadbase.clienthostip);
        retval.put("CLIENTIPNAME", mythreadbase.clienthostname);
        return retval;
    }

    /**
     * Keeps at most the first 40 characters; a 55-character provider string is stored as its first
     * 40.
     */
    private void setProvider(String providerstring) { // 120
        if (providerstring.length() > 40)
            providerstring = providerstring.substring(0, 40);
        mythreadbase.putData("PROVIDER", providerstring);
    }

    /**
     * Accepts a Locale or a string split on '_' into language, country and variant. Tokens after
     * the third are ignored, and StringTokenizer merges consecutive separators, so "en__X" yields
     * country "X" with no variant.
     */
    private void setLocale(Object o) { //130
        if (o instanceof String) {
            StringTokenizer str =
                new StringTokenizer((String) o, "_");
            String lang = str.nextToken();
            String country = str.hasMoreTokens() ? str.nextToken() : "";
            o =
                str.hasMoreTokens()
                    ? new Locale(lang, country, str.nextToken())
                    : new Locale(lang, country);
        }
        // Any argument that is neither a String nor a Locale fails this cast with a
        // ClassCastException.
        Locale lo = (Locale) o;
        String var = lo.getVariant();
        String country = lo.getCountry();
        String language = lo.getLanguage();
        // A language is required, and a variant is accepted only together with a country.
        if (language == null || language.length() == 0)
            throw new CommandException("error.locale.nolangdefined");
        else if (
            (country == null || country.length() == 0)
                && var != null
                && var.length() > 0)
            throw new CommandException("error.locale.varwithoutcountry");
        // The description joins the parts with '_': ("en","US","POSIX") gives "en_US_POSIX",
        // ("en","","") gives "en". A variant appears only when a country is present, which the
        // check above already guarantees.
        mythreadbase.putProperty("LOCALE", lo);
        mythreadbase.putProperty(
            "LOCALEDESCIPTION",
            lo.getLanguage()
                + ((country != null && country.length() > 0)
                    ? ("_"
                        + lo.getCountry()
                        + ((var != null && var.length() > 0)
                            ? "_" + var
                            : ""))
                    : ""));
    }

    // ========================================================================
    // Behandlung der befehlsbezogenen Anfragen und Antworten
    // ========================================================================

    /**
     * Implementation of commands for basic mode operations.
     * 
     * @see ServerRequest
     * @see ServerReply
     */
    public ServerReply query(ServerRequest sq) {
        switch (sq.command) {

            // Closing is started before the BYE reply is built, so the reply is the last answer on
            // this connection.
            case BasicRequestSymbols.QUIT : // please shut down the connection
                mythreadbase.startClosing();
                return new ServerReply(BasicReplySymbols.BYE);

            case BasicRequestSymbols.LEAVESTATE : // leave the current state
                mythreadbase.leaveState();
                return new ServerReply(BasicReplySymbols.OK);

            case BasicRequestSymbols.GETPROTOCOLVERSION :
                return new ServerReply(
                    BasicReplySymbols.OK,
                    getProtocolVersion((String) sq.getParam(0)));

            case BasicRequestSymbols.GETJVMVERSION : // version of Java virtual machine on server
                return new ServerReply(
                    BasicReplySymbols.OK,
                    System.getProperty("java.version"));

            // Replies with the object-mode port only while that listener is active; otherwise an
            // ERROR reply is sent, where GETSSLPORT sends REJECT.
            case BasicRequestSymbols.OBJECTCONNECTIVE :
                if (myserv.objListening())
                    return new ServerReply(
                        BasicReplySymbols.OK,
                        myserv.get("OBJECTMODEPORT"));
                else
                    return new ServerReply(BasicReplySymbols.ERROR, "error.objectmodenotavail");

            // The first parameter selects the symbol set whose protocol version goes into the map.
            case BasicRequestSymbols.GETCONNECTIONINFO :
                return new ServerReply(BasicReplySymbols.OK, getConnectionInfo((String) sq.getParam(0)));

            case BasicRequestSymbols.GETSSLPORT : // please send TCP_port-Number for SSL-connections
                if (!myserv.sslListening())
                    return new ServerReply(BasicReplySymbols.REJECT, "deny.notlistening");
                else
                    return new ServerReply(BasicReplySymbols.OK, myserv.get("SSLPORT"));

            case BasicRequestSymbols.GETSSLCIPHERS : // please send a list with all utilised SSL ciphers
                v = (List) myserv.get("SSLCIPHERS");
                if (v == null)
                    return new ServerReply(BasicReplySymbols.ERROR, "error.nociphers");
                else
                    return new ServerReply(BasicReplySymbols.OK, v);

            case BasicRequestSymbols.CONNECTIONBOUND :
                return new ServerReply(BasicReplySymbols.OK);

            // Replies with the connection number kept by the thread base, boxed as an Integer.
            case BasicRequestSymbols.NEWCONNECTIONLESS : // return Connection-Number for this client-server-connection.
                return new ServerReply(BasicReplySymbols.OK, new Integer(mythreadbase.getConnectionNr()));

            // openSession's number is returned. GETOPENEDSESSIONID later reports the ID of the
            // session opened last.
            case BasicRequestSymbols.OPENSESSION : // open a session
                return new ServerReply(BasicReplySymbols.OK, new Integer(mythreadbase.openSession()));

            case BasicRequestSymbols.GETOPENEDSESSIONID : // return Session-Number for the Session opened lastly.
                return new ServerReply(BasicReplySymbols.OK, new Integer(mythreadbase.getLastChildSessionID()));

            case BasicRequestSymbols.CLOSESESSION : // close a session
                mythreadbase.closeSession();
                return new ServerReply(BasicReplySymbols.OK);

            case BasicRequestSymbols.NOP :
                return new ServerReply(BasicReplySymbols.OK);

            case BasicRequestSymbols.CURRENTTIMEMILLIS : // current time of the server
                return new ServerReply(BasicReplySymbols.OK, new Long(System.currentTimeMillis()));

            case BasicRequestSymbols.SETPROVIDER : // set query provider
                setProvider((String) sq.getParam(0));
                return new ServerReply(BasicReplySymbols.OK);

            case BasicRequestSymbols.SETLOCALE : // set locale
                setLocale(sq.getParam(0));
                return new ServerReply(BasicReplySymbols.OK);

            case BasicRequestSymbols.SETCLIENTADDRESS : // set the remote address and return the reported client host description
                mythreadbase.setClientAddress((String) sq.getParam(0));
                return new ServerReply(BasicReplySymbols.OK, mythreadbase.getReportedClientHostDescription());

            // ENABLEBURST and SETSYNCBURSTSIZE both read an Integer parameter and set the same
            // burst size. DISABLEBURST changes nothing.
            case BasicRequestSymbols.ENABLEBURST : // set burst size
                iparam = ((Integer) sq.getParam(0)).intValue();
                mythreadbase.setBurstSize(iparam);
                return new ServerReply(BasicReplySymbols.OK);

            case BasicRequestSymbols.DISABLEBURST : // has no effect
                return new ServerReply(BasicReplySymbols.OK, "hasnoeffect");

            case BasicRequestSymbols.SETSYNCBURSTSIZE : // set burst size
                iparam = ((Integer) sq.getParam(0)).intValue();
                mythreadbase.setBurstSize(iparam);
                return new ServerReply(BasicReplySymbols.OK);

            case BasicRequestSymbols.BURSTALL : // raw Burst: Activate all data
                mythreadbase.setBurstAll(true);
                return new ServerReply(BasicReplySymbols.OK);

            // Clears both raw-burst flags, undoing BURSTALL and any pending BURSTNEXT together.
            case BasicRequestSymbols.BURSTNONE : // deactivate raw Burst
                mythreadbase.setBurstAll(false);
                mythreadbase.setBurstNext(false);
                return new ServerReply(BasicReplySymbols.OK);

            case BasicRequestSymbols.BURSTNEXT : // activate raw Burst for next element
                mythreadbase.setBurstNext(true);
                return new ServerReply(BasicReplySymbols.OK);

            // The thread base builds the reply for the next part of the synchronous burst itself.
            case BasicRequestSymbols.CONTINUEBURST : // continue a synchronous burst
                return mythreadbase.continueSyncBurst();

            // A non-empty OVERRIDEADMINPASSWORD replaces ADMINPASSWORD in the check. When the
            // override is "", the parameter is compared with ADMINPASSWORD. The admin state with
            // its executor is entered before the connection is marked authenticated.
            case BasicRequestSymbols.ADMINCONNECTIVE : // entering in State: Basic-Administrator: password needed
                sparam = myserv.getString("OVERRIDEADMINPASSWORD");
                if (((String) sq.getParam(0)).equals(sparam.length() > 0 ? sparam : myserv.getString("ADMINPASSWORD"))) {
                    mythreadbase.newState(
                        BasicStateSymbols.SERVERADMIN,
                        myserv.getAdminExecutor(mythreadbase));
                    mythreadbase.turnIntoAuthenticated();
                    return new ServerReply(BasicReplySymbols.OK);
                } else
                    return new ServerReply(BasicReplySymbols.REJECT, "deny.passwordwrong");

            // Either the logging password or the effective admin password (the override when
            // non-empty) opens the logging state.
            case BasicRequestSymbols.LOGGINGCONNECTIVE : // entering in State:
                // LoggingAdministrator: Basic-Admin OR Logging-Password needed
                sparam = (String) sq.getParam(0);
                String adminpw = myserv.getString("OVERRIDEADMINPASSWORD");
                if (sparam.equals(myserv.getString("LOGGINGPASSWORD"))
                    || sparam.equals(adminpw.length() > 0 ? adminpw : myserv.getString("ADMINPASSWORD"))) {
                    // The state change runs in three steps: start the state, mark the connection
                    // authenticated, then finish it with the executor list. That list holds any
                    // additional logging executors from the server, or a new empty list when there
                    // are none, plus a LoggingExecutor appended last.
                    mythreadbase.startNewState(BasicStateSymbols.LOGGING);
                    mythreadbase.turnIntoAuthenticated();
                    List l = myserv.getAdditionalLoggingExecutors(mythreadbase);
                    if (l == null)
                        l = new LinkedList();
                    l.add(new LoggingExecutor(mythreadbase));
                    mythreadbase.finishNewState(l);
                    return new ServerReply(BasicReplySymbols.OK);
                } else
                    return new ServerReply(BasicReplySymbols.REJECT, "deny.passwordwrong");

            // registerExecutor returning false means this executor is already a receiver. The
            // reply is still OK, with an info note.
            case BasicRequestSymbols.ADDTOADMINMESSAGELOGGER : // please add this sender to the list of receivers for administrative messages
                if (myserv.getLoggerCenter().registerExecutor("ADMINMSG", this))
                    return new ServerReply(BasicReplySymbols.OK);
                else
                    return new ServerReply(BasicReplySymbols.OK, "info.allreadyadded");

            // A false result from unregisterExecutor still gives OK, with an info note instead of
            // an error.
            case BasicRequestSymbols.REMOVEFROMADMINMESSAGELOGGER : // please remove this sender out of the administrative message receivers list
                if (myserv.getLoggerCenter().unregisterExecutor("ADMINMSG", this))
                    return new ServerReply(BasicReplySymbols.OK);
                else
                    return new ServerReply(BasicReplySymbols.OK, "info.stilladded");

        }
        // Commands that have no case in this switch get null instead of a reply.
        return null; // returning null for question, if I have not got a solution...
    }

}
