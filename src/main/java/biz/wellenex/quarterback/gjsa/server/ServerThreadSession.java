/*
 * Keeps one client session's state: a stack of ServerStackEntry levels, child sessions, and
 * sync-burst progress. reply() takes an envelope and first drops any level that startNewState left
 * half-built. It then answers each request through replyOneQuestion, which asks the top stack
 * entry and then the father sessions, and stops at the first ERROR or BYE reply. Commands build
 * levels in one step with newState, or in two with startNewState followed by finishNewState or
 * retractNewState, guarded by dirtystack. After openSession, property and state calls are routed
 * to the pending child until it gets its first state and is registered, or until the next ordinary
 * request discards it.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.BasicReplySymbols;
import biz.wellenex.quarterback.gjsa.BasicRequestSymbols;
import biz.wellenex.quarterback.gjsa.CommandException;
import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The session class.
 * It has the creation of one new state and the handling of sync bursts.
 * Server command classes can manipulate the server stack.
 */
public class ServerThreadSession {
        private GJSAServer myserv;
        private ServerThreadBase mythreadbase;
	private ServerThreadSession fathersession;
        /**
         * Registered children; closeSession closes them before this session, and mayBeClosed and
         * isComplex consult them.
         */
        private Set childsessions;
        private int id;
	
        /**
         * Bottom and top of this session's state stack; both are null until the first state is
         * pushed and again after closeSession.
         */
        private ServerStackEntry stackbase = null,stacktop = null;
        private boolean dirtystack; // the stack is dirty if we already had a startNewState.

        private boolean burstall=false;
        /**
         * Counts how many more envelopes may burst; reply() decrements it once per envelope, and
         * while burstall is on it is reset to 1 instead.
         */
        private int burstnextcount=0;
        /**
         * Number of items fetched per burst part.
         */
        private int burstsize = 10;
        private BurstMaker syncburstmaker = null;
        /**
         * Offset of the next burst part; it advances by burstsize after each BURSTPART.
         */
        private int syncburststart=0;
        /**
         * Burst replies computed but not yet handed out by continueSyncBurst, oldest first.
         */
        private List syncburstreplies = new LinkedList();
        private boolean syncburstfinished;

        /**
         * Child created by openSession but not yet registered; while set, property and state calls
         * go to it instead of this session.
         */
        private ServerThreadSession newchild;
        /**
         * ID of the most recently registered child, or -1 if there is none or the pending one was
         * retracted.
         */
        private int lastnewchildid = -1;

	/**
	 * Creation of the session.
	 * Sessions can have subsessions.
	 */
	public ServerThreadSession(ServerThreadBase stbx) {
		fathersession = null;
		mythreadbase = stbx;
		myserv = mythreadbase.getGJSAServer();
		childsessions = new LinkedHashSet();
		// Every session, root or child, takes its ID from the thread base's counter.
		id = mythreadbase.getUniqueSessionID();
	}
	/**
	 * Creation of the new session.
	 */
	public ServerThreadSession(ServerThreadSession stsx) {
		this(stsx.getServerThreadBase());
		// A child shares its father's thread base and gets its own ID; only fathersession marks it
		// as a child.
		fathersession = stsx;
	}

	/**
	 * Leaves state and resets inner state if nested.
	 */
	public void leaveState() {
            // Pops the top level unless it is the base, so the first level survives until
            // closeSession; with an empty stack both fields are null and nothing happens.
            if (stackbase != stacktop) {
				stacktop = stacktop.dropMe();
            }
	}

	/**
	 * Closes session.
	 */
	public void closeSession(boolean quitall) {
            if (fathersession == null && !quitall) { // A root session can only be closed via quitAll.
            	throw new CommandException("error.rootsession");
            }

            // Children are closed first with the same flag; since they have a father, the root
            // check never throws for them.
            Iterator it = childsessions.iterator();
            while (it.hasNext()) {
                ServerThreadSession sts = (ServerThreadSession)it.next();
                it.remove();
                sts.closeSession(quitall);
            }

            // Drops every level, top first, then forgets the base.
            while (stacktop != null)
                    stacktop = stacktop.dropMe();
            stackbase = null;

            // A root is released from the thread base directly; a child goes through its father,
            // which removes it from childsessions and releases it from the thread base.
            if (fathersession == null) {
                mythreadbase.releaseSession(this);
            } else {
                fathersession.releaseChild(this);
            }
	}

	/**
	 * Closes session.
	 */
	public void closeSession() {
            closeSession(false);
	}

	/**
	 * For destroying all sub sessions at once.
	 */
	public void quitAll() {
            closeSession(true);
	}

	// --- Property handling ---

	/**
	 * Put property.
	 */
	public Object putProperty(Object key, Object value) {
            // While a child is pending, writes go to its top level rather than this session's;
            // otherwise this session needs a pushed state, since stacktop must not be null here.
            if (newchild != null)
                return newchild.putProperty(key,value);
            return stacktop.putProperty(key,value);
	}

	/**
	 * Get property.
	 */
	public Object getProperty(Object key) {
            if (newchild != null)
                return newchild.getPropertyRecursive(key); // search not only the own session, but also the father sessions.
            return getPropertyRecursive(key);
	}

	/**
	 * Get property.
	 */
	private Object getPropertyRecursive(Object key) {
            Object retval = null;
            try {
                // Asks this session's top level first, then the father chain up to the root, so a
                // key set in a child hides the father's value; a NullPointerException, such as
                // when a session has no level yet, ends the search with null.
                retval = stacktop.getProperty(key);
                if (retval == null && fathersession != null)
                    retval = fathersession.getPropertyRecursive(key);
            } catch (NullPointerException npex) {
            }
            return retval;
	}

	/**
	 * Remove property.
	 */
	public Object removeProperty(Object key) {
            if (newchild != null)
                return newchild.removeProperty(key);
            return stacktop.removeProperty(key);
	}

	// --- Query handling ---

	public int getState() {
		// -1 means no state has been pushed or the session was closed.
		if (stacktop == null) return -1;
		return stacktop.state;
	}

	// --- Various getters ---

	public GJSAServer getGJSAServer() {
		return  myserv;
	}

	public ServerThreadBase getServerThreadBase() {
            return mythreadbase;
	}

	public int getSessionID() {
		return  id;
	}

        /**
         * Registers a new child session as a real session.
         */
        public void registerNewChild() {
                // Without a pending child this does nothing; otherwise the child becomes
                // permanent, stays registered with the thread base until closed, and its ID is
                // kept for reply().
                if (newchild != null) {
                    childsessions.add(newchild);
                    mythreadbase.registerSession(newchild);
                    lastnewchildid = newchild.getSessionID();
                    newchild = null;
                }
        }

        /**
         * Releases a child session.
         */
        public void releaseChild(ServerThreadSession sts) {
                childsessions.remove(sts);
                mythreadbase.releaseSession(sts);
        }

        /**
         * Returns the ID of the new session.
         */
        public int openSession() {
                // The child is only pending here: it enters childsessions and the thread base once
                // it receives a state via newState or finishNewState. A second call replaces an
                // earlier pending child.
                newchild = new ServerThreadSession(this);
                return newchild.getSessionID();
        }

	/**
	 * Returns the ID of the last registered child session.
	 */
	public int getLastChildSessionID() {
		return lastnewchildid;
	}
	/**
	 * Creates new level.
	 */
	public void newState(int newstate, List commexecs, List allcommexecs) {
		// With a pending child the new level goes to the child, which is then registered;
		// otherwise the level is pushed here after the thread base confirms the encryption state,
		// and the first pushed level becomes the base.
		if (newchild != null) {
                    newchild.newState(newstate,commexecs,allcommexecs);
		    registerNewChild();
		} else {
                    if (!mythreadbase.isEncryptionStateCorrect())
			throw new CommandException("error.encryptionstatewrong");
                    stacktop = new ServerStackEntry(stacktop,newstate,this,commexecs,allcommexecs);
                    if (stackbase == null)
                            stackbase = stacktop;
		}
	}

    	  /**
    	   * Creates new level.
    	   */
    	  public void newState(int newstate, List commexecs) {
    		  if (newchild != null) {
                      newchild.newState(newstate,commexecs);
      				registerNewChild();
      			  } else {
                        if (!mythreadbase.isEncryptionStateCorrect())
  			  	throw new CommandException("error.encryptionstatewrong");
                        stacktop = new ServerStackEntry(stacktop,newstate,this,commexecs);
                        if (stackbase == null)
                                stackbase = stacktop;
    		  }
    	  }
    
    	  /**
    	   * Creates new level.
    	   */
    	  public void newState(int newstate, CommandExecutor commexec) {
    		  if (newchild != null) {
                        newchild.newState(newstate,commexec);
      				registerNewChild();
      			  } else {
      				if (!mythreadbase.isEncryptionStateCorrect())
      			  	throw new CommandException("error.encryptionstatewrong");
      		  	// Wraps the single executor in a one-element list and uses the list variant.
      		  	newState(newstate,Arrays.asList(new Object[] { commexec } ));
      			  }
    	  }

	/**
	 * Creates new state (first step)
         * This is to be called by commands wanting to execute new sessions.
         * This also means that sessions are registered with the server
         * until they are closed!
         * Important: We allow two startNewState in a row
         *            (they are guarded against).
	 */
	public void startNewState(int newstate) {
		if (newchild == null) {
                    if (!mythreadbase.isEncryptionStateCorrect())
			throw new CommandException("error.encryptionstatewrong");
                    // The flag is tested and set under the session's lock, so only the first of
                    // two calls pushes; the level is pushed with no executors, which
                    // finishNewState supplies later.
                    synchronized(this) { if (dirtystack) return; else dirtystack=true; }
                    stacktop = new ServerStackEntry(stacktop,newstate,this);
                    if (stackbase == null)
                            stackbase = stacktop;
		} else
                    newchild.startNewState(newstate);
	}

        /**
         * Meant to retract a newstate that has been seen unfitting.
         */
        public void retractNewState() {
		if (newchild == null) {
                    // Only a half-built level is dropped, and without dirtystack this returns at
                    // once; with a pending child, the child itself is discarded and the last child
                    // ID cleared, so reply() will not report it.
                    synchronized(this) { if (dirtystack){ dirtystack = false;} else return; }
                    stacktop = stacktop.dropMe();
		} else {
                    newchild = null;
                    lastnewchildid = -1;
		}
	}
        
	/**
	 * Creates new state (second step)
	 */
	public void finishNewState(List commexecs, List allcommexecs) {
		if (newchild == null) {
                    // Without a preceding startNewState this does nothing; otherwise it completes
                    // the half-built top level and clears the flag, so reply() no longer discards
                    // it.
                    synchronized(this) { if (dirtystack){dirtystack = false;} else return; }
                    stacktop.setCommandExecutors(commexecs);
                    stacktop.setAllCommandExecutors(allcommexecs);
		} else {
                    // For a pending child, the child's half-built level is completed and the child
                    // is registered.
                    newchild.finishNewState(commexecs,allcommexecs);
	            registerNewChild();
		}
	}

	/**
	 * Creates new state (second step)
	 */
	public void finishNewState(List commexecs) {
		// Passes null for the all-executors list.
		finishNewState(commexecs,null);
	}

        /**
         * Creates new state (second step)
         */
        public void finishNewState(CommandExecutor commexec) {
            finishNewState(Arrays.asList(new Object[] { commexec } ));
        }

	public boolean hasChildren() {
            return !childsessions.isEmpty();
	}

        public boolean mayBeClosed() {
            try {
                // A session may be closed unless its top level holds a NOKILL property or some
                // child, checked recursively, may not; the loop returns false at the first such
                // child. A NullPointerException, for example with no level pushed, counts as
                // closable.
                boolean maybeclosed = stacktop.getProperty("NOKILL") == null;
                if (maybeclosed) {
                    for (Iterator it = childsessions.iterator(); it.hasNext(); ) {
                        ServerThreadSession sts = (ServerThreadSession)it.next();
                        maybeclosed = sts.mayBeClosed();
                        if (maybeclosed) continue;
                        return maybeclosed;
                    }
                }
                return maybeclosed;
            } catch (NullPointerException npex) {
                return true;
            }
        }

	// --- Burst handling ---
	public void setBurstAll(boolean bx) {
            burstall = bx;
            // Either way the counter is set to 1, so bursting applies to the rest of the current
            // envelope.
            burstnextcount = 1;
	}

	public boolean getBurstAll() {
            return burstall;
	}

	public void setBurstNext(boolean bx) {
            // reply() decrements once per envelope, so 2 covers the rest of this envelope and the
            // next one: 2 becomes 1 after this envelope, and 1 becomes 0 after the next.
            burstnextcount = (bx) ? 2 : 0; // We need to get down to 0 in order to not burst.
	}

	public boolean getBurstNext() {
            if (burstnextcount>0) return true;
            return false;
	}

	public void setBurstSize(int s) {
            burstsize = s;
	}

	public int getBurstSize() {
            return burstsize;
	}

	public boolean isComplex() {
            // Simple only with at most one level (or none, when both are null) and no children.
            if (stacktop == stackbase && childsessions.isEmpty())
                return false;
            return true;
	}

	// --- Sync burst handling ---
	protected void internalOneSyncBurstStep() {
		try {
			// Nothing to do without an active, unfinished burst.
			if (syncburstmaker==null || syncburstfinished) return;
			// Fetches up to burstsize items from syncburststart; with burstsize 10 the parts start
			// at 0, 10, 20 and so on.
			List retval = syncburstmaker.getReplyPart(syncburststart,burstsize);
			// The burst ends on a null or empty part or when the maker cannot continue linearly;
			// that last part, possibly empty, goes out as BURSTEND, and the loggable flag is read
			// before the maker is dropped.
			syncburstfinished = retval==null || retval.size() == 0 || !syncburstmaker.linearContinueable();
			if (syncburstfinished) {
                                boolean lb = syncburstmaker.isLoggable();
				syncburstmaker = null;
				syncburstreplies.add(new ServerReply(BasicReplySymbols.BURSTEND,retval,lb));
			} else {
				// Only unfinished parts advance the offset.
				syncburststart += burstsize;
				syncburstreplies.add(new ServerReply(BasicReplySymbols.BURSTPART,retval,syncburstmaker.isLoggable()));
			}
		} catch (SQLException sqlex) {
                    // A database error queues a BURSTERROR reply; the maker stays set and the
                    // burst is not marked finished.
                    sqlex.printStackTrace();
                    syncburstreplies.add(new ServerReply(BasicReplySymbols.BURSTERROR,sqlex.toString()));
		}
	}

	public ServerReply continueSyncBurst() {

		// A part is computed only when the queue is empty, so parts are produced lazily, one per
		// call.
		if (syncburstreplies.size() == 0 && !syncburstfinished && syncburstmaker != null)
			internalOneSyncBurstStep();
		
		// With no maker and nothing queued there is no burst to continue; replies already queued
		// are still handed out after the maker was dropped.
		if ( syncburstmaker == null && syncburstreplies.size() == 0)
			return new ServerReply(BasicReplySymbols.ERROR,"error.nosyncburst");
		
		ServerReply reply = (ServerReply)syncburstreplies.get(0);
		syncburstreplies.remove(0);
		return reply;
	}

	public ServerReply initBurstableReply(BurstMaker bm) {
            // When bursting is on, all burst state is reset, the first part is computed and
            // returned at once, and later parts come through continueSyncBurst. Otherwise the
            // complete result goes out as one OK reply, and an SQLException becomes an ERROR
            // reply.
            if (burstnextcount>0) {
                syncburstmaker = bm;
                syncburststart = 0;
                syncburstreplies.clear();
                syncburstfinished = false;
                internalOneSyncBurstStep();
                return continueSyncBurst();
            }
            
            try {
                return new ServerReply(BasicReplySymbols.OK,bm.getCompleteReply(),bm.isLoggable());
            } catch (SQLException sqlex) {
                    return new ServerReply(BasicReplySymbols.ERROR,sqlex.toString());
            }
        }

	//
	// --- running the questions
	//
	public ServerReply replyOneQuestion(ServerRequest sq, boolean allonly) throws Throwable {
		ServerReply retval;
		try {
                        retval = stacktop.query(sq,allonly);

			// The father chain is asked only when this session's top level gives no answer.
			if (retval == null && fathersession != null)
                                retval = fathersession.replyOneQuestion(sq,true); // The father session is only asked with allonly set.
		} catch (CommandException cex) {
			// Known runtime failures become ERROR replies with message keys; any other Throwable
			// propagates to reply().
			retval = new ServerReply(BasicReplySymbols.ERROR,cex.getMessage());
                } catch (NullPointerException ex) {
                        ex.printStackTrace();
			retval = new ServerReply(BasicReplySymbols.ERROR,"error.cmdnullpointerex");
                } catch (ClassCastException ex) {
                        ex.printStackTrace();
			retval = new ServerReply(BasicReplySymbols.ERROR,"error.classcastex");
                } catch (NoSuchElementException ex) {
                        ex.printStackTrace();
			retval = new ServerReply(BasicReplySymbols.ERROR,"error.nosuchelementex");
		} finally {
                        // After any top-level request except OPENSESSION, a pending child is
                        // dropped, so a child opened by one request must get its state within the
                        // next; the father calls made with allonly leave their own pending child
                        // alone.
                        if (!allonly && sq.command != BasicRequestSymbols.OPENSESSION )
                            newchild = null;
		}
		return retval;
	}

	public ServerReply replyOneQuestion(ServerRequest sq) throws Throwable {
            return replyOneQuestion(sq,false);
	}

	/**
	 * Runs the requests.
	 */
	public ServerEnvelope reply(ServerEnvelope se) {
            // A level left half-built by the previous envelope (startNewState without finish or
            // retract) is discarded before new requests run.
            if (dirtystack) {
                mythreadbase.logMessage(id,"W: cleaning up dirty server stack");
                synchronized(this) {
                    stacktop = stacktop.dropMe();
                    dirtystack = false;
                }
            }

            boolean newchildexisted = newchild != null; // for testing if we get a new child in the command executor
            List quests = se.getRequests();
            List replies = new ArrayList();
            Iterator it = quests.iterator();
            while (it.hasNext()) {
                ServerReply sr = null;
                try {
                    ServerRequest sq = (ServerRequest)it.next();

                    // Any request other than CONTINUEBURST abandons a running sync burst.
                    if (sq.command != BasicRequestSymbols.CONTINUEBURST) {
                        syncburstmaker = null;
                    }

                    sr = replyOneQuestion(sq);
                    // Records whether a pending child appeared at any point during this envelope.
                    newchildexisted = newchildexisted || newchild != null;
                } catch (ClassCastException ccex) {
                    sr = new ServerReply(BasicReplySymbols.ERROR,"error.requestclasscast");
                } catch (Throwable t) {
                    mythreadbase.logMessage(id,"E: Throwable while answering requests:" + t.toString());
                    t.printStackTrace();
                }
                if (sr == null) {
                    sr = new ServerReply(BasicReplySymbols.ERROR,"error.commandcouldnotbehandled");
                }
                replies.add(sr);
                // Processing stops after the first ERROR or BYE reply; later requests in the
                // envelope get no reply.
                if (sr.type == BasicReplySymbols.ERROR ||
                    sr.type == BasicReplySymbols.BYE) break;
            }
            se.setReplies(replies);

            // When a child was pending during this envelope and has since been registered, the
            // envelope is pointed at the new child's session ID.
            if (newchildexisted && newchild == null && lastnewchildid > 0) {
                se.setSession(lastnewchildid);
            }

            // Requests are stripped so the envelope goes back carrying only replies.
            se.removeRequests();

            // Burst counter bookkeeping happens once per envelope, after all requests are
            // answered.
            if (burstall)
                burstnextcount = 1; // This way we bypass the small counting logic of the class.
            else {
                if (burstnextcount>0) burstnextcount--;
            }
            return se;
	}

	@Override
	public String toString() {
            return "Session " + id + " of " + mythreadbase.toString();
	}
}
