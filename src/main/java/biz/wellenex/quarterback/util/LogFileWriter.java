package biz.wellenex.quarterback.util;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;

/** This is usually the last receiver in a Logger-plumbing sequence.
  *
  * It logs its content using one or both 
  * of the following methods:<UL>
  *  <LI> It writes output line for line to System.out on
  *  demand (settable using {@link #setConsoleOut}).
  *  <LI> It writes output line for line to a file with
  *  a fixed name, but which must be reopened between sessions.
  *	These output lines are prefixed with the time of
  *	writing on line by line basis.
  *  A changed file name only takes effect when the file
  *  is opened anew.
  *  If logging is requested to this file
  *  (by calling {@link #setFileLogging}(true)) and 
  *  the file is not open, it will be opened (someway indirectly)
  *  at that time.
  *  This keeps the file closed meanwhile
  *  (which is important for the case when the
  *  file is thrown into some log rotation scheme).
  * </UL>
  * */

public class LogFileWriter implements LoggingReceiver  {
    /** Keepalive used in the experimental static std....() methods. */

    static PrintStream oldstdout = System.out;
    static PrintStream oldstderr = System.err;
    static LogFileWriter stdholder = null;
    static StandardStreamLogger ssl = null;
    static PrintStream newstd = null;

    /** Constructs new LogFileWriter. */

    public LogFileWriter() { }

    boolean consoleout = true;
    boolean filelogging = false;
    String filename = "";
    PrintWriter fileout = null;
    String oldnowstring = null;

    /** Closes the LogFileWriter.
      * Currently, this flushes and closes the log file, if present.
      * */

    public void close() {
	if (fileout != null) {
	   fileout.flush();
	   fileout.close();
	   }
	fileout = null;
	}

    protected void finalize() throws IOException {
        close();
    }

    /** Sets whether terminal output is turned on. */

    public void setConsoleOut(boolean consoleOut) { consoleout = consoleOut; }
    /** Gets whether terminal output is turned on. */

    public boolean getConsoleOut() { return consoleout; }

    /** Sets whether the LogFileWriter should write to a given file.
      * If so and the file is not opened, it is opened with the previously 
      * set filename.
      * */

    public void setFileLogging(boolean logToFile) {
	if (logToFile==filelogging) {
	   return;
	   }
	filelogging = logToFile;
	if (filelogging && fileout==null) { // should open file
	    try { 
		openOutputFile(); 
		} 
	    catch (IOException e) { 
		if (consoleout) {
                    oldstdout.println(  // we should not use 
					// ourself as a still active logger!
                        "While attemping to open log file: "
                        + e.toString()); 
                    }
		}
	    }
	if (!filelogging && fileout!=null) { // should close file
	    try { 
		closeOutputFile(); 
		} 
	    catch (IOException e)  {
		if (consoleout) {
                    oldstdout.println(
                        "While attemping to close log file: "
                        + e.toString()); 
                    }
		}
	    }
	}
    /** Gets whether file output is turned on. */

    public boolean getFileLogging() { return filelogging; }

    /** Sets the file name for logging.
      * If the given file name is null, a zero length file name is stored.
      * The set file name is only used when the log file is opened new.
      * */

    public void setFilename(String fileName) {
	if (fileName==null) { 
	    filename="";
	   }
	else {
	    filename = fileName;
	   }
	}
    /** Gets the file name for logging.
      * Writes to the file if file name has a non-zero string length.
      */

    public String getFilename() { return filename; }

    /** Closes the current output file.
      * Attention: This does <I>not</I> reset the {@link #filelogging} status.
      * */

    public synchronized void closeOutputFile() throws IOException {
	if (fileout != null) {
	   fileout.flush();
	   fileout.close();
	   fileout=null;
	   }
	}
    /** Opens the current output file anew if a file name exists
      * and file logging is turned on.
      *
      * An already open file is flushed and closed before
      * it is opened anew in append mode.
      * */

    public synchronized void openOutputFile() throws IOException {
	if (filename==null) {
	    return;
	   }
	if (filename.length()!=0 && filelogging) {
	    if (fileout != null) {
		fileout.flush();
		fileout.close();
		}
	    fileout=new PrintWriter(
		new FileWriter(filename,true));
	    oldnowstring = null;
	    }
	}

    /** Handles a logobject. */

    public synchronized void handleLogObject(Logger dummylog, Object o) {
	if (o==null) { 
	    o = "(null)";
	    }
	else if (o instanceof Throwable) {
	    try {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		((Throwable)o).printStackTrace(pw);
		pw.close();
		sw.close();
		o=sw.toString();
		}
	    catch (IOException e) { }
	    }
	StringTokenizer tokenizer = new StringTokenizer(o.toString(),"\n");
	String now;
	while (tokenizer.hasMoreTokens()) {
	   String line = tokenizer.nextToken();
	   if (line.length() > 500) {
	       line = line.substring(0,497) + "...";
	       }
	   if (consoleout) {
               oldstdout.println(line);
	       }
	   if (fileout!=null) {
	       now = (new EDate()).getLogFormatDate();
	       // repeated timestamps are blanked out
	       if (now.equals(oldnowstring)) {
		   now = "                   ";
		   }
	       else {
		   oldnowstring=now;
		   }
	       fileout.println(now+" "+line);
	       fileout.flush();
	       }
	   }
	}
    /** Opens a Log file writer set up to handle the standard textstreams for logging.
      * {@link java.lang.System#out} and {@link java.lang.System#err}
      * are both redirected into a pipe whose lines are passed
      * to the returned LogFileWriter.
      * Only one such Log writer exists at a time;
      * further calls return the same one.
      * */ 

    public static LogFileWriter
	openStandardStreamsLogFileWriter() throws IOException
	{
	if (stdholder!=null) return stdholder;
	stdholder = new LogFileWriter();
	PipedOutputStream pipeOut = new PipedOutputStream();
	newstd = new PrintStream(pipeOut);
	ssl = new StandardStreamLogger(
		new BufferedReader(
			new InputStreamReader(new PipedInputStream(pipeOut))),
		stdholder);
	ssl.start();
	System.setOut(newstd);
	System.setErr(newstd);
	return stdholder;
	}

    /** Closes a Log file writer set up to handle the standard textstreams for logging. */

    public static void closeStandardStreamsLogFileWriter()
	{
	if (stdholder==null) return;
	System.setOut(oldstdout);
	System.setErr(oldstderr);
	stdholder.close();
	stdholder=null;
	newstd.close();
	}

    /** Auxiliary thread passing each line read from the redirected
      * standard streams (see {@link #openStandardStreamsLogFileWriter})
      * to a LogFileWriter.
      * */

    static class StandardStreamLogger extends Thread {
	BufferedReader theinput;
	LogFileWriter theoutput;

	/** Constructor. */

	public StandardStreamLogger(BufferedReader inputx, LogFileWriter outputx) {
	    super("StandardStreamLogger");
	    theinput=inputx;
	    theoutput=outputx;
	    }

	/** Main loop. */

	public void run() {
	    while (true) {
	    try {
		String theline = theinput.readLine();
		while (theline!=null) {
		    theoutput.handleLogObject(null,theline);
		    theline = theinput.readLine();
		    }
		return;
		}
	    catch (java.io.IOException e) {} // the last writing thread ended; the next one to write goes on
	    }
	    }
	}
    }
