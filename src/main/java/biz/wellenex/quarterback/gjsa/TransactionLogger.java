package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.DBAbstractor;
import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.LoggingReceiver;
import biz.wellenex.quarterback.util.RowLock;
import biz.wellenex.quarterback.util.Sequencer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class provides binary transaction logging to a database-table.
 * Between the Receivers and the actual storing of the objects
 * ensures a consistency of the order of database objects,
 * and the order of receiving the objects from Receivers.
 * 
 * @see Logger
 */
public class TransactionLogger extends Logger {

    /**
     * The database connection to use.
     */
    private Connection conn;

    /**
     * The statement used for inserting log objects and for locking.
     */
    private Statement htstmt;

    /**
     * The name of the transaction table.
     */
    private String name;

    /**
     * The name of the lock for row locks.
     */
    private String lockname;

    /**
     * Constructs a new TransactionLogger.
     * 
     * @param   connx   database connection to use in this TransactionLogger
     * @param   namex   the name of the transaction table.
     * 
     * @see #setDBConnection
     */
    public TransactionLogger(Connection connx, String namex) {
        super();
        conn = connx;
        try {
            if (conn != null)
                htstmt = conn.createStatement();
        } catch (SQLException e) {
            // unimportant
        }
        name = namex;
        lockname = "TL-e-X-" + name;
    }

    /**
     * The constructor for a TransactionLogger without database connection specified at constructor time.
     * 
     * @param   namex   The name of the transaction Table, for later use in setDBConnection.
     * 
     * @see #setDBConnection
     */
    public TransactionLogger(String namex) {
        this(null, namex);
    }

    /**
     * The constructor for a TransactionLogger for database access, which will only function after setting the connection with setDBConnection.
     * 
     * @see #setDBConnection   
     */
    public TransactionLogger() {
        this(null, null);
    }

    /**
     * Sets the database connection - before calling this routine the TransactionLogger may not be functional,
     * and after for a second call.
     * 
     * @param   connx   the database connection to use.
     * 
     */
    public void setDBConnection(Connection connx) {
        if (htstmt != null)
            try {
                htstmt.close();
            } catch (SQLException e) {
            }
        conn = connx;
        try {
            if (conn != null)
                htstmt = conn.createStatement();
        } catch (SQLException e) {
            // unimportant
        }
    }

    /**
     * Adds a LoggingReceiver, and send all logging objects from the Database.
     * 
     * This method sends all as-yet-unlogged Objects to the LoggingReceiver
     * before adding it to the Chain of LoggingReceivers.
     * 
     * @param   lr          the LoggingReceiver to add.
     * @param   oldnum      the object-Number of the highest, already received object.
     * 
     */
    public void addReceiver(final LoggingReceiver lr, final int oldnum) {
        if (oldnum < 0 || conn == null) {
            super.addReceiver(lr);
            return;
        }
        if (receivers.contains(lr))
            return;

        Thread arthread = new Thread(new Runnable() {
            public void run() {
                handleNewReceiver(lr, oldnum);
            }
        });
            arthread.setName("TransactionLogger.receiverFeeder");
            arthread.setPriority(7);
            arthread.start();
    }

    protected void handleNewReceiver(final LoggingReceiver lr, int oldnum) {
        try {
            Statement dbstmt = conn.createStatement();

            oldnum = sendNewToReceiver(dbstmt, lr, oldnum);

            RowLock.lock(htstmt, lockname);
            try {
                oldnum = sendNewToReceiver(dbstmt, lr, oldnum);

                super.addReceiver(lr);
            } finally {
                RowLock.unlock(htstmt, lockname);
            }
        } catch (Throwable t) {
            System.out.println(
                "while upgrading new LoggingReceiver: " + t);
            super.addReceiver(lr);
        }
    }

    protected int sendNewToReceiver(Statement dbstmt, LoggingReceiver lr, int oldnum)
        throws SQLException {
        ResultSet rs = dbstmt.executeQuery("select max(nr) from " + name);
        int newmaxnr = rs.next() ? rs.getInt(1) : -1;
        while (oldnum < newmaxnr) {
            oldnum++;
            rs =
                dbstmt.executeQuery(
                    "select content from " + name + " where nr=" + oldnum);
            if (rs.next()) {
                Object o = Str2ObjParser.createObject(rs.getString(1));
                doSendToReceiver(o, lr, 0L, oldnum);
            }
            rs = dbstmt.executeQuery("select max(nr) from " + name);
            newmaxnr = rs.next() ? rs.getInt(1) : -1;
        }
        return oldnum;
    }

    protected void handleLogObject(
        Object o,
        LoggingReceiver sender,
        long ts,
        boolean tosenderonly) {

        try {
            int seqnr = -1;
            RowLock.lock(htstmt, lockname);
            if (htstmt != null && name != null)
                seqnr = Sequencer.getNext(htstmt, name);
            if (seqnr > -1) {
                try {
                    int counter =
                        htstmt.executeUpdate(
                            "insert into " + name +
                            " (nr,content) values" + 
                            " (" + seqnr + ",'" +
                                DBAbstractor.escBinary(Obj2StrParser.parseObject(o))
                                + "')");
                    if (counter != 1)
                        System.out.println("insertcounter: "+counter);
                } catch (SQLException e) {
                    System.out.println(
                        "While handling transaction log object insertion: "
                            + e);
                }
            }
            continueHandleLogObject(o, sender, ts, seqnr, tosenderonly);
        } catch (SQLException e) {
            System.out.println("While handling transaction log object: " + e);
            continueHandleLogObject(o, sender, ts, -1, tosenderonly);
        } finally {
            try {
                RowLock.unlock(htstmt, lockname);
            } catch (SQLException e) {
            }
        }
    }

}
