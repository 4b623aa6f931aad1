/*
 * Serves as the entry point for an executable jar: main passes its command-line arguments
 * unchanged to GJSAAdminClient.main, and any Throwable thrown there propagates out of main.
 */
import biz.wellenex.qapp.gjsaadminclient.GJSAAdminClient;

/**
 * This file is only here to set the <code>main()</code>-method
 * and to allow to generate an executable jar.
 */
public class admincli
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
	GJSAAdminClient.main(args);
    }
}
