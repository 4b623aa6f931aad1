package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Null;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedMap;

/**
   Writes objects, requests and replies in the GJSA text form that
   {@link Str2ObjParser} reads. The output is pure ASCII.
 **/
public final class Obj2StrParser {

	private static List classparsers = new ArrayList ();
	// command number -> int[] of parameter indices written as *** in logs
	private static Map noshowparams = new HashMap ();

	private Obj2StrParser () {
	}

	public static void addClassParser (ClassParser cp) {
		synchronized (classparsers) {
			classparsers.add (0, cp);
		}
	}

	public static void addNoShowParameters (int command, int [] paramindices) {
		noshowparams.put (new Integer (command), paramindices);
	}

	public static String parseObject (Object o) {
		if (o == null) return "null";
		synchronized (classparsers) {
			for (Iterator it = classparsers.iterator (); it.hasNext ();) {
				ClassParser cp = (ClassParser) it.next ();
				String s = cp.obj2Str (o);
				if (s != null) return cp.getID () + "(" + s + ")";
			}
		}
		if (o instanceof String || o instanceof Character) return quote (o.toString ());
		if (o instanceof Boolean) return o.toString ();
		if (o instanceof Long) return o + "L";
		if (o instanceof Integer || o instanceof Short || o instanceof Byte) return o.toString ();
		if (o instanceof Double || o instanceof Float || o instanceof BigDecimal) {
			String s = new BigDecimal (o.toString ()).toPlainString ();
			return s.indexOf ('.') < 0 ? s + ".0" : s;
		}
		if (o instanceof Number) return ((Number) o).longValue () + "L";
		if (o instanceof Null) return "nullobject";
		if (o instanceof int []) {
			int [] ia = (int []) o;
			StringBuffer sb = new StringBuffer ("a[int](" + ia.length);
			for (int i = 0; i < ia.length; i++)
				sb.append (' ').append (ia [i]);
			return sb.append (')').toString ();
		}
		if (o instanceof Object []) return "a[obj](" + join (((Object []) o)) + ")";
		if (o instanceof Throwable) {
			String msg = ((Throwable) o).getMessage ();
			return "ex(" + quote (o.getClass ().getName ()) + " " + (msg == null ? "null" : quote (msg)) + ")";
		}
		if (o instanceof ResourceBundle) {
			ResourceBundle rb = (ResourceBundle) o;
			StringBuffer sb = new StringBuffer ("rb(" + parseObject (rb.getLocale ()));
			for (Enumeration e = rb.getKeys (); e.hasMoreElements ();) {
				String key = (String) e.nextElement ();
				sb.append (' ').append (quote (key)).append (' ').append (parseObject (rb.getObject (key)));
			}
			return sb.append (')').toString ();
		}
		if (o instanceof Map) {
			Map m = (Map) o;
			List items = new ArrayList ();
			for (Iterator it = m.entrySet ().iterator (); it.hasNext ();) {
				Map.Entry me = (Map.Entry) it.next ();
				items.add (me.getKey ());
				items.add (me.getValue ());
			}
			String prefix = o instanceof Properties ? "p(" : o instanceof SortedMap ? "m[tm](" : "m(";
			return prefix + join (items.toArray ()) + ")";
		}
		if (o instanceof Collection) {
			String prefix = o instanceof Set ? "s(" : o instanceof LinkedList ? "l[ll](" : "l(";
			return prefix + join (((Collection) o).toArray ()) + ")";
		}
		return quote (o.toString ());
	}

	private static String join (Object [] oa) {
		StringBuffer sb = new StringBuffer ();
		for (int i = 0; i < oa.length; i++) {
			if (i > 0) sb.append (' ');
			sb.append (parseObject (oa [i]));
		}
		return sb.toString ();
	}

	private static String quote (String s) {
		StringBuffer sb = new StringBuffer ("\"");
		for (int i = 0; i < s.length (); i++) {
			char c = s.charAt (i);
			if (c == '"') sb.append ("\"\"");
			else if (c == '\\') sb.append ("\\\\");
			else if (c == '\n') sb.append ("\\n");
			else if (c < 0x20 || c > 0x7e) {
				String hex = Integer.toHexString (c);
				sb.append ("\\u0000".substring (0, 6 - hex.length ())).append (hex);
			} else sb.append (c);
		}
		return sb.append ('"').toString ();
	}

	public static String parseRequest (ServerEnvelope se) {
		return parseRequest (se, false);
	}

	/**
	   @param complete false writes the hidden parameters as *** (for logs)
	 **/
	public static String parseRequest (ServerEnvelope se, boolean complete) {
		StringBuffer sb = new StringBuffer ();
		if (se.getTarget () > 0) {
			sb.append (se.getTarget ()).append (' ');
			if (se.getSequence () >= 0) sb.append (se.getSequence ()).append (' ');
		}
		ServerRequest first = se.getFirstRequest ();
		if (se.getSession () != 0 || (first != null
				&& first.getCommandName ().equals (Integer.toString (first.command))))
			sb.append ('[').append (se.getSession ()).append ("] ");
		for (Iterator it = se.getRequests ().iterator (); it.hasNext ();) {
			ServerRequest sq = (ServerRequest) it.next ();
			sb.append (sq.getCommandName ());
			int [] noshow = complete ? null : (int []) noshowparams.get (new Integer (sq.command));
			for (int i = 0; i < sq.getParamCount (); i++) {
				sb.append (' ');
				if (noshow != null && contains (noshow, i)) sb.append ("***");
				else sb.append (parseObject (sq.getParam (i)));
			}
			if (it.hasNext ()) sb.append ("; ");
		}
		return sb.toString ();
	}

	private static boolean contains (int [] ia, int i) {
		for (int j = 0; j < ia.length; j++)
			if (ia [j] == i) return true;
		return false;
	}

	public static String parseReply (ServerEnvelope se) {
		return parseReply (se, false);
	}

	/**
	   @param complete false writes the hidden results as *** (for logs)
	 **/
	public static String parseReply (ServerEnvelope se, boolean complete) {
		StringBuffer sb = new StringBuffer ();
		if (se.type == 30) {
			sb.append ('&');
			if (se.getSequence () >= 0) sb.append (' ').append (se.getSequence ());
			sb.append (' ');
		}
		ServerReply first = se.getFirstReply ();
		if (se.getSession () != 0 || (se.type == 30 && first != null
				&& first.replyTypeName ().equals (Integer.toString (first.type))))
			sb.append ('[').append (se.getSession ()).append ("] ");
		for (Iterator it = se.getReplies ().iterator (); it.hasNext ();) {
			ServerReply sr = (ServerReply) it.next ();
			sb.append (sr.replyTypeName ());
			if (sr.result != null) sb.append (' ').append (!complete && !sr.showparam ? "***" : parseObject (sr.result));
			if (it.hasNext ()) sb.append ("; ");
		}
		return sb.toString ();
	}

	public static String parseEnvelopeAsRequest (ServerEnvelope se, boolean complete) {
		return parseRequest (se, complete);
	}

	public static String parseEnvelopeAsReply (ServerEnvelope se, boolean complete) {
		return parseReply (se, complete);
	}

} // class
