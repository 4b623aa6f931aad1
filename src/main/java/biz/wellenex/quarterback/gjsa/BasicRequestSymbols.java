package biz.wellenex.quarterback.gjsa;

/**
   The BasicRequestSymbols object holds the symbols for
   request types.
 **/
public final class BasicRequestSymbols extends ChatSymbolHolder {
  /** The instance of this Symbol Part */
  public final static BasicRequestSymbols instance=
    new BasicRequestSymbols();

  /** Request to add an object to a message logger. **/
  public final static int ADDTOMESSAGELOGGER=400;
  /** Request to add an object to a connection logger. **/
  public final static int ADDTOCONNECTIONLOGGER=420;
  /** Request to add an object to an admin message logger. **/
  public final static int ADDTOADMINMESSAGELOGGER=432;

  /** Admin connective request. **/
  public final static int ADMINCONNECTIVE=340;

  /** Burst mode: all. **/
  public final static int BURSTALL=240;

  /** Burst mode: none. **/
  public final static int BURSTNONE=250;

  /** Burst mode: next. **/
  public final static int BURSTNEXT=260;

  /** Indicates that the connection has been bound. **/
  public final static int CONNECTIONBOUND=70;

  /** Continue a burst. **/
  public final static int CONTINUEBURST=310;
  /** Get the current time from the server in the response, as a
      Number.
   **/
  public final static int CURRENTTIMEMILLIS=110;
  /** Disable bursts. **/
  public final static int DISABLEBURST=210;
  /** Enable bursts. **/
  public final static int ENABLEBURST=200;

  /** Exit of the server JVM. **/
  public final static int EXIT=570;
  /** This is a status 0 exit **/
  public final static int EXIT0=550;
  /** This is a status 1 exit **/
  public final static int EXIT1=560;

  /** Transfers one part of a file. **/
  public final static int FILEPART=601;
  /** Transfers the last part of a file. **/
  public final static int FILECOMPLETE=602;
  /** Aborts a file transfer. **/
  public final static int FILEABORT=603;

  /** Get the asynchronous burst setting. **/
  public final static int GETASYNCHRONOUSBURST=300;
  /** Get the burst mode. **/
  public final static int GETBURSTMODE=230;
  /** Get the state of a burst. **/
  public final static int GETBURSTSTATE=280;
  /** Try to get the class loader bag. **/
  public final static int GETCLBAG=450;
   /** Get information about the connection. **/
  public final static int GETCONNECTIONINFO=62;
  /** Try to get the connection vector. **/
  public final static int GETCONNECTIONVECTOR=440;
  /** Get information about the JVM used by the server. **/
  public final static int GETJVMVERSION=53;
  /** Get the id of the opened session. **/
  public final static int GETOPENEDSESSIONID=82;
  /** Get the set of properties. **/
  public final static int GETPROPERTIES=510;
  /** Get one special property. **/
  public final static int GETPROPERTY=520;
  /** Get all property names. **/
  public final static int GETPROPERTYNAMES=500;
  /** Get the version of the server and the protocol. **/
  public final static int GETPROTOCOLVERSION=50;
  /** Get the SSL cipher suites. **/
  public final static int GETSSLCIPHERS=66;
  /** Get the port of the SSL server socket. **/
  public final static int GETSSLPORT=64;
  /** Get the number of threads. **/
  public final static int GETTHREADCOUNT=470;
  /** Get information about the threads. **/
  public final static int GETTHREADINFO=460;

  /** Kill a connection. **/
  public final static int KILLCONNECTION=480;

  /** Send an admin message. **/
  public final static int SENDADMINMESSAGE=482;

  /** Inform that the client leaves the named state. **/
  public final static int LEAVESTATE=20;
  /** Logging connective request. **/
  public final static int LOGGINGCONNECTIVE=350;
  /** Create a connectionless channel. **/
  public final static int NEWCONNECTIONLESS=72;
  /** No operation. **/
  public final static int NOP=100;
  /** Object connective request. **/
  public final static int OBJECTCONNECTIVE=60;
  /** Proxy base level request. **/
  public final static int PROXYBASELEVEL=330;
  /** Build a proxy connection. **/
  public final static int PROXYCONNECTION=320;
  /** Open a session. **/
  public final static int OPENSESSION=80;
  /** Close a session. **/
  public final static int CLOSESESSION=85;
  /** Quit. **/
  public final static int QUIT=10;
  
  /** Reinitialise file logging. **/
  public final static int REINITFILELOGGING=580;

  /** Reinitialise the sockets. **/
  public final static int REINITSOCKETS=590;

  /** Response, if some Request is accepted. **/
  public final static int CONFIRM=30;
  /** Response, if some Request is not accepted. **/
  public final static int REJECT=40;
  /** Remove an object from a message logger. **/
  public final static int REMOVEFROMMESSAGELOGGER=410;
  /** Remove an object from a connection logger. **/
  public final static int REMOVEFROMCONNECTIONLOGGER=430;
  /** Remove an object from an admin message logger. **/
  public final static int REMOVEFROMADMINMESSAGELOGGER=433;
  /** Set asynchronous bursting. **/
  public final static int SETASYNCHRONOUSBURST=290;
  /** Set the burst mode. **/
  public final static int SETBURSTMODE=220;
  /** Set the state of one burst. **/
  public final static int SETBURSTSTATE=270;
  /** Set the synchronous burst size. **/
  public final static int SETSYNCBURSTSIZE=235;

  /** Set the client address. **/
  public final static int SETCLIENTADDRESS=140;

  /** Set the Locale of the client. **/
  public final static int SETLOCALE=130;
  /** Set the JSA encoder provider. **/
  public final static int SETPROVIDER=120;

  /** Set one property value. **/
  public final static int SETPROPERTY=530;

  /** Save the property values. **/
  public final static int SAVEPROPERTIES=540;

  /** Stop an exit. **/
  public final static int STOPEXIT=575;

  /**
     Return the number of the symbol.
     @param name  The symbol to resolve
     @return  The related number or -1
   **/
  public int symbolToNumeric(String name) {
    if (name.equals("ADDTOADMINMESSAGELOGGER")) return ADDTOADMINMESSAGELOGGER;
    if (name.equals("ADDTOCONNECTIONLOGGER")) return ADDTOCONNECTIONLOGGER;
    if (name.equals("ADDTOMESSAGELOGGER")) return ADDTOMESSAGELOGGER;
    if (name.equals("ADMINCONNECTIVE")) return ADMINCONNECTIVE;
    if (name.equals("BURSTALL")) return BURSTALL;
    if (name.equals("BURSTNEXT")) return BURSTNEXT;
    if (name.equals("BURSTNONE")) return BURSTNONE;
    if (name.equals("CONFIRM")) return CONFIRM;
    if (name.equals("CONNECTIONBOUND")) return CONNECTIONBOUND;
    if (name.equals("CONTINUEBURST")) return CONTINUEBURST;
    if (name.equals("CURRENTTIMEMILLIS")) return CURRENTTIMEMILLIS;
    if (name.equals("DISABLEBURST")) return DISABLEBURST;
    if (name.equals("ENABLEBURST")) return ENABLEBURST;
    if (name.equals("FILEABORT")) return FILEABORT;
    if (name.equals("FILECOMPLETE")) return FILECOMPLETE;
    if (name.equals("FILEPART")) return FILEPART;
    if (name.equals("GETASYNCHRONOUSBURST")) return GETASYNCHRONOUSBURST;
    if (name.equals("GETBURSTMODE")) return GETBURSTMODE;
    if (name.equals("GETBURSTSTATE")) return GETBURSTSTATE;
    if (name.equals("GETCLBAG")) return GETCLBAG;
    if (name.equals("GETCONNECTIONINFO")) return GETCONNECTIONINFO;
    if (name.equals("GETCONNECTIONVECTOR")) return GETCONNECTIONVECTOR;
    if (name.equals("GETJVMVERSION")) return GETJVMVERSION;
    if (name.equals("GETOPENEDSESSIONID")) return GETOPENEDSESSIONID;
    if (name.equals("GETPROPERTIES")) return GETPROPERTIES;
    if (name.equals("GETPROPERTY")) return GETPROPERTY;
    if (name.equals("GETPROPERTYNAMES")) return GETPROPERTYNAMES;
    if (name.equals("GETPROTOCOLVERSION")) return GETPROTOCOLVERSION;
    if (name.equals("GETSSLCIPHERS")) return GETSSLCIPHERS;
    if (name.equals("GETSSLPORT")) return GETSSLPORT;
    if (name.equals("GETTHREADCOUNT")) return GETTHREADCOUNT;
    if (name.equals("GETTHREADINFO")) return GETTHREADINFO;
    if (name.equals("KILLCONNECTION")) return KILLCONNECTION;
    if (name.equals("SENDADMINMESSAGE")) return SENDADMINMESSAGE;
    if (name.equals("LEAVESTATE")) return LEAVESTATE;
    if (name.equals("LOGGINGCONNECTIVE")) return LOGGINGCONNECTIVE;
    if (name.equals("NEWCONNECTIONLESS")) return NEWCONNECTIONLESS;
    if (name.equals("NOP")) return NOP;
    if (name.equals("OBJECTCONNECTIVE")) return OBJECTCONNECTIVE;
    if (name.equals("PROXYBASELEVEL")) return PROXYBASELEVEL;
    if (name.equals("PROXYCONNECTION")) return PROXYCONNECTION;
    if (name.equals("CLOSESESSION")) return CLOSESESSION;
    if (name.equals("OPENSESSION")) return OPENSESSION;
    if (name.equals("QUIT")) return QUIT;
    if (name.equals("REJECT")) return REJECT;
    if (name.equals("REMOVEFROMADMINMESSAGELOGGER")) return REMOVEFROMADMINMESSAGELOGGER;
    if (name.equals("REMOVEFROMCONNECTIONLOGGER")) return REMOVEFROMCONNECTIONLOGGER;
    if (name.equals("REMOVEFROMMESSAGELOGGER")) return REMOVEFROMMESSAGELOGGER;
    if (name.equals("SETASYNCHRONOUSBURST")) return SETASYNCHRONOUSBURST;
    if (name.equals("SETBURSTMODE")) return SETBURSTMODE;
    if (name.equals("SETBURSTSTATE")) return SETBURSTSTATE;
    if (name.equals("SETSYNCBURSTSIZE")) return SETSYNCBURSTSIZE;
    if (name.equals("SETCLIENTADDRESS")) return SETCLIENTADDRESS;
    if (name.equals("SETLOCALE")) return SETLOCALE;
    if (name.equals("SETPROPERTY")) return SETPROPERTY;
    if (name.equals("SETPROVIDER")) return SETPROVIDER;
    if (name.equals("SAVEPROPERTIES")) return SAVEPROPERTIES;
    if (name.equals("EXIT")) return EXIT;
    if (name.equals("EXIT0")) return EXIT0;
    if (name.equals("EXIT1")) return EXIT1;
    if (name.equals("REINITFILELOGGING")) return REINITFILELOGGING;
    if (name.equals("REINITSOCKETS")) return REINITSOCKETS;
    if (name.equals("STOPEXIT")) return STOPEXIT;

    return -1;
  }

  /**
     Return the Symbol related to the numeric Value
     @param number  The number to resolve.
     @return  The related symbol or <i>null</i>.
   **/
  public String numericToSymbol(int number) {
    switch (number) {
    case ADDTOADMINMESSAGELOGGER : return "ADDTOADMINMESSAGELOGGER" ;
    case ADDTOCONNECTIONLOGGER : return "ADDTOCONNECTIONLOGGER" ;
    case ADDTOMESSAGELOGGER : return "ADDTOMESSAGELOGGER" ;
    case ADMINCONNECTIVE : return "ADMINCONNECTIVE" ;
    case BURSTALL : return "BURSTALL" ;
    case BURSTNEXT : return "BURSTNEXT" ;
    case BURSTNONE : return "BURSTNONE" ;
    case CONFIRM : return "CONFIRM" ;
    case CONNECTIONBOUND : return "CONNECTIONBOUND" ;
    case CONTINUEBURST : return "CONTINUEBURST" ;
    case CURRENTTIMEMILLIS : return "CURRENTTIMEMILLIS" ;
    case DISABLEBURST : return "DISABLEBURST" ;
    case ENABLEBURST : return "ENABLEBURST" ;
    case FILEABORT : return "FILEABORT" ;
    case FILECOMPLETE : return "FILECOMPLETE" ;
    case FILEPART : return "FILEPART" ;
    case GETASYNCHRONOUSBURST : return "GETASYNCHRONOUSBURST" ;
    case GETBURSTMODE : return "GETBURSTMODE" ;
    case GETBURSTSTATE : return "GETBURSTSTATE" ;
    case GETCLBAG : return "GETCLBAG" ;
    case GETCONNECTIONINFO : return "GETCONNECTIONINFO" ;
    case GETCONNECTIONVECTOR : return "GETCONNECTIONVECTOR" ;
    case GETJVMVERSION : return "GETJVMVERSION" ;
    case GETOPENEDSESSIONID : return "GETOPENEDSESSIONID" ;
    case GETPROPERTIES : return "GETPROPERTIES" ;
    case GETPROPERTY : return "GETPROPERTY" ;
    case GETPROPERTYNAMES : return "GETPROPERTYNAMES" ;
    case GETPROTOCOLVERSION : return "GETPROTOCOLVERSION" ;
    case GETSSLCIPHERS : return "GETSSLCIPHERS" ;
    case GETSSLPORT : return "GETSSLPORT" ;
    case GETTHREADCOUNT : return "GETTHREADCOUNT" ;
    case GETTHREADINFO : return "GETTHREADINFO" ;
    case KILLCONNECTION : return "KILLCONNECTION" ;
    case SENDADMINMESSAGE : return "SENDADMINMESSAGE" ;
    case LEAVESTATE : return "LEAVESTATE" ;
    case LOGGINGCONNECTIVE : return "LOGGINGCONNECTIVE" ;
    case NEWCONNECTIONLESS : return "NEWCONNECTIONLESS" ;
    case NOP : return "NOP" ;
    case OBJECTCONNECTIVE : return "OBJECTCONNECTIVE" ;
    case PROXYBASELEVEL : return "PROXYBASELEVEL" ;
    case PROXYCONNECTION : return "PROXYCONNECTION" ;
    case OPENSESSION : return "OPENSESSION" ;
    case CLOSESESSION : return "CLOSESESSION" ;
    case QUIT : return "QUIT" ;
    case REJECT : return "REJECT" ;
    case REMOVEFROMADMINMESSAGELOGGER : return "REMOVEFROMADMINMESSAGELOGGER" ;
    case REMOVEFROMCONNECTIONLOGGER : return "REMOVEFROMCONNECTIONLOGGER" ;
    case REMOVEFROMMESSAGELOGGER : return "REMOVEFROMMESSAGELOGGER" ;
    case SETASYNCHRONOUSBURST : return "SETASYNCHRONOUSBURST" ;
    case SETBURSTMODE : return "SETBURSTMODE" ;
    case SETBURSTSTATE : return "SETBURSTSTATE" ;
    case SETSYNCBURSTSIZE : return "SETSYNCBURSTSIZE" ;
    case SETCLIENTADDRESS : return "SETCLIENTADDRESS" ;
    case SETLOCALE : return "SETLOCALE" ;
    case SETPROPERTY : return "SETPROPERTY" ;
    case SETPROVIDER : return "SETPROVIDER" ;
    case SAVEPROPERTIES : return "SAVEPROPERTIES" ;
    case EXIT : return "EXIT" ;
    case EXIT0 : return "EXIT0" ;
    case EXIT1 : return "EXIT1" ;
    case REINITFILELOGGING : return "REINITFILELOGGING" ;
    case REINITSOCKETS : return "REINITSOCKETS" ;
    case STOPEXIT : return "STOPEXIT" ;
    }
    return null;
  }

  /**
     Return a beautified name for this symbol set.
     @return  The name of the symbol set.
   **/
  public String getSymbolSetName() {
    return "BasicRequestSymbols";
  }

  /**
     Return the version numbers of the symbol set for
     compatibility checks purposes.
     @return  The Version. The first element is the protocol
                family, the second the intra family version,
		the third is the increment within the intra family.
   **/
  public int[] getSymbolSetVersion() {
    return new int[]{1, 0, 7};
  }
}
