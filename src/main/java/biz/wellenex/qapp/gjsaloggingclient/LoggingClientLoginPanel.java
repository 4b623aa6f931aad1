/*
 * Swing login panel that connects to a server picked from a short recent-server list and logs in
 * with a password, handing the resulting session to its own property-change listeners. It runs as
 * a state machine. setMode enables the controls for each state and starts that state's work, and
 * OK, Cancel and the connector's events move it between states. Blocking server queries run on the
 * AsyncEventDispatcher thread, and setMode re-posts itself to the Swing event thread. The server
 * list, window bounds and per-server checkbox flags live in the Properties object handed to
 * loadProperties, so that method must run before anything reads or writes mystate.
 */
package biz.wellenex.qapp.gjsaloggingclient;

import biz.wellenex.quarterback.gjsa.BasicReplySymbols;
import biz.wellenex.quarterback.gjsa.BasicRequestSymbols;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.SessionConnector;
import biz.wellenex.quarterback.gjsa.SessionedServerConnector;
import biz.wellenex.quarterback.swing.GBC;
import biz.wellenex.quarterback.swing.HotkeyMaker;
import biz.wellenex.quarterback.swing.QSwingUtilities;
import biz.wellenex.quarterback.swing.TOM;
import biz.wellenex.quarterback.util.AsyncEventDispatcher;
import biz.wellenex.quarterback.util.Hotkeys;
import biz.wellenex.quarterback.util.RB;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/** 
************************************************************************
* Panel for the login to servers handled by a LoggingClient
*/

public class LoggingClientLoginPanel extends JPanel 
{
  /**
   * Port used when the server entry has no ":port" part; "host" connects to 2990, while
   * "host:4000" connects to 4000.
   */
  private static final int DEFAULTPORT    = 2990;

  /**
   * Login states for setMode; the numeric values only need to be distinct, and handleOK and
   * handleCancel switch on them.
   */
  private static final int FIRSTEDIT      =  1;
  private static final int CONNECT        =  2;
  private static final int INITCONN       =  3;
  private static final int DOLOGIN        =  4;
  private static final int REEDITLOGINDATA=  5;
  private static final int FINALIZE       =  6;
  private static final int COMMERROR      =  7;
  
  /**
   * Member states enable the password field and OK, and OK from either of them goes straight to
   * DOLOGIN on the existing session.
   */
  private static final int MEMBERDATAFIRSTEDIT = 8;
  private static final int MEMBERDATAREEDIT    = 9;

  private ResourceBundle rb = RB.getBundle(this);

  private JComboBox servername;
  private JPasswordField passwordfield;
  /**
   * Their values are kept per server in mystate under "connectionless.<server>" and
   * "singlesession.<server>" by storeBody and loadBody.
   */
  private JCheckBox connectionlesscb = new JCheckBox(), singlesessioncb = new JCheckBox();
  private JButton okbutt, cancelbutt, inoutbutt;
  private JPanel extrapanel;
  private JLabel infolabel;
  /**
   * Whether extrapanel is shown; extrasize is that panel's preferred size with width zeroed, used
   * as the frame size delta when toggling.
   */
  private boolean extravisible;
  private Dimension extrasize;
  private JProgressBar progressbar;
  /**
   * Server names, most recent first; handleEditorContent trims the list to five entries whenever
   * it inserts a new name.
   */
  private DefaultComboBoxModel servernamemodel = new DefaultComboBoxModel();
  private Properties mystate;
  /**
   * Server whose stored data loadBody applied last, so repeated selection events for the same
   * server do not clear the typed password.
   */
  private String laststringforloadbody;
  /**
   * Current state; ancestorAdded sets it to -1 so the next setMode is not skipped as a repeat.
   */
  private int mode;
  /**
   * Connector of the current attempt, null after stopSSC; sscpcl ignores events whose source is
   * not this instance.
   */
  private SessionedServerConnector ssc;
  private PropertyChangeListener sscpcl;
  /**
   * Session delivered by the connector's SESSION0 event; the async login queries use it and
   * stopSSC quits it.
   */
  private SessionConnector session0;


  /** 
  **********************************************************************
  * ctor
  */

  public LoggingClientLoginPanel(boolean memberloginx)
  {
    JPanel upperfields = new JPanel(GBC.gbl);
    upperfields.add(TOM.makeLinkedJLabel(rb,"label.server",servername=new JComboBox(servernamemodel)),GBC.elemC);
    upperfields.add(servername,GBC.rhorizelemC);
    upperfields.add(TOM.makeLinkedJLabel(rb,"label.password",passwordfield=new JPasswordField()),GBC.elemC);
    upperfields.add(passwordfield,GBC.rhorizelemC);

    extrapanel = new JPanel(GBC.gbl);
    extrapanel.add(new JSeparator(),GBC.separatorHC);
      // no more to be added
    extrasize = extrapanel.getPreferredSize();
    // Zero width means the delta that setExtraVisible passes to adjustFrameOf carries only a
    // height.
    extrasize.width = 0;

    JPanel mainpanel = new JPanel(GBC.gbl);
    mainpanel.add(upperfields,GBC.rhorizelemC);
    mainpanel.add(extrapanel,GBC.rhorizelemC);
    // Expanding empty filler keeps the fields at the top when the frame is taller than needed.
    mainpanel.add(new JPanel(),GBC.expandingverticalC);
     
    Box buttonbox = Box.createHorizontalBox();
    buttonbox.add(Box.createHorizontalGlue());
    buttonbox.add(okbutt     =TOM.makeJButton(rb,"butt.ok"));
    buttonbox.add(Box.createHorizontalStrut(5));
    buttonbox.add(cancelbutt =TOM.makeJButton(rb,"butt.cancel"));
    buttonbox.add(Box.createHorizontalGlue());
    buttonbox.add(inoutbutt  =TOM.makeJButton(rb,"butt.inout"));
    buttonbox.add(Box.createHorizontalStrut(5));
     
    infolabel = new JLabel(RB.getString(rb,"text.firstedit")); // so the packed dialog shows the whole text
    infolabel.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));

    JPanel southpanel = new JPanel(GBC.gbl);
    southpanel.add(new JSeparator(),GBC.separatorHC);
    southpanel.add(buttonbox,GBC.rhorizelemC);
    // Range 0..3 follows the steps: 0 edit or error, 1 INITCONN, 2 login or re-edit, 3 FINALIZE;
    // during CONNECT it is indeterminate.
    southpanel.add(progressbar = new JProgressBar(0,3),GBC.rhorizelemC);
    southpanel.add(infolabel,GBC.rhorizelemC);

    setLayout(new BorderLayout());
    add("Center",mainpanel);
    add("South" ,southpanel);
     
    HotkeyMaker.forContainer(this,new Hotkeys(),"lgnpnl",null,null);

    // Enter in the combo editor commits the typed server name into the recent list.
    servername.getEditor().addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          handleEditorContent(servername.getEditor().getItem().toString());
        }
      });
    // Leaving the editor also commits, but temporary focus loss, such as switching windows, is
    // ignored.
    servername.getEditor().getEditorComponent().addFocusListener(new FocusAdapter()
      {
        public void focusLost(FocusEvent e)
        {
          if (e.isTemporary()) return;
          handleEditorContent(servername.getEditor().getItem().toString());
        }
      });
    // Any selection change applies that server's stored flags; setSelectedIndex in
    // handleEditorContent also lands here.
    servername.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          loadBody();
          passwordfield.requestFocus();
        }
      });
    okbutt    .addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          handleOK();
        }
      });
    cancelbutt.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          handleCancel();
        }
      });
    inoutbutt .addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          setExtraVisible(!extravisible);
        }
      });
    addAncestorListener(new AncestorListener()
      {
        public void ancestorAdded(AncestorEvent e)
        {
          getRootPane().setDefaultButton(okbutt);
          mode = -1; // force the following setMode to take effect
          // The password is cleared every time the panel is shown, and FIRSTEDIT then stops any
          // leftover connector.
          passwordfield.setText("");
          setMode(FIRSTEDIT);
        }
        public void ancestorRemoved(AncestorEvent e)
        {
          // Only clears the default button if it is still this panel's OK button.
          if (getRootPane().getDefaultButton() == okbutt) getRootPane().setDefaultButton(null);
        }
        public void ancestorMoved(AncestorEvent e)
        {
        }
      });
    sscpcl = new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent e)
        {
          // Events from a replaced connector that arrive after stopSSC are dropped here.
          if (e.getSource() != ssc)
          {
            System.out.println("EVENT from someone else than current connector");
            return;
          }
          // The session only counts while waiting in CONNECT; a null session returns to FIRSTEDIT,
          // otherwise INITCONN sends the first query.
          if ("SESSION0".equals(e.getPropertyName())&&mode == CONNECT)
          { 
            session0 = (SessionConnector)e.getNewValue();
            setMode(session0 == null ? FIRSTEDIT : INITCONN);
            ssc.setSendKeepAlive(true);
          }
          else
          {
            // A DESASTER event in any state moves to COMMERROR, which stops the connector.
            if ("DESASTER".equals(e.getPropertyName()))
            {
              setMode(COMMERROR,"error.connectiondesaster");
            }
          }
        }
      };


    servername.setEditable(true);
    // Starting from false makes the following setExtraVisible(true) a real toggle, so the panel is
    // shown and the frame adjusted.
    extravisible = false;
    setExtraVisible(true);
  }






  /** 
  ***********************************************************************
  * ctor
  */

  public LoggingClientLoginPanel()
  {
    // Delegates with false; the flag is not stored by the main constructor.
    this(false);
  }






  /** 
  **********************************************************************
  * ctor, the map is ignored
  *
  */

  public LoggingClientLoginPanel(boolean memberloginx, Map storetargetx) { this(memberloginx); }




  /** 
  **********************************************************************
  * ctor, the map is ignored
  *
  */

  public LoggingClientLoginPanel(Map storetargetx) { this(false,storetargetx); }



  /**
  ***********************************************************************
  * sends the InitConn and waits for the answer.
  * If the answer is good, action moves to DOLOGIN.
  * We can be sure that the status is OK when we are handed to DOLOGIN.
  */

  private void sendInitConn()
  {
    System.out.println("sendInitConn reached, inasyncthread: "+AsyncEventDispatcher.isAsyncDispatchThread()+
                ", ineventthread: "+EventQueue.isDispatchThread());
    // Queries block, so they run on the async dispatcher; setMode called from there is re-posted
    // to the event thread.
    AsyncEventDispatcher.invokeLater(new Runnable()
      {
        public void run()
        {
          System.out.println("sendInitConn.async, session0.conn: "+session0.getSessionedServerConnector().isConnected());
          // NOP checks that the session answers; any reply other than OK ends in COMMERROR with
          // key "error.nop".
          ServerReply sr = session0.queryNE(BasicRequestSymbols.NOP);
          if (sr.getReplyType() != BasicReplySymbols.OK) 
          {
            setMode(COMMERROR,"error.nop");
            return;
          }
          // The SETPROVIDER reply is not checked; login proceeds regardless.
          session0.queryNE(BasicRequestSymbols.SETPROVIDER,"LoggingClient-1.2.0.");
          setMode(DOLOGIN);
        }
      });
  }






  /** 
  **********************************************************************
  * send the AdminLogin and do the action for the reply
  *
  */

  private void sendDoAdminLogin()
  {
    AsyncEventDispatcher.invokeLater(new Runnable()
      {
        public void run()
        {
          // The password is read on the async thread when the task runs, not when OK was pressed.
          String pwstring = new String(passwordfield.getPassword());
          ServerReply sr = null;
          sr = session0.queryNE(BasicRequestSymbols.LOGGINGCONNECTIVE,pwstring);
          // A rejected login returns to REEDITLOGINDATA, where OK retries DOLOGIN on the same
          // session without reconnecting.
          if (sr.getReplyType() != BasicReplySymbols.OK) 
          {
            setMode(REEDITLOGINDATA);
            return;
          }
          setMode(FINALIZE);
        }
      });
  }






  /** 
  **********************************************************************
  * hand the session to the listeners, store the properties and close
  * the frame
  *
  */

  private void doFinalize()
  {
    // Listeners get the session with old value null; stopSSC is not called, so the session stays
    // open for them.
    firePropertyChange("SESSION0",null,session0);
    // Detached so later connector events no longer drive this panel's state machine.
    ssc.removePropertyChangeListener(sscpcl);
    storeProperties();
    QSwingUtilities.disposeFrameOf(this);
  }







  /** 
  **********************************************************************
  * moves the entered servername to the top of the list (adding it if
  * new) and selects it
  */

  private void handleEditorContent(String content)
  {
    // Linear search for an equal entry; the loop stops at the first match.
    int oldindex = -1;
    for (int i = 0;i < servernamemodel.getSize()&&oldindex < 0;i++)
    {
      if (content.equals(servernamemodel.getElementAt(i))) oldindex = i;
    }
    // New name: insert at the top and drop entries from the end until five remain, together with
    // their checkbox keys; [a,b,c,d,e] plus "f" becomes [f,a,b,c,d].
    if (oldindex < 0)
    {
      servernamemodel.insertElementAt(content,0);
      while (servernamemodel.getSize() > 5) 
      {
        dropServerData(servernamemodel.getSize()-1);
      }
      oldindex=0;
    }  
    // Existing name: copy it to the top, then remove the old slot, now one further down; [a,b,c]
    // with "c" becomes [c,a,b,c], then [c,a,b].
    if (oldindex > 0)
    {
      servernamemodel.insertElementAt(servernamemodel.getElementAt(oldindex),0);
      servernamemodel.removeElementAt(oldindex+1);
    }  
    // Selecting index 0 fires the combo's action listener, which also calls loadBody; the
    // laststringforloadbody check makes the second call a no-op.
    servername.setSelectedIndex(0);
    loadBody();
  }






  /** 
  **********************************************************************
  * if a servername is removed from the combo, also the other data
  * which is stored for it should be dropped from the properties.
  * Otherwise, when having chosen 5 servers in the past, the first is 
  * possibly the select item and the body then loads and stores the
  * checkboxes to this item, storing a next item while still beeing in
  * dialog. 
  */

  private void dropServerData(int idx)
  {
    // Per-server keys are removed before the element itself, because the name is read from the
    // model.
    String srv = servernamemodel.getElementAt(idx).toString();
    mystate.remove("singlesession."+srv);
    mystate.remove("connectionless."+srv);
    servernamemodel.removeElementAt(idx);
  }






  /** 
  **********************************************************************
  * Store the checkboxes for member mode
  *
  */

  private void storeBody()
  {
    // Expects a selected item; the flags are saved under the selected name exactly as typed,
    // including any ":port".
    String srv = servername.getSelectedItem().toString();
    mystate.setProperty("connectionless."+srv,Boolean.toString(connectionlesscb.isSelected()));
    mystate.setProperty("singlesession." +srv,Boolean.toString(singlesessioncb .isSelected()));
  }






  /** 
  **********************************************************************
  * Load the body parts for member mode (except password) and load for
  * all other dialogs.
  *
  */

  private void loadBody()
  {
    try
    {
      String srv = servername.getSelectedItem().toString();
      // Same server as last time: keep the password and checkbox state as they are.
      if (srv.equals(laststringforloadbody)) return;
      passwordfield.setText("");
      // A missing key counts as "false".
      connectionlesscb.setSelected(Boolean.valueOf(mystate.getProperty("connectionless."+srv,"false")).booleanValue());
      singlesessioncb .setSelected(Boolean.valueOf(mystate.getProperty("singlesession." +srv,"false")).booleanValue());
      laststringforloadbody = srv;
    }
    catch (NullPointerException e) {}
  }






  /** 
  **********************************************************************
  * switch extravisible
  *
  */

  private void setExtraVisible(boolean v)
  {
    // Only a real change resizes the frame, so the delta is never applied twice.
    if (v == extravisible) return;
    extravisible = v;
    extrapanel.setVisible(extravisible);
    // Showing adds the panel's size and hiding subtracts it; for extrasize 0x12 the delta is 0x12
    // or 0x-12.
    Dimension senddim = (extravisible?extrasize:new Dimension(-extrasize.width,-extrasize.height));
    // Re-applies the button's resource key, with ".in" while the panel is shown.
    TOM.makeJButton(rb,"butt.inout"+(extravisible?".in":""),inoutbutt);
    QSwingUtilities.adjustFrameOf(this,senddim,false);
  }






  /** 
  **********************************************************************
  * switch extravisible
  *
  */

  private void initExtraVisible(boolean v)
  {
    // Sets the flag without resizing the frame; loadProperties restores or computes the bounds
    // right after.
    extravisible = v;
    extrapanel.setVisible(extravisible);
    TOM.makeJButton(rb,"butt.inout"+(extravisible?".in":""),inoutbutt);
  }






  /** 
  **********************************************************************
  * stops the ServersderConnector and unsets it, also removes the OC
  * Listener from the old ssc.
  * We need to remove the session0 (if any), so we do not call alreadyclosed
  * (in contrast to the RemoteLoginPanel). This stays untill we receive 
  * the finished login.
  */

  private void stopSSC()
  {
    // Listener removed first so stopping the connector produces no event handled here.
    if (ssc != null)
    {
      ssc.removePropertyChangeListener(sscpcl);
      ssc.stopOpenConnectionAsynchronously(false);
      ssc = null;
      if (session0 != null)
      {
        session0.quit(); // does also close the connection.
        session0 = null;
      }
    }
  }






  /** 
  **********************************************************************
  * stops any old connector and starts connecting to the selected server
  *
  */

  private void startSSC()
  {
    stopSSC();
    // Entry format "host[:port]": "srv:3000" gives host "srv" and port 3000; an empty entry gives
    // a null host, and a non-numeric port throws NumberFormatException.
    StringTokenizer str = new StringTokenizer(servername.getSelectedItem().toString(),":");
    String sn = (str.hasMoreTokens() ? str.nextToken() : null);
    int    sp = (str.hasMoreTokens() ? Integer.parseInt(str.nextToken()) : DEFAULTPORT);
    ssc = SessionedServerConnector.getSessionedServerConnector(sn,sp);
    // The listener is registered before the asynchronous open starts, so the SESSION0 event
    // reaches sscpcl.
    ssc.addPropertyChangeListener(sscpcl);
    ssc.openConnectionAsynchronously();
  }






  /** 
  **********************************************************************
  * changes the mode to another mode, enabling or disabling action
  * depending on the new mode. If new mode == current mode, nothing is
  * done.
  */

  private void setMode(final int newmode, final String errorlabel)
  {
    // Repeating the current mode does nothing, which is why ancestorAdded resets mode to -1.
    if (newmode == mode) return;
    // Calls from other threads return at once and the change happens later on the event thread;
    // the repeat check above ran against the mode at call time.
    if (!EventQueue.isDispatchThread())
    {
      EventQueue.invokeLater(new Runnable()
        {
          public void run()
          {
            setMode(newmode,errorlabel);
          }
        });
      return;
    }
    mode = newmode;

    // Server and checkboxes are editable only before connecting or after an error; password and OK
    // also in the re-edit and member states; Cancel is always enabled.
    servername      .setEnabled(mode == FIRSTEDIT||mode == COMMERROR);
    passwordfield   .setEnabled(mode == FIRSTEDIT||mode == COMMERROR
                               ||mode == REEDITLOGINDATA||mode == MEMBERDATAFIRSTEDIT||mode == MEMBERDATAREEDIT);
    singlesessioncb .setEnabled(mode == FIRSTEDIT||mode == COMMERROR);
    connectionlesscb.setEnabled(mode == FIRSTEDIT||mode == COMMERROR);
    okbutt          .setEnabled(mode == FIRSTEDIT||mode == COMMERROR
                               ||mode == REEDITLOGINDATA||mode == MEMBERDATAFIRSTEDIT||mode == MEMBERDATAREEDIT);
    cancelbutt      .setEnabled(true);

    // Entering a state starts its work: CONNECT opens the connector, INITCONN sends NOP and
    // provider, DOLOGIN sends the password, FINALIZE hands the session over.
    switch (mode)
    {
      case FIRSTEDIT:
           // Returning to the first edit tears down any connector and session.
           stopSSC();
           progressbar.setIndeterminate(false);
           progressbar.setValue(0);
           // Focus goes to the server field when it is empty, otherwise to the password.
           if (servername.getSelectedItem() == null ||servername.getSelectedItem().toString().length() == 0)
           {
             servername.requestFocus();
           }
           else 
           {
             passwordfield.requestFocus();
           }
           infolabel.setText(RB.getString(rb,"text.firstedit"));
           break;
      case CONNECT  : 
           progressbar.setIndeterminate(true);
           infolabel.setText(RB.getString(rb,"info.connect"));
           startSSC();
           break;
      case INITCONN : 
           progressbar.setIndeterminate(false);
           progressbar.setValue(1);
           infolabel.setText(RB.getString(rb,"info.initconn"));
           sendInitConn();
           break;
      case DOLOGIN  : 
           progressbar.setIndeterminate(false);
           progressbar.setValue(2);
           infolabel.setText(RB.getString(rb,"info.dologin"));
           sendDoAdminLogin();
           break;
      case REEDITLOGINDATA  : 
           progressbar.setIndeterminate(false);
           progressbar.setValue(2);
           infolabel.setText(RB.getString(rb,"info.wronglogindata"));
           passwordfield.requestFocus();
           break;
      case FINALIZE : 
           progressbar.setIndeterminate(false);
           progressbar.setValue(3);
           infolabel.setText(RB.getString(rb,"info.finalize"));
           doFinalize();
           break;
      case COMMERROR:
           stopSSC();
           progressbar.setIndeterminate(false);
           progressbar.setValue(0);
           // errorlabel is used as the resource key of the message; setMode(int) passes "".
           infolabel.setText(RB.getString(rb,errorlabel));
           break;
      case MEMBERDATAFIRSTEDIT : 
           progressbar.setIndeterminate(false);
           progressbar.setValue(2);
           break;
      case MEMBERDATAREEDIT : 
           progressbar.setIndeterminate(false);
           progressbar.setValue(2);
           passwordfield.requestFocus();
           break;
    }
  }






  /**
  ********************************************************************
  * changes the mode without an error label
  */

  private void setMode(int newmode) { setMode(newmode,""); }






  /** 
  **********************************************************************
  * When OK is pressed:
  * Store Body, bestimme, ob member oder remote
  * member: Do AdminLogin und Transisition zu Selbststart Logindaten bereits editiert.
  * remote: Initiere Verbindung und wechsle zu Initiere Verbindung
  *
  */

  private void handleOK()
  {
    // OK does nothing in CONNECT, INITCONN, DOLOGIN and FINALIZE; setMode disables it there as
    // well.
    switch(mode)
    {
      case MEMBERDATAFIRSTEDIT : 
      case MEMBERDATAREEDIT : 
      case REEDITLOGINDATA  : 
           // Retrying after a rejected password keeps the open session and goes straight to
           // DOLOGIN.
           storeBody();
           setMode(DOLOGIN);
           break;
      case COMMERROR:
      case FIRSTEDIT:
           // From the first edit or an error, the flags are saved and a new connection is started.
           storeBody();
           setMode(CONNECT);
           break;
    }
  }






  /** 
  **********************************************************************
  * When Cancel is pressed: leave the window or go back to the first
  * edit, depending on the mode
  *
  */

  private void handleCancel()
  {
    // Cancel while busy aborts back to FIRSTEDIT, whose setMode stops the connector.
    switch (mode)
    {
      case CONNECT  :
      case INITCONN :
      case DOLOGIN  :
           setMode(FIRSTEDIT);
           break;
      case COMMERROR:
      case REEDITLOGINDATA:
      case FIRSTEDIT:
           // From an editing state, Cancel closes the window, saving the server list and bounds
           // first.
           stopSSC();
           storeProperties();
           QSwingUtilities.disposeFrameOf(this);
           break;
      case MEMBERDATAFIRSTEDIT:
      case MEMBERDATAREEDIT   :
           // Member states drop the session and start over at the first edit.
           stopSSC();
           setMode(FIRSTEDIT);
           break;
    }
  }






  /**
  *********************************************************************
  * Methods for loading and saving the properties
  */

  /**
  *********************************************************************
  * Loads the properties of the Menu from the property-object.
  *
  *@param props The property-object of the menu to be loaded
  */
  public void loadProperties(Properties props)
  {
    // Keeps the caller's object, so later storeBody and storeProperties calls write into it
    // directly.
    mystate = props;

    // A missing "extravisible" key parses as false.
    initExtraVisible(Boolean.valueOf(mystate.getProperty("extravisible")).booleanValue());

    try
    {
      // Bounds are stored as "x,y,w,h"; a missing or malformed value throws, and the catch lets
      // adjustFrameOf size the frame instead.
      StringTokenizer str = new StringTokenizer(mystate.getProperty("bounds"),",");
      QSwingUtilities.getFrameOf(this).setBounds(Integer.parseInt(str.nextToken()),Integer.parseInt(str.nextToken()),
                                                 Integer.parseInt(str.nextToken()),Integer.parseInt(str.nextToken()));
    }
    catch (Exception e)
    {
      QSwingUtilities.adjustFrameOf(this,null,true);
    }
    servernamemodel.removeAllElements();
    int i = 0;
    String content = null;
    // Reads servername.0, servername.1 and so on, stopping at the first missing index.
    while ((content = mystate.getProperty("servername."+(i++))) != null)
    {
      servernamemodel.addElement(content);
    }
    // A missing or non-numeric index leaves the combo's default selection.
    try {servername.setSelectedIndex(Integer.parseInt(mystate.getProperty("servername.selidx")));}
    catch (NumberFormatException e) {}
  }






  /**
  ********************************************************************
  * Stores the properties of the Menu in the property-object.
  *
  * fuenf Eintraege max, aber ansonsten beliebig lang: LRU-Liste
  * 
  *@return The property-object of the menu
  */
  public Properties storeProperties()
  {
    Rectangle bounds = QSwingUtilities.getFrameOf(this).getBounds();
    // Written in the same "x,y,w,h" order that loadProperties parses.
    mystate.setProperty("bounds",""+bounds.x+","+bounds.y+","+bounds.width+","+bounds.height);

    mystate.setProperty("extravisible",Boolean.toString(extravisible));

    // Rewrites the list from index 0; the next loop removes leftover higher keys, so going from
    // five entries to three deletes servername.3 and servername.4.
    for (int i = 0;i < servernamemodel.getSize();i++)
    {
      mystate.setProperty("servername."+i,servernamemodel.getElementAt(i).toString());
    }
    for (int i = servernamemodel.getSize();mystate.containsKey("servername."+i);i++)
    {
      mystate.remove("servername."+i);
    }
    // Stores -1 when nothing is selected.
    mystate.setProperty("servername.selidx",Integer.toString(servername.getSelectedIndex()));

    return mystate;
  }


}
