/*
 * Runs a TransactionLogger against a JDBC table. One DataProducer thread logs increasing numbers
 * every 475 to 525 ms, and RECEIVERCOUNT SimpleReceiver threads consume them with a 190 to 210 ms
 * delay each. OutputThread redraws one status line every 100 ms with the producer's next number
 * and each receiver's last finished number. Meanwhile the main thread reads console commands: q
 * quits, r<n> removes receiver n and a<n> re-adds it from its last finished number.
 */
package biz.wellenex.qdemo.gjsa;

import biz.wellenex.quarterback.gjsa.TransactionLogger;
import biz.wellenex.quarterback.util.ConsoleWrapper;
import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.LoggingReceiver;
import biz.wellenex.quarterback.util.Sequencer;
import biz.wellenex.quarterback.util.ThreadInterface;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

/**
 * Demonstrates the class <i>TransactionLogger</i>
 * This is done by producing numbered records with a random delay which are
 * consumed by several receivers.
 */
public class TransactionLoggerDemo {
	
	public final static String TABLENAME="translogdemo";
	public final static int RECEIVERCOUNT=10;
	/**
	 * Mean waits in milliseconds; each run method draws its delays within five percent of them.
	 */
	public final static int PRODUCERMEANWAIT=500;
	public final static int CONSUMERMEANWAIT=200;
	
	public ConsoleWrapper cw;
	public TransactionLogger tl;
	
	public final static Random rndgen=new Random();

	/**
	 * Returns a random number between the parameters min and max.
	 * 
	 * @param min
	 *            The lower bound of the return value.
	 * @param max
	 *            The upper bound of the return value.
	 * @return A random number between the parameter values of <i>min</i> and
	 *         <i>max</i>
	 */
	public final static int getRandomNumber(final int min, final int max) {
		// max must exceed min or the division fails. For min 190 and max 210 the divisor is
		// Integer.MAX_VALUE / 20 = 107374182, the quotient lies in -20..20 and its absolute value
		// gives a result from 190 to 210.
		return min + Math.abs(rndgen.nextInt() / (Integer.MAX_VALUE / (max - min)));
		
	}

	/** 
	 * Jumps into the demonstration
	 */
	public void runDemonstration(String[] args) {
		try {
			// first take the parameters
			String ecl = args[0];
			// args[0] names the JDBC driver class loaded below and args[1] is the database URL;
			// the connection uses an empty user and password.
			String dburl = args[1];

			Class.forName(ecl);
			Connection conn = DriverManager.getConnection(dburl, "", "");
			Statement dbstmt = conn.createStatement();

			// and initialize?
			if (args.length > 2 && args[2].equals("--init")) {
				// delete all entries
				dbstmt.executeUpdate("delete from "+TABLENAME);
				// and drop the sequence
				Sequencer.drop(dbstmt, TABLENAME);
			}
			// create the sequence
			Sequencer.checkIntegrity(dbstmt);
			// With --init as the third argument the rows were deleted and the sequence dropped
			// above, so numbering restarts; the sequence is then created on every run.
			Sequencer.create(dbstmt, TABLENAME);

			// create the TransactionLogger
			cw = new ConsoleWrapper();

			tl = new TransactionLogger(conn, TABLENAME);
			
			DataProducer dp=new DataProducer(tl, conn);

			SimpleReceiver[] sr = new SimpleReceiver[RECEIVERCOUNT];
			for (int i = 0; i < RECEIVERCOUNT; i++) {
				sr[i] = new SimpleReceiver(Integer.toString(i));
				sr[i].setActive(true);
				sr[i].start();
				// Receivers join at 0 here; a re-added receiver instead passes the last number it
				// finished.
				tl.addReceiver(sr[i], 0);
			}

			// ok, now a screen monitor
			new OutputThread(dp, sr).start();
			
			// and finally let's start the producer
			dp.start();

			// well now wait
			// in ConsoleWrapper
			
			while(true) {
				String s=cw.readInput("");
				// q quits, r<n> removes receiver n, a<n> adds it again
				s=s.toLowerCase();
				// Input is lowercased first. Example: "R3" gives nr 3 and s "r"; a bare "r" keeps
				// nr 0 and so acts on receiver 0; "rx" fails to parse and is skipped.
				int nr=0;
				if (s.length()>1) {
					try {
						nr=Integer.parseInt(s.substring(1));
						s=s.substring(0, 1);
					} catch (NumberFormatException nfe) {
						// ignore
						continue;
					}
				}
				if (s.equals("q")) {
					System.exit(0);
				} else if (s.equals("r")) {
					// The range check rejects bad numbers, and the active flag keeps a receiver
					// from being removed twice.
					if (nr>=0 && nr<RECEIVERCOUNT && sr[nr].isActive()) {
						tl.removeReceiver(sr[nr]);
						sr[nr].setActive( false);
					}
				} else if (s.equals("a")) {
					if (nr>=0 && nr<RECEIVERCOUNT && !sr[nr].isActive()) {
						tl.addReceiver(sr[nr], sr[nr].getLastFinished());
						sr[nr].setActive(true);
					}
				}				
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private class SimpleReceiver extends Thread implements
			LoggingReceiver {

		private ThreadInterface ti;
		private volatile int lastfinished;
		private boolean active;

		public SimpleReceiver(String namex) {
			// Priority is NORM_PRIORITY + 4, i.e. 9.
			setPriority(Thread.NORM_PRIORITY+4);
			ti = new ThreadInterface();

			lastfinished = 0;
		}
		
		public int getLastFinished() {
			return lastfinished;
		}
		
		public void setActive(boolean b) {
			active=b;
		}
		
		public boolean isActive() {
			return active;
		}

		@Override
		public void handleLogObject(Logger src, Object o) {
			try {
				// Only queues the object for run to consume; an IOException is dropped.
				ti.produce(o);
			} catch (IOException ioe) {
				// irrelevant
			}
		}
		
		@Override
		public void run() {
			final int minwait=CONSUMERMEANWAIT-CONSUMERMEANWAIT/20;
			final int maxwait=CONSUMERMEANWAIT+CONSUMERMEANWAIT/20;
			try {
				while (true) {
					// simply consume
					Object o = ti.consume();
					
					synchronized (this) {
						try {
							wait(getRandomNumber(minwait,maxwait));
						} catch (InterruptedException ie) {
						}
					}
					// lastfinished is set only after the delay, so it always names a fully handled
					// entry.
					lastfinished = Integer.parseInt(o.toString());
				}
			} catch (IOException ioe) {
				// end normaly
			}
		}
	}
	
	private static class DataProducer extends Thread {

		private Statement dbstmt;
		private long currentmsgnum;
		private TransactionLogger tl;

		public DataProducer(TransactionLogger tlx, Connection conn) {
			tl=tlx;
			try {
			dbstmt = conn.createStatement();
			// On an empty table max(nr) is SQL NULL, which getLong returns as 0, so numbering
			// starts at 1; an SQL failure here ends the program.
			ResultSet rs = dbstmt
					.executeQuery("select max(nr) from " + TABLENAME);
			
			if (rs.next()) {
				try {
					currentmsgnum = rs.getLong(1) + 1;
				} catch (NullPointerException npe) {
					// so simple...
					currentmsgnum=1;
				}
			}	
			} catch (SQLException sqe) {
				sqe.printStackTrace();
				System.exit(0);
			}
		}
		
		/**
		 * Returns the number the next logObject call will use, since run increments only after
		 * logging.
		 */
		public long getLastProduced() {
			return currentmsgnum;
		}
		
		@Override
		public void run() {
			final int minwait=PRODUCERMEANWAIT-PRODUCERMEANWAIT/20;
			final int maxwait=PRODUCERMEANWAIT+PRODUCERMEANWAIT/20;
			while (true) {
				tl.logObject(Long.toString(currentmsgnum));
				currentmsgnum++;
				synchronized (this) {
					try {
						wait(getRandomNumber(minwait, maxwait));
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	private class OutputThread extends Thread {

		private DataProducer dp;
		private SimpleReceiver[] sr;

		public OutputThread(DataProducer dpx, SimpleReceiver[] srx) {

			dp = dpx;
			sr = srx;
		}

		@Override
		public void run() {
			while (true) {
				// print the first row of log output
				System.out.print("P:");
				String s = Long.toString(dp.getLastProduced());
				// Left-pads to seven characters, so "42" prints as five spaces followed by 42.
				for (int j = s.length(); j < 7; j++)
					System.out.print(" ");

				System.out.print(s + " / C:");
				for (int i = 0; i < sr.length; i++) {

					s = Integer.toString(sr[i].getLastFinished());
					for (int j = s.length(); j < 7; j++)
						System.out.print(" ");
					System.out.print(s);

					// An asterisk marks a receiver that is currently removed.
					System.out.print(sr[i].isActive() ? " " : "*");
					
					System.out.print(i < sr.length - 1 ? "/" : "  >");
				}
				System.out.flush();

				synchronized (this) {
					try {
						wait(100);
					} catch (InterruptedException ie) {
					}
				}
				
				// The carriage return moves back to the line start, so the next pass overwrites
				// this line.
				System.out.print("\r");
			}
		}
	}

	/**
	 * Starts the demonstration
	 */
	public static void main(String[] args) {
		new TransactionLoggerDemo().runDemonstration(args);
	}	
}
