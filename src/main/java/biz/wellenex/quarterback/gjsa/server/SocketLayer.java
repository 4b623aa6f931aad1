/*
 * Serves one accepted client socket on its own thread. run() records the client's host name and
 * dotted IP, wraps the socket in object streams or ISO-8859-15/UTF-8 text streams according to the
 * connection encoding, and reads the first envelope under a ten-second timeout. That envelope
 * picks the path: a positive target is handled by the server and answered once, a first
 * NEWCONNECTIONLESS request gets a connectionless ServerThreadBase (or an error when disabled) and
 * one answer, and anything else creates a connection-bound ServerThreadBase that takes over this
 * thread through loopSynchronous. The internalsocketclosing flag decides whether run() or
 * closeSocket() closes the socket.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.BasicReplySymbols;
import biz.wellenex.quarterback.gjsa.BasicRequestSymbols;
import biz.wellenex.quarterback.gjsa.ConnectionEncoding;
import biz.wellenex.quarterback.gjsa.Obj2StrParser;
import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.gjsa.Str2ObjParser;
import biz.wellenex.quarterback.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;

public class SocketLayer extends Thread {
    /**
     * Milliseconds the client has to send its first envelope.
     */
    public static final int INITIALTIMEOUT = 10000;
    public GJSAServer myserv;
    private Socket socket;
    private boolean encrypted;
    private int connectionencoding;
    private BufferedReader socketreader;
    private BufferedWriter socketwriter;
    private ObjectInputStream socketinputstream;
    private ObjectOutputStream socketoutputstream;
    private Logger mess;
    private String clienthostname;
    private String clienthostip;
    private InetAddress remoteaddress;

    /**
     * True while run() is responsible for closing; ServerWriter sets it false so that its
     * closeSocket call closes the socket instead.
     */
    private boolean internalsocketclosing=true;

    public SocketLayer(GJSAServer gx, Socket sx, boolean ex, int codex) {
        myserv = gx;
        socket = sx;
        encrypted = ex;
        connectionencoding = codex;
        mess = myserv.getLogger("MESS");
    }

    public ServerEnvelope readFromSocket(ServerThreadBase stb) throws IOException, ClassNotFoundException {
        ServerEnvelope retval = null;
        if (connectionencoding == ConnectionEncoding.JAVAOBJECT) {
            Object o = null;
            // null objects on the stream are skipped; each read, null or not, refreshes the thread
            // base's interaction time when a thread base is given.
            while (o == null) {
                o = socketinputstream.readObject();
                if (stb != null)
                    stb.updateInteractionTimestamp();
            }
            // Any object that is not an envelope throws ClassCastException here.
            retval = (ServerEnvelope)o;
        } else {
            String line = "";
            // Empty lines are skipped; end of stream (null) throws IOException.
            while (line.length() == 0) {
                line = socketreader.readLine();
                if (stb != null)
                    stb.updateInteractionTimestamp();
                if (line == null)
                    throw new IOException("null line read");
            }
            retval = Str2ObjParser.createRequestEnvelope(line);
        }
        // Every envelope is stamped with the client address that run() recorded.
        retval.setSource(remoteaddress);
        return retval;
    }

    public ServerEnvelope readFromSocket() throws IOException, ClassNotFoundException {
        return readFromSocket(null);
    }

    public void writeToSocket(ServerEnvelope se) throws IOException {
        if (connectionencoding == ConnectionEncoding.JAVAOBJECT) {
            socketoutputstream.writeObject(se);
            // reset() clears the stream's memory of written objects, so an envelope changed after
            // an earlier write is sent again in full rather than as a back-reference.
            socketoutputstream.reset();
        } else {
            socketwriter.write(Obj2StrParser.parseReply(se,true));
            socketwriter.newLine();
            socketwriter.flush();
        }
        // The sender is informed only after the write succeeded.
        se.informSender();
    }

    public void setSoTimeout(int millis) throws SocketException {
        socket.setSoTimeout(millis);
    }

    public boolean clientMatchesPattern(String pattern) {
        // Host names match by suffix and IPs by prefix; for example, pattern "10.1." matches
        // 10.1.4.2.
        if (clienthostname.endsWith(pattern) || clienthostip.startsWith(pattern)) return true;
        return false;
    }

    public InetAddress getClientInetAddr() {
        return remoteaddress;
    }

    public String getClientHostName() {
        return clienthostname;
    }

    public String getClientHostIP() {
        return clienthostip;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setInternalSocketClosing(boolean b) {
        internalsocketclosing = b;
    }

    public boolean isInternalSocketClosing() {
        return internalsocketclosing;
    }

    public void closeSocket() {
        // With internal socket closing, run() closes the socket itself.
        if (internalsocketclosing) return;
        try {
            socket.close();
        } catch (IOException ex) {
            // ignored while closing
        }
    }

    @Override
    public void run() {
        remoteaddress = socket.getInetAddress();
        clienthostname = remoteaddress.getHostName();
        // Builds the dotted IP by hand: & 0x00FF turns each signed byte into 0-255, so byte -64
        // becomes 192. IPv6 addresses give 16 dotted numbers.
        byte[] rawip = remoteaddress.getAddress();
        StringBuffer sb = new StringBuffer();
        for (int i=0;i<rawip.length;i++) {
            sb.append((rawip[i] & 0x00FF) + (i<rawip.length-1 ? "." : ""));
        }
        clienthostip = sb.toString();

        String clientdesc = clienthostname + " (" + clienthostip + ")";
        try {
            try {
                // Exactly one stream pair is created: object streams for JAVAOBJECT, and
                // line-based readers and writers with the named charset for the string encodings.
                switch (connectionencoding) {
                case ConnectionEncoding.JAVAOBJECT:
                    socketinputstream = new ObjectInputStream(socket.getInputStream()) {
                        // only the classes that requests carry are made from what a client sends
                        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            // Names are checked after stripping array prefixes and the trailing
                            // semicolon, so arrays of accepted types pass; only primitive codes,
                            // classes under java.lang, java.util, java.math and biz.wellenex, and
                            // ZoneInfo are resolved, and others fail with InvalidClassException.
                            if (!desc.getName().replaceAll("^\\[+L?|;$", "").matches("[ZBCSIJFD]|(java\\.(lang|util|math)|biz\\.wellenex)\\..*|sun\\.util\\.calendar\\.ZoneInfo"))
                                throw new InvalidClassException(desc.getName(), "not accepted from a client");
                            return super.resolveClass(desc);
                        }
                    };
                    socketoutputstream = new ObjectOutputStream(socket.getOutputStream());
                    break;
                case ConnectionEncoding.STRING_ISO_8859_15:
                    socketreader = new BufferedReader(new InputStreamReader(socket.getInputStream(),"ISO-8859-15"));
                    socketwriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(),"ISO-8859-15"));
                    break;
                case ConnectionEncoding.STRING_UTF_8:
                    socketreader = new BufferedReader(new InputStreamReader(socket.getInputStream(),"UTF-8"));
                    socketwriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(),"UTF-8"));
                    break;
                }
            } catch (IOException ioe) {
                mess.logObject("SLY - Creating socket wrapper in " + ConnectionEncoding.instance.numericToSymbol(connectionencoding) +
                               " mode for " + clientdesc + " gave " + ioe.toString());
                // Skips straight to the finally block, which closes the socket because
                // internalsocketclosing still holds its initial true.
                throw new InternalHandlingException();
            }

            // The first request decides between connectionless handling
            // and a connection bound ServerThreadBase.
            try {
                // Here the timeout bounds only the wait for the first envelope.
                setSoTimeout(INITIALTIMEOUT);

                ServerEnvelope se = readFromSocket();
                // A positive target is handled by the server without a thread base, and the result
                // is written back once.
                if (se.getTarget()>0) {
                    se = myserv.handleCLEnvelope(se,encrypted,connectionencoding);
                    writeToSocket(se);
                } else {
                    List queries = se.getRequests();
                    // Only the first request is checked for NEWCONNECTIONLESS.
                    if (queries.size()>0 && ((ServerRequest)queries.get(0)).getCommand() == BasicRequestSymbols.NEWCONNECTIONLESS) {
                        if (!myserv.isCLSupported()) {
                            se.removeRequests();
                            se.addReply(new ServerReply(BasicReplySymbols.ERROR,"error.connectionlessdisabled"));
                        } else {
                            // Timeouts are configured in seconds and converted to milliseconds, so
                            // 300 becomes 300000.
                            ServerThreadBase stb = new ServerThreadBase(myserv,connectionencoding,encrypted,
                                                                        remoteaddress,true,
                                                                        myserv.getInteger("CONNECTIONLESSNONAUTHTIMEOUT") * 1000,
                                                                        myserv.getInteger("CONNECTIONLESSAUTHTIMEOUT") * 1000);
                            myserv.registerThreadBase(stb);
                            // The new thread base answers this envelope, and its requests are
                            // removed before the reply is written.
                            se = stb.reply(se);
                            se.removeRequests();
                        }

                        writeToSocket(se);
                    } else {
                        ServerThreadBase stb = new ServerThreadBase(myserv,connectionencoding,encrypted,
                                                                    remoteaddress,false,
                                                                    myserv.getInteger("CONNECTIONBOUNDNONAUTHTIMEOUT") * 1000,
                                                                    myserv.getInteger("CONNECTIONBOUNDAUTHTIMEOUT") * 1000);
                        myserv.registerThreadBase(stb);

                        // From here on this thread serves the connection bound ServerThreadBase.
                        setName("ServerThreadBase-" + stb.getConnectionNr());

                        // This thread now runs the thread base's synchronous loop, starting with
                        // the first envelope; afterwards the finally block closes the socket only
                        // if internalsocketclosing is still true.
                        stb.loopSynchronous(this,se);
                    }
                }
            } catch (SocketException sex){
                // Each failure before a handler was found is logged with the client description
                // and forces closing in the finally block.
                mess.logObject("SLY - " + clientdesc + " gave " + sex);
                // Socket will be closed since we never found suitable target
                internalsocketclosing = true;
            } catch (SocketTimeoutException stex){
                mess.logObject("SLY - " + clientdesc + " did not give a first query in time. Closing connection");
                internalsocketclosing = true;
            } catch (IOException ioex) {
                mess.logObject("SLY - " + clientdesc + " gave " + ioex);
                // Socket will be closed since we never found suitable target
                internalsocketclosing = true;
            } catch (ClassNotFoundException cnfe) {
                mess.logObject("SLY - " + clientdesc + " gave " + cnfe);
                // Socket will be closed since we never found suitable target
                internalsocketclosing = true;
            }
        } catch (InternalHandlingException ihe) {
        } finally {
            // run() closes the socket unless closing was handed over to closeSocket().
            if (internalsocketclosing) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    // ignored while closing
                }
            }
        }
    }

    /**
     * Used only to leave the stream setup early and reach the finally block.
     */
    private class InternalHandlingException extends Exception {
        public InternalHandlingException() {}
    }
}
