/*
 * Provides a default-package entry point whose main hands the command-line arguments unchanged to
 * GJSALoggingClient.main, letting anything that method throws propagate out of main.
 */
import biz.wellenex.qapp.gjsaloggingclient.GJSALoggingClient;

/**
 * This file is only here to set the <code>main()</code>-method.
 */
public class loggingcli
{
    /**
     * This method starts the application. This method is generally needed by java to make an application startable.
     *
     * @param args is typically what is written in a scriptfile or after &quot;java -jar nameofjar.jar [args]&quot;?
     *             on a command line.
     */
    public static void main(final String[] args)
    throws Throwable
    {
	GJSALoggingClient.main(args);
    }
}
