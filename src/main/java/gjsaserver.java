/*
 * Starts a standalone GJSA server for the admin and the logging client:
 * main port 2990, settings in ~/.gjsaserver, arguments as GJSAServer reads them
 * (--port N, --adminpassword PW, --propertyfile FILE, --help).
 */
import java.util.List;

import biz.wellenex.quarterback.gjsa.ClassParsers;
import biz.wellenex.quarterback.gjsa.server.GJSAServer;
import biz.wellenex.quarterback.gjsa.server.InitialExecutorAdder;
import biz.wellenex.quarterback.gjsa.server.ServerThreadBase;

/**
 * This file is only here to set the <code>main()</code>-method
 * and to allow to generate an executable jar.
 */
public class gjsaserver extends GJSAServer
{
    public gjsaserver()
    {
	super(2990, new InitialExecutorAdder() {
	    public List getThisStateExecutors(ServerThreadBase stb) { return null; }
	    public List getAllStateExecutors(ServerThreadBase stb) { return null; }
	});
    }

    public String getServerName() { return "GJSA Server"; }
    public int getVersion() { return 1; }
    public int getSubVersion() { return 0; }
    public int getPatchLevel() { return 0; }
    public String getAddon() { return null; }
    protected String getSaveFileName() { return ".gjsaserver"; }

    protected void showHelp()
    {
	System.out.println("Usage: java gjsaserver [options]");
	System.out.println("  --port, -p PORT              main port (default 2990)");
	System.out.println("  --adminpassword, -ap PW      admin password for this run");
	System.out.println("  --propertyfile, -pf FILE     settings file (default ~/.gjsaserver)");
	System.out.println("  --noencryptionrules, -ner    no encryption rules");
	System.out.println("  --help, -h, -?               this help");
    }

    /**
     * This method starts the server.
     *
     * @param args the arguments GJSAServer evaluates
     */
    public static void main(final String[] args)
    {
	ClassParsers.load(); // saved passwords are byte arrays in the GJSA text form
	gjsaserver server = new gjsaserver();
	server.runBootSequence(args);
	server.start();
    }
}
