package biz.wellenex.quarterback.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * On many firewalls there's a possibility to drop connections after an idle time.
 * So this is a means to get even idle connections awakened by periodically
 * running a small query on them.
 */
public final class DBWakeupToggler {

	public final static long DEFAULTIDLETIME=25200000; // 7 hours
	public final static String DEFAULTQUERY="select 1";

	private static class ListContent {
		private Connection conn;
		private String querystring;
		private String name;

		public ListContent(Connection cx, String sx, String nx) {
			conn=cx;
			querystring=sx;
			name=nx;
		}

		public Connection getConnection() {
			return(conn);
		}

		public void doQuery() throws SQLException {
			if (conn.isClosed())
				throw new SQLException("error.connectionisclosed");
			Statement stmt = conn.createStatement();
			try {
				stmt.executeQuery(querystring);
			} finally {
				stmt.close();
			}
		}

		public void unlink() {
			conn=null;
			querystring=null;
		}

		public String toString() {
			return name;
		}
	}

	private Thread handleThread=new Thread() {
		public void run() {
			setPriority(Thread.MIN_PRIORITY); // Run whenever possible only, please.
			setName("DBWakeupToggler-"+(sleeptime/1000));
			while(true) {
				// Add new connections to existing ones - slightly synchronized.
				synchronized(newconnections) {
					connections.addAll(newconnections);
					newconnections.clear();
				}
				// Remove old ones - also slightly synchronized.
				synchronized(removeconnections) {
					if (removeconnections.size()>0) {
						Iterator it=connections.iterator();
						while(it.hasNext()) {
							ListContent lc=(ListContent)it.next();
							if(removeconnections.contains(lc.getConnection())) {
								lc.unlink();
								it.remove();
							}
						}
					}
					removeconnections.clear(); //finally
				}
				long now=System.currentTimeMillis();
				if(now>=nextruntime) { // else sleeprest could be 0, and wait(0) never returns
					// Touch every connection; drop those that fail.
					Iterator it=connections.iterator();
					while(it.hasNext()) {
						ListContent lc=(ListContent)it.next();
						try {
							lc.doQuery();
						} catch (Exception e) {
							lc.unlink();
							it.remove();
						}
						yield();
					}
					nextruntime=now+sleeptime;
				}
				synchronized(DBWakeupToggler.this) {
					try {
						sleeprest=nextruntime-now; // It doesn't matter if we don't come in time here.
						DBWakeupToggler.this.wait(sleeprest);
					} catch (InterruptedException ie) { }
				}
			}
		}
	};

	private long sleeptime;
	private long sleeprest;
	private long nextruntime;
	private List connections=new LinkedList();
	private List newconnections=new LinkedList();
	private List removeconnections=new LinkedList();

	private DBWakeupToggler(long idletimex) {
		sleeptime=idletimex;
		handleThread.start();
	}

	private DBWakeupToggler() {
		this(DEFAULTIDLETIME);
	}

	private void attach(Connection conn,String querystringx, String name) {
		synchronized(newconnections) {
			newconnections.add(new ListContent(conn, querystringx, name));
		}
		synchronized(this) {
			notifyAll();
		}
	}

	// This method is called from an outer thread.
	private void doRemove(Connection conn) {
		synchronized(removeconnections) {
			removeconnections.add(conn);
		}
		synchronized(this) {
			notifyAll();
		}
	}

	private static Map togglers=new HashMap();
	private static Map conntotoggler=new HashMap();
	private static int counter=0;

	public static void attach(Connection conn,long idletime,String querystringx,String name) {
		if (conntotoggler.containsKey(conn))
			return;
		if (idletime<0)
			idletime=DEFAULTIDLETIME;
		if (querystringx==null)
			querystringx=DEFAULTQUERY;
		if (name==null)
			name="Connection-"+(counter++);
		if (idletime<10000)
			idletime=10000; // operation of 0 time is impossible.
		else
			idletime=idletime/10000*10000; // rounding down to some full 10 seconds.
		Long ito=new Long(idletime);
		DBWakeupToggler dbw=(DBWakeupToggler)togglers.get(ito);
		if (dbw==null) {
			dbw=new DBWakeupToggler(idletime);
			togglers.put(ito,dbw);
		}
		dbw.attach(conn, querystringx, name);
		conntotoggler.put(conn,dbw);
	}

	public static void attach(Connection conn,long idletime) {
		attach(conn,idletime,null,null);
	}

	public static void attach(Connection conn) {
		attach(conn,DEFAULTIDLETIME,null,null);
	}

	/**
	 * Stops waking up the given connection.
	 */
	public static void remove(Connection conn) {
		if (conntotoggler.containsKey(conn)) {
			((DBWakeupToggler)conntotoggler.get(conn)).doRemove(conn);
			conntotoggler.remove(conn);
		}
	}

}
