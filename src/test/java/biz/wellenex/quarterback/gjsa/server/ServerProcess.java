/*
 * Runs the gjsaserver main class as a child process for tests. It reuses the test JVM's java
 * binary and class path and points user.home at the given folder. The port comes from freePort and
 * is appended as "--port", followed by any extra arguments. A daemon thread copies the merged
 * stdout and stderr into a buffer line by line, and waitFor and ready poll that buffer for
 * expected text. ended and stop wait for the process or end it.
 */
package biz.wellenex.quarterback.gjsa.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A gjsaserver started as the README says, in a JVM of its own with its home in a folder. */
public class ServerProcess {

	public final int port;
	private final Process process;
	/**
	 * The reader thread and the callers of output() share the buffer; both lock on it.
	 */
	private final StringBuffer output = new StringBuffer();

	public ServerProcess(File home, String... args) throws Exception {
		port = freePort();
		List cmd = new ArrayList(Arrays.asList(new String[] {System.getProperty("java.home") + "/bin/java",
			"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "gjsaserver", "--port", Integer.toString(port)}));
		cmd.addAll(Arrays.asList(args));
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Thread reader = new Thread() {
			public void run() {
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
					// The loop ends when the process closes its output; an IOException ends it
					// too, and output keeps what was read until then.
					for (String line; (line = br.readLine()) != null;)
						synchronized (output) {
							output.append(line).append('\n');
						}
				} catch (IOException ioe) {
				}
			}
		};
		// As a daemon thread, the reader does not keep the test JVM alive if the server outlives a
		// test.
		reader.setDaemon(true);
		reader.start();
	}

	public static int freePort() throws IOException {
		// Binding port 0 makes the system pick a free port, which is read and released again for
		// the server to use.
		ServerSocket ss = new ServerSocket(0);
		int p = ss.getLocalPort();
		ss.close();
		return p;
	}

	/** Waits until the output holds the text. */
	public void waitFor(String text) throws InterruptedException {
		// Polls at most 300 times every 50 ms, about 15 s, and fails with the whole output if the
		// text never appears.
		for (int i = 0; i < 300 && output().indexOf(text) < 0; i++)
			Thread.sleep(50);
		assertTrue(output().indexOf(text) >= 0, "no <" + text + "> in:\n" + output());
	}

	public ServerProcess ready() throws InterruptedException {
		waitFor("*** NOW READY TO ACCEPT CONNECTIONS ***");
		return this;
	}

	public String output() {
		synchronized (output) {
			return output.toString();
		}
	}

	/** @return true if the process ended within the seconds */
	public boolean ended(int seconds) throws InterruptedException {
		return process.waitFor(seconds, TimeUnit.SECONDS);
	}

	public void stop() {
		process.destroy();
	}
}
