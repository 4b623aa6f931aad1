/*
 * Holds key/value data in an Observable with per-key change marks and flags, and links instances
 * into a father/son tree. get, containsKey(key, true) and hasChanged go up to the father when a
 * key is missing locally. put, remove and setChanged(key) mark the key and call fatherChanged on
 * the sons, which mark themselves changed unless they hold the key themselves. notifyObservers
 * notifies this object's observers and then the sons', and clears the change marks and flags only
 * afterwards, so observers can ask hasChanged and getFlag while being updated.
 */
package biz.wellenex.quarterback.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**Klasse zur Kontrolle von Keys
 */
public class Controllable extends Observable {
    protected Map mydata;
    protected Map mychanges;
    protected Map myflags;

    protected List sons;
    /**
     * Guards notifyObservers against reentry; renotify records a request that arrived while
     * notifying.
     */
    protected boolean notifying = false;
    protected boolean renotify = false;
    protected Controllable father = null;

    public Controllable() {
	mydata = new HashMap();
	mychanges = new HashMap();
	myflags = new HashMap();
	sons = new ArrayList();
    }

    protected void setSon(Controllable s) {
	if (!sons.contains(s)) {
	    sons.add(s);
	}
    }

    protected void removeSon(Controllable s) {
	if (sons.contains(s)) {
	    sons.remove(s);
	}
    }

    public void setFather(Controllable f) {
	father = f;
	// Registers this object as a son so the father's changes reach it; setSon ignores duplicates.
	father.setSon(this);
    }

    public void invalidateFather() {
	// Requires a father and clears the link in both directions.
	father.removeSon(this);
	father = null;
    }

    public Controllable getFather() {
	return father;
    }

    protected void fatherChanged(String key) {
	// A local value hides the father's, so the father's change does not concern this object.
	if (mydata.containsKey(key)) {
	    return;
	}
	setChanged();
    }

    protected void informSonsOfChange(String key) {
	for (Iterator it = sons.iterator(); it.hasNext();) {
	    ((Controllable)it.next()).fatherChanged(key);
	}
    }

    synchronized public Object put(String key, Object value) {
	Object oldvalue = mydata.get(key);
	// Uses equals, so putting an equal value marks nothing and notifies nobody.
	if ((oldvalue == null && value != null) || (oldvalue != null && !oldvalue.equals(value))) { // changed, maybe important
	    mydata.put(key, value);
	    mychanges.put(key, "CHNG");
	    setChanged();
	    informSonsOfChange(key);
	}
	return null;
    }

    synchronized public void setFlag(String key) {
	    myflags.put(key,"FLAG");
	    this.setChanged();
    }

	synchronized public void resetFlag(String key) {
	        // observers not notified, yet
		myflags.remove(key);
	}

	synchronized public void setChanged(String key) {
		mychanges.put(key,"CHNG");
		this.setChanged();
		this.informSonsOfChange(key);
	}

    synchronized public Object get(String key) {
	Object retval = mydata.get(key);
	if ((retval == null) && (father != null)) {
	    return father.get(key);
	}
	return retval;
    }

	synchronized public boolean getFlag(String key) {
		if (this.myflags.get(key) != null) {
			return true;
		}

		return false;
	}

    // dass zumindest ein Observer hiervon was wissen kann!
	synchronized public boolean hasChanged(String key) {
	if (mychanges.containsKey(key) || (father != null && father.hasChanged(key)))
	    {
		return true;
	    }

	return false;
    }

    synchronized public boolean containsKey(String key)
    {
	return mydata.containsKey(key);
    }

    public boolean containsKey(String key, boolean askfather) {
	if (!containsKey(key)) {
	    if (!askfather || father == null || !father.containsKey(key, askfather)) {
		return false;
	    }
	}
	return true;
    }
    synchronized public Iterator keys() {
	return mydata.keySet().iterator();
    }

    public void notifyObservers() {
	this.notifyObservers(null);
    }

    /**
     *
     * kontrolliert Reentrancy und macht mehrere Durchgänge bis ein Durchgang
     * ohne Änderung stattgefunden hat
     * @param arg Parameterobjekt für update in den Listenern
     */
    public void notifyObservers(Object arg) {
	// A call from inside an observer's update only sets renotify, so the running loop makes
	// another pass instead of recursing.
	if (notifying) {
            renotify = true;
	    return;
	}
	notifying = true;

	renotify = true;

	int loopcount = 0;
	while (renotify) {

	    renotify = false;
	    loopcount++;
	    // Observable calls its observers only when setChanged was called since the last
	    // notification, so a pass with no new change reaches nobody.
	    super.notifyObservers(arg);
	    for (Iterator it = sons.iterator(); it.hasNext();) {
		((Controllable)it.next()).notifyObservers(arg);
	    }
	    mychanges.clear();
	    myflags.clear();

	}
	notifying = false;
    }

    synchronized public Object remove(String key) {
	if (mydata.containsKey(key)) {
	    // Removal counts as a change for this key and for sons that inherit it.
	    this.mychanges.put(key,"CHNG");
	    this.setChanged();
	    this.informSonsOfChange(key);
	    return mydata.remove(key);
	}
	return null;
    }

    public String toString() {
	return mydata.toString();
    }

}
