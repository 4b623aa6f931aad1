/*
 * Turns protocol lines into ServerEnvelope objects and keeps the ClassParser registry that
 * Str2ObjParamParser consults. A request line may begin with a numeric target, a sequence and a
 * [session] number, and a reply line with & and a sequence; a ;-separated list of messages
 * follows. findNextSemicolon splits that list, and getRequest or getReply turns each piece into
 * one message. Any failure leaves the envelope holding a single message of type -1 with the error
 * text.
 */
package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class Str2ObjParser {

   private static Logger mess = null;

   // stores functions for handling of objects inside of the parser
   public static List classparserID = new ArrayList ();
   /**
    * Index-aligned with classparserID: Str2ObjParamParser.parseObject uses the matched
    * identifier's index to pick the parser here.
    */
   public static List classparsers = new ArrayList ();

   private Str2ObjParser () {

   }

   public static void setLogger (final Logger m) {
      mess = m;
   }

   /**
    * Inserting at the front makes the newest parser the first one parseObject tries.
    */
   public static void addClassParser (final ClassParser cp) {
      classparserID.add (0, cp.getID ());
      classparsers.add (0, cp);
      if ( mess != null ) {
         mess.logObject ("str2obj parser inserted for id <" + cp.getID () + ">");
      }
   }

   // finds the next semicolon outside of brackets and strings, starting at pos;
   // returns the line length if there is none

   protected static int findNextSemicolon (final String line, int pos) {
      // Depth counts parentheses, so for A 1;B (2;3) the result is 3 and the inner ; is ignored.
      int paradepth = 0;
      for ( ; pos < line.length (); pos++ ) {
         if ( line.charAt (pos) == '(' ) {
            paradepth++;
         } else if ( line.charAt (pos) == ')' ) {
            paradepth--;
         } else if ( line.charAt (pos) == ';' ) {
            if ( paradepth == 0 )
               return pos;
         } // within strings, we need to skip everything
         else if ( line.charAt (pos) == '"' ) {
            pos++;
            while ( pos < line.length () && line.charAt (pos) != '"' )
               pos++;
         }
      }
      return pos;
   }

   /**
    * The first word must be known to ServerRequest.getCommandNum; the rest becomes a
    * whitespace-separated argument list, e.g. X 1 "a" gives arguments 1 and "a".
    */
   protected static ServerRequest getRequest (String line) {
      line = line.trim ();
      int pos = 0;
      for ( ; pos < line.length () && !Character.isWhitespace (line.charAt (pos)); pos++ )
         ;
      final String command = line.substring (0, pos);
      final int cnum = ServerRequest.getCommandNum (command);
      if ( cnum < 0 ) {
         throw new IllegalStateException ("command " + command
               + " could not have been recognized...");
      }
      final List args = new Str2ObjParamParser ().getList (line.substring (pos));
      if ( !args.isEmpty () ) {
         final Object[] argArray = new Object[args.size ()];
         for ( int idx = 0; idx < args.size (); idx++ )
            argArray[idx] = args.get (idx);
         return new ServerRequest (cnum, argArray);
      } else {
         return new ServerRequest (cnum);
      }
   }

   /**
    * The text after the reply word is one object; blank text or a literal null selects the
    * constructor without a result.
    */
   protected static ServerReply getReply (String line) {
      line = line.trim ();
      int pos = 0;
      for ( ; pos < line.length () && !Character.isWhitespace (line.charAt (pos)); pos++ )
         ;
      final String reply = line.substring (0, pos);
      final int rnum = ServerReply.getReplyNum (reply);
      if ( rnum < 0 ) {
         throw new IllegalStateException ("reply " + reply
               + " could not have been recognized...");
      }
      final Object arg = new Str2ObjParamParser ().getObject (line.substring (pos));
      if ( arg == null ) {
         return new ServerReply (rnum);
      } else {
         return new ServerReply (rnum, arg);
      }
   }

   public static Object createObject (final String il) {
      return new Str2ObjParamParser ().getObject (il);
   }

   /**
    * For 5 7 [2] A 1;B 2 the target is 5, the sequence 7, the session 2, and requests come from A
    * 1 and B 2; a sequence is read only after a target.
    */
   public static ServerEnvelope createRequestEnvelope (final String il) {
      final ServerEnvelope res = new ServerEnvelope ();
      final List quests = new ArrayList ();
      final String line = il.trim ();
      int pos = 0;
      try {
         // target
         if ( Character.isDigit (line.charAt (pos)) ) {
            for ( ; pos < line.length () && !Character.isWhitespace (line.charAt (pos)); pos++ )
               ;
            res.setTarget (Integer.parseInt (line.substring (0, pos)));
            for ( ; Character.isWhitespace (line.charAt (pos)); pos++ )
               ;
            // sequence
            if ( Character.isDigit (line.charAt (pos)) ) {
               final int start = pos;
               for ( ; pos < line.length () && !Character.isWhitespace (line.charAt (pos)); pos++ )
                  ;
               res.setSequence (Integer.parseInt (line.substring (start, pos)));
               for ( ; Character.isWhitespace (line.charAt (pos)); pos++ )
                  ;
            }
         }
         // session
         if ( line.charAt (pos) == '[' ) {
            pos++;
            final int start = pos;
            for ( ; pos < line.length () && Character.isDigit (line.charAt (pos)); pos++ )
               ;
            res.setSession (Integer.parseInt (line.substring (start, pos)));
            if ( line.charAt (pos++) != ']' )
               throw new CommandException ("error.sessioncounterclose");
            for ( ; Character.isWhitespace (line.charAt (pos)); pos++ )
               ;
         }
         // the requests...
         for ( int cmdstart = pos; cmdstart < line.length (); cmdstart = findNextSemicolon (
               line, cmdstart) + 1 ) {
            // cmdstart steps to one past each top-level ';', so the last command runs to the end
            // of the line.
            final int cmdend = findNextSemicolon (line, cmdstart);
            final ServerRequest sq = getRequest (line.substring (cmdstart, cmdend));
            quests.add (sq);
            if ( sq.command < 0 )
               break;
         }
      } catch (final Throwable t) {
         // Requests parsed so far are discarded, so the envelope holds only the error request.
         quests.clear ();
         quests.add (new ServerRequest (-1, t.toString ()));
      }
      res.setRequests (quests);
      return res;
   }

   public static ServerEnvelope createReplyEnvelope (final String il) {
      final ServerEnvelope res = new ServerEnvelope ();
      final List replies = new ArrayList ();
      final String line = il.trim ();
      int pos = 0;
      try {
         // is there a sequence
         if ( line.charAt (pos) == '&' ) {
            res.type = 30;
            pos++;
            for ( ; Character.isWhitespace (line.charAt (pos)); pos++ )
               ;
            if ( Character.isDigit (line.charAt (pos)) ) {
               final int start = pos;
               for ( ; pos < line.length () && !Character.isWhitespace (line.charAt (pos)); pos++ )
                  ;
               res.setSequence (Integer.parseInt (line.substring (start, pos)));
               for ( ; Character.isWhitespace (line.charAt (pos)); pos++ )
                  ;
            }
         }
         // session
         if ( line.charAt (pos) == '[' ) {
            pos++;
            final int start = pos;
            for ( ; pos < line.length () && Character.isDigit (line.charAt (pos)); pos++ )
               ;
            res.setSession (Integer.parseInt (line.substring (start, pos)));
            if ( line.charAt (pos++) != ']' )
               throw new CommandException ("error.sessioncounterclose");
            for ( ; Character.isWhitespace (line.charAt (pos)); pos++ )
               ;
         }
         // the replies
         for ( int replstart = pos; replstart < line.length (); replstart = findNextSemicolon (
               line, replstart) + 1 ) {
            final int replend = findNextSemicolon (line, replstart);
            final ServerReply sr = getReply (line.substring (replstart, replend));
            replies.add (sr);
            if ( sr.type < 0 )
               break;
         }
      } catch (final Throwable t) {
         // The reply path also prints the failure to standard error before replacing the replies.
         t.printStackTrace ();
         replies.clear ();
         replies.add (new ServerReply (-1, t.toString ()));
      }
      res.setReplies (replies);
      return res;
   }

}
