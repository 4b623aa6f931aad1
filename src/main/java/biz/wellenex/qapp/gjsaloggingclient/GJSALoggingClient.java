package biz.wellenex.qapp.gjsaloggingclient;

import biz.wellenex.quarterback.gjsa.BasicReplySymbols;
import biz.wellenex.quarterback.gjsa.BasicRequestSymbols;
import biz.wellenex.quarterback.gjsa.CommandException;
import biz.wellenex.quarterback.gjsa.ServerConnector;
import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.SessionConnector;
import biz.wellenex.quarterback.gjsa.SessionedServerConnector;
import biz.wellenex.quarterback.swing.QSwingUtilities;
import biz.wellenex.quarterback.swing.SwingClassLoader;
import biz.wellenex.quarterback.swing.TOM;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;
import biz.wellenex.quarterback.util.ThreadInterface;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The logging client class making it go.
 */
public final class GJSALoggingClient extends JFrame {
    /**
     * The version parts of this.
     */
    public static final int version = 1,  subversion = 2,  patchlevel = 0;

    /**
     * The ResourceBundle holding info for this
     */
    private ResourceBundle rb;

    /**
     * The ServerConnector to the server we are connected to
     */
    private ServerConnector sc;

    /**
     * The ThreadInterface to collect incoming server messages
     */
    private ThreadInterface ti;

    /**
     * The dialog for logging in.
     */
    private JDialog logindialog;

    /**
     * The panel for displaying incoming and open communications
     */
    private ConnectionTablePanel connpan;

    /**
     * GUI plus environment properties. These are saved back to
     * $HOME/.gjsaloggingclient upon program end.
     */
    private Properties props;

    /**
     * The filename into which those properties are saved
     */
    private String propsfilename;

    /**
     * The constructor. The arguments are currently unused.
     */
    public GJSALoggingClient(String[] args) throws IOException {
        super();

        // Prepare GUI
        SwingClassLoader.loadClasses();
        rb = RB.getBundle(this);
        TOM.makeJFrame(rb, "frame.title", this);
        // Add version number to title
        setTitle(MF.format(RB.getString(rb, "frame.title.tmpl"),
                        Integer.toString(version), Integer.toString(subversion), Integer.toString(patchlevel)));

        // Prepare properties
        Properties sysprops = new Properties(System.getProperties());
        propsfilename = sysprops.getProperty("user.home")
                + sysprops.getProperty("file.separator") + ".gjsaloggingclient";
        props = new Properties();
        try {
            props.load(new BufferedInputStream(new FileInputStream(propsfilename)));
        } catch (IOException e1) {
            // ignore: Use empty properties if no file there
        }

        // React to the user closing the dialog
        addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        endProgram();
                    }
                });

        ti = new ThreadInterface();

        JPanel pane = (JPanel) getContentPane();
        pane.add("Center", connpan = new ConnectionTablePanel());

        // set overall prefered window size
        pack();
    }

    /**
     * Open a connection to the server and log in
     */
    public void connect() {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            connect();
                        }
                    });
            return;
        }
        if (logindialog == null) {
            final LoggingClientLoginPanel lp = new LoggingClientLoginPanel();
            logindialog = new JDialog(this, RB.getString(rb, "title.logindialog"), true);
            logindialog.setContentPane(lp);
            lp.loadProperties(props);
            logindialog.setResizable(true);
            lp.addPropertyChangeListener(new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent evt) {
                            if ("SESSION0".equals(evt.getPropertyName())) {
                                setServerConnector((SessionConnector) evt.getNewValue());
                            }
                        }
                    });
        }

        // Finally show the login window after having set up the
        // ThreadInterface
        QSwingUtilities.showWindow(logindialog);
    }

    /**
     * Open a connection to the server and initialise transfers.
     *
     * @param server The server name/IP to connect to.
     * @param port The port on that server to connect to.
     * @param password The admin password for that port.
     * @throws IOException If opening the connection to the server fails.
     * @throws CommandException If the initial handshaking fails.
     */
    public void openConnection(String server, int port, String password)
            throws IOException {
        SessionedServerConnector ssc = SessionedServerConnector.getSessionedServerConnector(server, port);
        ServerConnector sc = ssc.openConnection();
        // Do initial handshaking -- fails with exception on error
        sc.queryNE(BasicRequestSymbols.SETPROVIDER, "LoggingClient v1.2.0");
        ServerReply srx = sc.queryNE(BasicRequestSymbols.LOGGINGCONNECTIVE, password);
        if (srx.getReplyType() != BasicReplySymbols.OK) {
            throw new CommandException("error.wrongpassword");
        }
        setServerConnector(sc);
    }

    /**
     * Register the server connection and initialise further transfers.
     */
    public void setServerConnector(ServerConnector scx) {
        sc = scx;
        sc.startLineWakeupToggler();
        sc.setFreeFloatingInterface(ti);
        connpan.setServerConnector(sc);
    }

    /**
     * End the program, saving its local properties.
     */
    public void endProgram() {
        // Properties speichern...
        try {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(propsfilename));
            props.store(os, "");
            os.close();
        } catch (IOException e1) {
            // Ignore -- if this fails, we cannot do too much about it here
        }
        // Dialog ausblenden und beauftragen, sich selbst zu zerstören.
        SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setVisible(false);
                        dispose();
                    }
                });
        System.exit(0);
    }

    /**
     * The run() method to be executed by the main thread.
     */
    public void run() throws IOException {
        for (;;) {
            Object o = ti.consume();
            if (o instanceof ServerEnvelope) {
                ServerReply sr = ((ServerEnvelope) o).getFirstReply();
                switch (sr.getReplyType()) {
                    case BasicReplySymbols.CONNECTIONOPENED:
                    case BasicReplySymbols.CONNECTIONCLOSED:
                    case BasicReplySymbols.CONNECTIONCHANGED:
                    case BasicReplySymbols.CONNECTIONSTATE:
                        if (connpan != null) {
                            connpan.handleRequest(sr);
                        }
                        break;
                    default:
                        System.out.println("unknown: " + o);
                        break;
                }
            }
        }
    }

    /**
     * The little help screen for the shell UI
     */
    void showHelp() {
        System.out.println("Options: server port password\n"
                + "EBuS is (C) Max Mustermann 09/97-05/00\n"
                + "        (C) acmesoft/Max Mustermann 06/00-05/03\n"
                + "        (C) othersoft/Max Mustermann 06/03-05/05\n\n");
    }

    /**
     * The main() method. Start the client.
     */
    public static void main(String[] args)
            throws Throwable {
        GJSALoggingClient lc = new GJSALoggingClient(args);
        lc.setVisible(true);
        lc.connect();
        lc.run();
    }
}
