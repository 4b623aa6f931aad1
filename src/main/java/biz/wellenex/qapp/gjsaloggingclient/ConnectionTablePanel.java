/*
 * Shows a live table of a server's connections and lets the user start or stop the
 * connection-logger subscription and kill the selected connection. Connection replies enter
 * through handleRequest, which moves onto the Swing event thread, converts server times with the
 * timeshift measured by initTimeShift, and then adds, merges or marks rows as deleted. Two Swing
 * timers run from construction on: one refreshes the run and idle time strings every ten seconds,
 * and the other removes closed connections from delendamesse once their removal time has passed.
 * Server queries go through AsyncEventDispatcher using the connector given to setServerConnector,
 * and button states are restored on the event thread afterwards.
 */
package biz.wellenex.qapp.gjsaloggingclient;

import biz.wellenex.quarterback.gjsa.BasicReplySymbols;
import biz.wellenex.quarterback.gjsa.BasicRequestSymbols;
import biz.wellenex.quarterback.gjsa.ServerConnector;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.swing.MapListTableModel;
import biz.wellenex.quarterback.swing.MapListTableSorter;
import biz.wellenex.quarterback.swing.TOM;
import biz.wellenex.quarterback.swing.TableCellSizeAdjustor;
import biz.wellenex.quarterback.swing.TableHeaderConfigurationModel;
import biz.wellenex.quarterback.swing.TableHeaderConfigurator;
import biz.wellenex.quarterback.util.AsyncEventDispatcher;
import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.Null;
import biz.wellenex.quarterback.util.RB;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The panel showing open connection attempts and their current states.
 */
public class ConnectionTablePanel extends JPanel {
    /**
     * The columns in header order
     */
    private static final String[] connheader
            = new String[] {"ID", "CONNLESS", "ENCRYPTED", "P_INITTIME", "P_RUNTIME", "P_IDLETIME",
                "CLIENTHOST", "CLIENTIP", "PROVIDER", "LOGGEDIN", "STATE"};

    /**
     * The EDate as static final for internal use.
     */
    private static final EDate TWENTYSECONDS = new EDate(0, 0, 0, 20);

    /**
     * The ResourceBundle holding information for this panel
     */
    private ResourceBundle rb;

    /**
     * The table model for the connections table
     */
    private MapListTableModel tm;

    /**
     * The TableHeaderConfigurationModel
     */
    private TableHeaderConfigurationModel thcm;

    /**
     * The table itself
     */
    private JTable jt;

    /**
     * The start, stop and kill buttons
     */
    private JButton start, stop, kill;

    /**
     * The ServerConnector for the receiving server.
     */
    private ServerConnector sc;

    /**
     * The timeshift between client and server time (clienttime-servertime...)
     */
    private long timeshift;

    /**
     * Connections queued for removal from display
     */
    private List delendamesse;

    /**
     * The constructor, just generating it so as to show it.
     */
    public ConnectionTablePanel() {
        // BorderLayout puts the scrolled table in the centre and the button row below it.
        setLayout(new BorderLayout());

        rb = RB.getBundle(this);

        // Each row of this model is a Map keyed by the column names above, and the code below
        // reads the "ID" entry of a row to match replies and removals to rows.
        tm = new MapListTableModel(rb, "connheader.", connheader);
        jt = new JTable(tm);
        TableCellSizeAdjustor.adjustorForTable(jt);
        MapListTableSorter.addTo(jt, "ID");
        thcm = new TableHeaderConfigurationModel(connheader);
        TableHeaderConfigurator.addTo(jt, thcm);

        start = TOM.makeJButton(rb, "butt.start");
        stop = TOM.makeJButton(rb, "butt.stop");
        kill = TOM.makeJButton(rb, "butt.kill");
        // One listener serves both start and stop, and comparing the event source with start picks
        // the direction.
        ActionListener al = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        doStartStop(e.getSource() == start);
                    }
                };
        start.addActionListener(al);
        stop.addActionListener(al);
        kill.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // getSelectedRow returns -1 when no row is selected, so kill then does
                        // nothing; the ID is read here on the event thread so the background task
                        // never touches the model.
                        final int selidx = jt.getSelectedRow();
                        if (selidx > -1) {
                            final Integer selid = (Integer) ((Map) tm.getData().get(selidx)).get("ID");
                            AsyncEventDispatcher.invokeLater(new Runnable() {
                                        public void run() {
                                            sc.queryNE(BasicRequestSymbols.KILLCONNECTION, selid);
                                        }
                                    });
                        }
                    }
                });

        // Both stay disabled until setServerConnector calls doStartStop(true), which enables stop
        // once the subscription query has returned.
        start.setEnabled(false);
        stop.setEnabled(false);
        JPanel buttpan = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        buttpan.add(start);
        buttpan.add(stop);
        buttpan.add(kill);

        add("Center", new JScrollPane(jt));
        add("South", buttpan);

        // Use a Timer to periodically update idle times
        Timer t = new Timer(10000, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Without server messages the time columns would freeze, so every ten
                        // seconds each row is recomputed and handed back to the model only if one
                        // of its strings changed.
                        List l = tm.getData();
                        if (l != null) {
                            EDate now = new EDate();
                            for (int i = 0; i < l.size(); i++) {
                                Map m = (Map) l.get(i);
                                if (prepareIdleTime(now, m)) {
                                    tm.set(i, m);
                                }
                            }
                        }
                    }
                });
        t.start();

        // List of connections to be deleted from display
        delendamesse = new LinkedList();

        // Use a second timer to remove closed connections from display
        Timer t2 = new Timer(2000, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Entries are appended in arrival order, each due twenty seconds after it
                        // was added, so the queue is in due-time order.
                        if (delendamesse.size() > 0) {
                            EDate now = new EDate();
                            for (Iterator it = delendamesse.iterator(); it.hasNext();) {
                                Map m = (Map) it.next();
                                // The first entry not yet due ends the whole pass, because every
                                // later entry is due no earlier.
                                if (((EDate) m.get("DELTIME")).laterThan(now)) {
                                    return;
                                }
                                // A linear search by ID finds the row, because other rows may have
                                // been added or removed since the entry was queued.
                                Integer id = (Integer) m.get("ID");
                                List l = tm.getData();
                                int idx = 0;
                                if (l != null) {
                                    while (idx < l.size()) {
                                        if (((Integer) ((Map) l.get(idx)).get("ID")).equals(id)) {
                                            break;
                                        }
                                        idx++;
                                    }
                                    if (idx < l.size()) {
                                        tm.remove(idx);
                                    }
                                }
                                // The entry is dropped even if its row is gone, for example after
                                // stop cleared the model.
                                it.remove();
                            }
                        }
                    }
                });
        t2.start();
    }

    /**
     * Set the server connector to be used and prepare display.
     */
    public void setServerConnector(ServerConnector scx) {
        // sc is set before the two calls because both queue background tasks that query it.
        sc = scx;
        initTimeShift();
        doStartStop(true);
    }

    /**
     * Start/stop the server or handle button press as GUI manipulation.
     */
    private void doStartStop(final boolean dostart) {
        // Disabling the pressed button at once blocks a second press while the query is in flight.
        if (dostart) {
            start.setEnabled(false);
        } else {
            stop.setEnabled(false);
        }
        AsyncEventDispatcher.invokeLater(new Runnable() {
                    public void run() {
                        sc.queryNE(dostart ? BasicRequestSymbols.ADDTOCONNECTIONLOGGER : BasicRequestSymbols.REMOVEFROMCONNECTIONLOGGER);
                        SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        if (dostart) {
                                            stop.setEnabled(true);
                                        } else {
                                            start.setEnabled(true);
                                            // After unsubscribing no further updates arrive, so
                                            // all rows are cleared.
                                            tm.clear();
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * Initialise the time shift between client and server
     */
    private void initTimeShift() {
        AsyncEventDispatcher.invokeLater(new Runnable() {
                    public void run() {
                        // Client time is taken before and after the query, and their midpoint
                        // estimates the client time at which the server read its clock.
                        long mytime = System.currentTimeMillis();
                        ServerReply sr = sc.queryNE(BasicRequestSymbols.CURRENTTIMEMILLIS);
                        long mytime2 = System.currentTimeMillis();
                        // Example: before 1000, after 1040, midpoint 1020; a server time of 900
                        // gives timeshift 120, which is then added to server timestamps.
                        mytime += (mytime2 - mytime) / 2;
                        long servertime = mytime;
                        // If the reply is not OK, servertime stays equal to mytime and timeshift
                        // becomes 0.
                        if (sr.getReplyType() == BasicReplySymbols.OK) {
                            servertime = ((Long) sr.getResult()).longValue();
                        }
                        timeshift = mytime - servertime;
                    }
                });
    }

    /**
     * Handle a ServerReply carrying connection info.
     */
    public void handleRequest(final ServerReply sr) {
        // Replies arrive on the thread running run(), so the call is re-posted to the event
        // thread, where the model may be changed.
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            handleRequest(sr);
                        }
                    });
        } else {
            int transfertype = sr.getReplyType();
            @SuppressWarnings("unchecked")
            Map newdata = (Map) sr.getResult();
            // prepareMap changes the reply map itself, adding the display entries P_INITTIME,
            // P_RUNTIME and P_IDLETIME and the seconds value IDLETIME.
            newdata = prepareMap(newdata);
            Map olddata = null;
            Integer id = (Integer) newdata.get("ID");

            // Okay, check if we have that element already
            List l = tm.getData();
            // After this loop olddata holds the last row examined, which is the matching row only
            // when idx < l.size().
            int idx = 0;
            if (l != null) {
                while (idx < l.size()) {
                    olddata = (Map) l.get(idx);
                    if (((Integer) olddata.get("ID")).equals(id)) {
                        break;
                    }
                    idx++;
                }
            }

            if ((l != null) && idx < l.size()) {
                // Found! If not deleted, handle.
                if (!olddata.containsKey("_DELETED")) {
                    // Modify olddata: Add/change values from
                    // newdata, drop entries whose values are Nulls.
                    if (transfertype != BasicReplySymbols.CONNECTIONCLOSED) {
                        // New values overwrite old ones, and any value that is a Null instance
                        // removes that key from the row.
                        olddata.putAll(newdata);
                        Iterator it = olddata.keySet().iterator();
                        while (it.hasNext()) {
                            if (olddata.get(it.next()) instanceof Null) {
                                it.remove();
                            }
                        }
                    } else {
                        // Connection to be deleted
                        olddata.put("P_RUNTIME", RB.getString(rb, "lbl.deleted"));
                        // _DELETED freezes the row: prepareIdleTime skips it and later replies for
                        // this ID are ignored.
                        olddata.put("P_IDLETIME", RB.getString(rb, "lbl.deleted"));
                        olddata.put("_DELETED", Boolean.TRUE);
                        Map m = new HashMap();
                        m.put("ID", olddata.get("ID"));
                        // The row stays visible with its deleted labels for twenty seconds before
                        // the second timer removes it.
                        EDate deltime = new EDate();
                        deltime.add(TWENTYSECONDS);
                        m.put("DELTIME", deltime);
                        delendamesse.add(m);
                    }
                    // The changed row is written back in both cases, so closed rows show their
                    // deleted labels at once.
                    tm.set(idx, olddata);
                }
            } else {
                // Else: Only if not deleted, add
                if (transfertype != BasicReplySymbols.CONNECTIONCLOSED) {
                    // A CONNECTIONCLOSED reply for an ID not in the table adds nothing.
                    tm.add(newdata);
                }
            }
        }
    }

    /**
     * Massage a ConnectionInInfo.Map to fit into the table.
     */
    private Map prepareMap(Map data) {
        if (data != null) {
            EDate now = new EDate();
            if (data.containsKey("INITTIME")) {
                // INITTIME is a millisecond count on the server clock, and adding timeshift
                // converts it to client time.
                long inittime = ((Long) data.get("INITTIME")).longValue() + timeshift;
                EDate itd = new EDate(inittime);
                data.put("P_INITTIME", itd.getI18NDate(true));
            }
            prepareIdleTime(now, data);
        }
        return data;
    }

    /**
     * Formats a duration as day, separator and hours:minutes. Example: 2 days 3 h 7 min gives " 2
     * - 03:07"; 0 days 3 h 7 min gives six spaces followed by "3:07", so the digits stay aligned
     * in the column.
     */
    private String generateTimeString(EDate dist) {
        String day = "" + dist.getDay();
        // A day count of zero is shown as blank.
        if ("0".equals(day)) {
            day = " ";
        }
        while (day.length() < 2) {
            day = " " + day;
        }
        String hour = "" + dist.getHour();
        if (hour.length() < 2) {
            // Hours are padded with zero after a shown day and with a space otherwise.
            hour = (day.charAt(day.length() - 1) == ' ' ? " " : "0") + hour;
        }
        String minute = "" + dist.getMinute();
        if (minute.length() < 2) {
            minute = "0" + minute;
        }
        // Durations under one minute show the lbl.lessoneminute text instead.
        return EDate.oneminute.laterThan(dist) ? RB.getString(rb, "lbl.lessoneminute")
                : day + " " + (day.charAt(day.length() - 1) == ' ' ? " " : "-") + " " + hour + ":" + minute;
    }

    /**
     * Update the run and idle time strings of a ConnectionInInfo.Map.
     *
     * @return true if something has been changed.
     */
    private boolean prepareIdleTime(EDate now, Map data) {
        // Deleted rows keep their deleted labels and are never reported as changed.
        if (data.containsKey("_DELETED")) {
            return false;
        }
        boolean changed = false;
        if (data.containsKey("INITTIME")) {
            long inittime = ((Long) data.get("INITTIME")).longValue() + timeshift;
            EDate itd = new EDate(inittime);
            // Seconds are cleared so the string changes at most once a minute, and the ten-second
            // timer then writes back only rows whose minute actually changed.
            EDate runtime = now.distance(itd);
            runtime.setSecond(0);
            String oldstring = (String) data.get("P_RUNTIME");
            String newstring = generateTimeString(runtime);
            if (!newstring.equals(oldstring)) {
                data.put("P_RUNTIME", newstring);
                changed = true;
            }
        }
        if (data.containsKey("IDLESTART")) {
            // IDLESTART is also on the server clock and is shifted the same way.
            EDate itd = new EDate(((Long) data.get("IDLESTART")).longValue() + timeshift);
            EDate dist = now.distance(itd);
            // Store the current IDLETIME in seconds
            data.put("IDLETIME", new Long(dist.asSeconds()));
            // Generate idle time string
            dist.setSecond(0);
            // As with run time, comparison against the previous string decides whether the row is
            // reported as changed.
            String newstring = generateTimeString(dist);
            String oldstring = (String) data.get("P_IDLETIME");
            if (!newstring.equals(oldstring)) {
                data.put("P_IDLETIME", newstring);
                changed = true;
            }
        }
        return changed;
    }
}
