/*
 * Provides a default-package entry point; main forwards the command-line arguments unchanged to
 * RegExpress.main and lets any Throwable from it propagate to the caller.
 */
import biz.wellenex.qapp.regexpress.RegExpress;

/**
 * This file is only here to set the <code>main()</code>-method.
 */
public class regexpress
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
	RegExpress.main(args);
    }
}
