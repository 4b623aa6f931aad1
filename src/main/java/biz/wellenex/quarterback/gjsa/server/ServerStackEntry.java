/*
 * Models one level of a stack of session states that are linked to their ancestors. Creating an
 * entry publishes its state name under "STATE" in the ServerThreadBase, and dropMe runs the
 * leaving actions of its executors and restores the ancestor's name. A request goes first to this
 * entry's own executors, unless onlyonpurpose is set. It then goes to the allcommexecs of this
 * entry and of each ancestor in turn, and the first reply that is not null wins. Property lookups
 * also fall back up the chain.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Data structure for an element of the pull-down stack handled by ServerThreadSession.
 * Contains a linkage to the rest of the stack.
 * Is aware of what stackentries may handle which CommandExecutors.
 * Contains a Map for the CommandExecutors to put their information into.
 *
 */
public class ServerStackEntry {
    /**
     * Status code of the stackentry.
     */
    public int state;

    /**
     * Looked up from the server by state number and kept, so dropMe on a child can put it back as
     * the current STATE.
     */
    public String statename;

    private Map properties;

    /**
     * Asked only by this entry's query, never by a descendant.
     */
    private java.util.List commexecs = null;
    /**
     * Asked by this entry and, through queryAllCommExecs, by every entry stacked above it.
     */
    private java.util.List allcommexecs = null;

    private ServerStackEntry ancestor;

    private ServerThreadSession sts;

    public ServerStackEntry(ServerStackEntry theancestor, int thestate,
			    ServerThreadSession stsx) {
	ancestor = theancestor;
	state = thestate;
	sts = stsx;
	statename = sts.getGJSAServer().getServerStateName(state);
	sts.getServerThreadBase().putData("STATE", statename);
	properties = new HashMap();
    }

    public ServerStackEntry(ServerStackEntry  theancestor, int thestate,
			    ServerThreadSession stsx,
			    java.util.List thecommexecs) {
	this(theancestor, thestate, stsx);
	commexecs = thecommexecs;
    }

    public ServerStackEntry(ServerStackEntry theancestor, int thestate,
			    ServerThreadSession stsx,
			    java.util.List thecommexecs,
			    java.util.List thecommexecs2) {
	this(theancestor, thestate, stsx, thecommexecs);
	allcommexecs = thecommexecs2;
    }

    public ServerStackEntry(ServerStackEntry  theancestor, int thestate,
			    ServerThreadSession stsx,
			    CommandExecutor commexec) {
	this(theancestor, thestate, stsx);
	// Arrays.asList gives a fixed-size list, so later add or remove calls on it would fail.
	commexecs = java.util.Arrays.asList(commexec);
    }

    public ServerStackEntry(ServerStackEntry  theancestor, int thestate,
			    ServerThreadSession stsx,
			    CommandExecutor commexec1, CommandExecutor commexec2) {
	this(theancestor, thestate, stsx);
	commexecs = java.util.Arrays.asList(commexec1, commexec2);
    }

    public void setCommandExecutors(java.util.List thecommexecs) {
	commexecs = thecommexecs;
    }

    public void setAllCommandExecutors(java.util.List thecommexecs) {
	allcommexecs = thecommexecs;
    }

    protected ServerReply queryAllCommExecs(ServerRequest command)
    throws java.sql.SQLException {
	ServerReply retval = null;
	if (allcommexecs != null) {
	    Iterator li = allcommexecs.iterator();
	    // Stops at the first reply that is not null, so executors later in the list are not asked.
	    while ((retval == null) && li.hasNext()) {
		retval = ((CommandExecutor) li.next()).query(command);
	    }
	}

	// For example, with two levels where no executor above answers, the root's allcommexecs are
	// tried last, and the root returns null when they also give nothing.
	if ((retval == null) && (ancestor != null)) {
	    return ancestor.queryAllCommExecs(command);
	}

	return retval;
    }

    public ServerReply query(ServerRequest command, boolean onlyonpurpose)
    throws java.sql.SQLException {
	// First, look if the request passes by anything that can satisfy it.
	ServerReply retval = null;
	// With onlyonpurpose set, only the allcommexecs chain can answer.
	if ((commexecs != null) && !onlyonpurpose) {
	    Iterator li = commexecs.iterator();
	    while ((retval == null) && li.hasNext()) {
		retval = ((CommandExecutor) li.next()).query(command);
	    }
	}
	
	if (retval == null) {
	    return queryAllCommExecs(command);
	}

	return retval;
    }

    public ServerReply query(ServerRequest command)
    throws java.sql.SQLException {
	return query(command, false);
    }

    public void leavingActions() {
	if (commexecs != null) {
	    Iterator it = commexecs.iterator();
	    while (it.hasNext()) {
		((CommandExecutor) it.next()).leavingActions();
	    }
	}
	if (allcommexecs != null) {
	    Iterator it = allcommexecs.iterator();
	    while (it.hasNext()) {
		((CommandExecutor) it.next()).leavingActions();
	    }
	}
    }

    public Object putProperty(Object key, Object prop) {
	return properties.put(key, prop);
    }

    public Object getProperty(Object key) {
	Object retval = properties.get(key);
	// Nearer entries shadow their ancestors, and a key stored here with a null value also falls
	// through to the ancestor.
	if ((retval == null) && (ancestor != null)) {
	    retval = ancestor.getProperty(key);
	}
	return retval;
    }

    public Object removeProperty(Object key) {
	Object retval = null;
	ServerStackEntry sse = this;
	// Removes only the nearest non-null mapping, so the same key in entries further down the stack
	// stays in place.
	while (sse != null) {
	    retval = sse.properties.remove(key);
	    if (retval != null) {
		return retval;
	    }
	    sse = sse.ancestor;
	}
	return null;
    }

    public ServerStackEntry dropMe() {
	// The executors leave before the state changes, and a null result means the stack is now
	// empty, in which case STATE is left unchanged.
	leavingActions();
	if (ancestor != null) {
	    sts.getServerThreadBase().putData("STATE", ancestor.statename);
	}
	return ancestor;
    }

    @Override
    public String toString() {
	return "SSE: " + state + " - " 
	    + properties + " - " + commexecs
	    + " - " + allcommexecs;
    }
}
