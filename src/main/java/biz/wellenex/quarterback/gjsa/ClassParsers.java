/*
 * Supplies the text codecs that let the string parsers turn specific object types into text and
 * back. load registers each codec with Str2ObjParser for reading and, except for the four map and
 * list codecs, with Obj2StrParser for writing. A codec's obj2Str returns null for objects it does
 * not handle. Otherwise it writes fields as space-separated values and hands nested objects to
 * Obj2StrParser.parseObject. str2Obj reads the same values back, in the same order, from a
 * Str2ObjParamParser, and getID returns the short tag that names the codec.
 */
package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Base64;
import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.NumberedString;
import biz.wellenex.quarterback.util.QuickIntArray;
import biz.wellenex.quarterback.util.ValueHistoryStorage;
import biz.wellenex.quarterback.util.logic.ANDExpr;
import biz.wellenex.quarterback.util.logic.ConstantExpr;
import biz.wellenex.quarterback.util.logic.ContainsExpr;
import biz.wellenex.quarterback.util.logic.EqualsExpr;
import biz.wellenex.quarterback.util.logic.GreaterThanExpr;
import biz.wellenex.quarterback.util.logic.GreaterThanOrEqualsExpr;
import biz.wellenex.quarterback.util.logic.InExpr;
import biz.wellenex.quarterback.util.logic.LessThanExpr;
import biz.wellenex.quarterback.util.logic.LessThanOrEqualsExpr;
import biz.wellenex.quarterback.util.logic.LikeExpr;
import biz.wellenex.quarterback.util.logic.LogicExpr;
import biz.wellenex.quarterback.util.logic.NOTExpr;
import biz.wellenex.quarterback.util.logic.ORExpr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;

public final class ClassParsers {

	/**
	 * Registers one codec for both directions, so the same object writes and reads its type.
	 */
	private static void loadBoth (ClassParser cp) {
		Str2ObjParser.addClassParser (cp);
		Obj2StrParser.addClassParser (cp);
	}

	public static void load () {
		loadBoth (new ServerRequestCP ());
		loadBoth (new ServerReplyCP ());
		loadBoth (new ByteArrayCP ());
		// The map and list codecs are registered for reading only.
		Str2ObjParser.addClassParser (new TreeMapCP ());
		Str2ObjParser.addClassParser (new HashMapCP ());
		Str2ObjParser.addClassParser (new ArrayListCP ());
		Str2ObjParser.addClassParser (new LinkedListCP ());
		loadBoth (new EDateCP ());
		loadBoth (new NumberedStringCP ());
		loadBoth (new QuickIntArrayCP ());
		loadBoth (new ValueHistoryStorageCP ());
		loadBoth (new VHSValueMarkCP ());
		loadBoth (new LocaleCP ());
		loadBoth (new TimeZoneCP ());
		loadBoth (new LogicExprCP ());
	}

	/**
	 * Writes a request as CMD="name" PARAMS=v(p1 p2 ...), with the command given by name and each
	 * parameter passed through the general writer. Reading goes through parseMap and turns the
	 * name back into its number.
	 */
	private static final class ServerRequestCP implements ClassParser {
		public String obj2Str (Object obj) {
			if (obj instanceof ServerRequest) {
				ServerRequest sq = (ServerRequest) obj;
				StringBuffer sb = new StringBuffer
					("CMD=\"" + sq.getCommandName() + "\" PARAMS=v(");
				for (int i = 0; i < sq.getParamCount (); i++) {
					// A single space separates parameters, and none precedes the first.
					if (i > 0) sb.append (" ");
					sb.append (Obj2StrParser.parseObject (sq.getParam (i)));
				}
				sb.append (")");
				return sb.toString ();
			} else return null;
		}
		public Object str2Obj (Str2ObjParamParser sopp) {
			Map m = sopp.parseMap (true);
			int cmd = ServerRequest.getCommandNum ((String) m.get ("CMD"));
			List theparams = (List) m.get ("PARAMS");
			// PARAMS comes back as a List and is copied in order into the array the ServerRequest
			// constructor takes; zero parameters give an empty array.
			Object [] pa = new Object [theparams.size ()];
			for (int i = 0; i < pa.length; i++) 
				pa [i] = theparams.get (i);
			return new ServerRequest (cmd, pa);
		}
		public String getID () {
			return "sq";
		}
	} // class ServerRequestCP

	private static final class ServerReplyCP implements ClassParser {
		public String obj2Str (Object obj) {
			if (obj instanceof ServerReply) {
				ServerReply sr = (ServerReply) obj;
				StringBuffer sb = new StringBuffer ("TYPE=\"" + sr.replyTypeName () + 
										"\" SHOWP=" + (sr.showparam ? "true" : "false"));
				// RES is written only when there is a result, so a reply without one reads back
				// with RES absent and m.get returning null.
				if (sr.result != null) {
					sb.append (" RES=" + Obj2StrParser.parseObject (sr.result));
				}
				return sb.toString ();
			} else return null;
		}
		public Object str2Obj (Str2ObjParamParser sopp) {
			Map m = sopp.parseMap (true);
			int type = ServerReply.getReplyNum ((String) m.get ("TYPE"));
			// SHOWP is always written, as true or false, so it must come back as a Boolean.
			boolean showp = ((Boolean) m.get ("SHOWP")).booleanValue ();
			Object result = m.get ("RES");
			return new ServerReply (type, result, showp);
		}
		public String getID () {
			return "sr";
		}
	} // class ServerReplyCP

	private static final class ByteArrayCP implements ClassParser {
		public String obj2Str (Object obj) {
			if (obj instanceof byte []) {
				byte [] bin = (byte []) obj;
				// The true byte count goes in front of the Base64 text, because the encoded length
				// alone only bounds it.
				StringBuffer sb = new StringBuffer (bin.length + " \"");
				sb.append (Base64.toBase64 (bin)).append ("\"");
				return sb.toString ();
			} else return null;
		}
		public Object str2Obj (Str2ObjParamParser sopp) {
			int fulllength = ((Integer) sopp.parseObject ()).intValue ();
			String toconv = (String) sopp.parseObject ();
			// This is the largest byte count the text can hold, since every 4 Base64 chars carry 3
			// bytes, rounded up. For 8 chars, (8+3)/4*3 = 6, so a declared length of 5 passes and
			// 7 is rejected. The long arithmetic keeps the product from overflowing int.
			long maxlength = ((toconv.length () + 3L) / 4L) * 3L;
			if (fulllength < 0 || fulllength > maxlength)
				throw new IllegalArgumentException ("byte array length " + fulllength +
					" does not match encoded data");
			byte [] retval = new byte [fulllength];
			Base64.toBinary (toconv, retval);
			return retval;
		}
		public String getID () {
			return "ba64";
		}
	} // class ByteArrayCP

	/**
	 * Shared writer and reader for maps; each subclass picks which map class it accepts and which
	 * one it builds.
	 */
	public abstract static class GenericMapCP implements ClassParser {
		protected abstract Map obj2Map (Object obj);
		protected abstract Map createEmptyMap ();
		public String obj2Str (Object obj) {
			Map map = obj2Map (obj);
			if (map == null) return null; // not one of our responsibilities
			StringBuffer sb = new StringBuffer ();
			boolean setspace = false;
			// Entries come out as key value key value, in the map's iteration order and separated
			// by single spaces; an empty map gives an empty string.
			for (Iterator i = map.keySet ().iterator (); i.hasNext (); ) {
				if (setspace) sb.append (" "); else setspace = true;
				Object key = i.next ();
				sb.append (Obj2StrParser.parseObject (key) + 
					" " + Obj2StrParser.parseObject (map.get (key)));
			}
			return sb.toString ();
		} // obj2Str
		public Object str2Obj (Str2ObjParamParser sopp) {
			Map map = createEmptyMap ();
			while (!sopp.parsedCompletely ()) {
				// Java evaluates the two arguments left to right, so the first object read is the
				// key and the second its value; a repeated key keeps the last value.
				map.put (sopp.parseObject (), sopp.parseObject ());
			}
			return map;
		}
	} // class GenericMapCP

	private static final class TreeMapCP extends GenericMapCP {
		protected final Map obj2Map (Object o) {
			return o instanceof TreeMap ? (TreeMap) o : null;
		}
		protected final Map createEmptyMap () {
			return new TreeMap ();
		}
		public String getID () {
			return "tmap";
		}
	} // class TreeMapCP

	private static final class HashMapCP extends GenericMapCP {
		protected final Map obj2Map (Object o) {
			return o instanceof HashMap ? (HashMap) o : null;
		}
		protected final Map createEmptyMap () {
			return new HashMap ();
		}
		public String getID () {
			return "hmap";
		}
	} // class HashMapCP

	/**
	 * List counterpart of GenericMapCP: elements are written in iteration order and read back
	 * until the input is used up.
	 */
	public abstract static class GenericListCP implements ClassParser {
		protected abstract List obj2List (Object obj);
		protected abstract List createEmptyList ();
		public String obj2Str (Object obj) {
			List list = obj2List (obj);
			if (list == null) return null; // not one of our responsibilities
			StringBuffer sb = new StringBuffer ();
			Iterator i = list.iterator ();
			// The first element has no leading space and each later one gets one, so an empty list
			// gives an empty string.
			if (i.hasNext ()) {
				sb.append (Obj2StrParser.parseObject (i.next ()));
				while (i.hasNext ()) sb.append (" " + Obj2StrParser.parseObject (i.next ()));
			}
			return sb.toString ();
		} // obj2Str
		public Object str2Obj (Str2ObjParamParser sopp) {
			List list = createEmptyList ();
			while (!sopp.parsedCompletely ()) {
				list.add (sopp.parseObject ());
			}
			return list;
		}
	} // class GenericListCP

	private static final class ArrayListCP extends GenericListCP {
		protected final List obj2List (Object o) {
			return o instanceof ArrayList ? (ArrayList) o : null;
		}
		protected final List createEmptyList () {
			return new ArrayList ();
		}
		public String getID () {
			return "alst";
		}
	} // class ArrayListCP

	private static final class LinkedListCP extends GenericListCP {
		protected final List obj2List (Object o) {
			return o instanceof LinkedList ? (LinkedList) o : null;
		}
		protected final List createEmptyList () {
			return new LinkedList ();
		}
		public String getID () {
			return "llst";
		}
	} // class LinkedListCP

	/**
	 * Writes the singular flag, sorted flag, length, grow chunk and content array, in the exact
	 * order the constructor in str2Obj reads them back.
	 */
	private static final class QuickIntArrayCP implements ClassParser {
		public String obj2Str (Object obj) {
			if (obj instanceof QuickIntArray) {
				QuickIntArray qia = (QuickIntArray) obj;
				StringBuffer sb = new StringBuffer ();
				sb.append (qia.isSingular () + " " + qia.isSorted () + " " + 
					qia.length () + " " + qia.getGrowChunk () + " ");
				sb.append (Obj2StrParser.parseObject (qia.getContent ()));
				return sb.toString ();
			} else return null;
		}
		public Object str2Obj (Str2ObjParamParser sopp) {
			// Arguments are evaluated left to right, so the five values are consumed in the order
			// they were written.
			return new QuickIntArray (((Boolean) sopp.parseObject ()).booleanValue (),
				((Boolean) sopp.parseObject ()).booleanValue (),
				((Number) sopp.parseObject ()).intValue (),
				((Number) sopp.parseObject ()).intValue (),
				(int []) sopp.parseObject ());
		}
		public String getID () {
			return "qia";
		}
	} // class QuickIntArrayCP

	private static final class EDateCP implements ClassParser {
		public String obj2Str (Object obj) {
			if (obj instanceof EDate) {
				return ((EDate) obj).toString ();
			} else return null;
		}
		public Object str2Obj (Str2ObjParamParser sopp) {
			// The date is rebuilt from the rest of the line as one piece, matching the single
			// toString value written above.
			return new EDate (sopp.getLine ());
		}
		public String getID () {
			return "d";
		}
	} // class EDateCP

	private static final class NumberedStringCP implements ClassParser {
		public String obj2Str (Object obj) {
			if (obj instanceof NumberedString) {
				NumberedString ns = (NumberedString) obj;
				StringBuffer sb = new StringBuffer (ns.nr + " " + 
					Obj2StrParser.parseObject (ns.name));
				// addnr is written only when it is zero or more; a negative value is left out.
				if (ns.addnr >= 0) sb.append (" " + ns.addnr);
				return sb.toString ();
			} else return null;
		}
		public Object str2Obj (Str2ObjParamParser sopp) {
			int nr = ( (Integer) sopp.parseObject ()).intValue ();
			String name = (String) sopp.parseObject ();
			int addnr = -1;
			// When the optional third value is absent, the StringIndexOutOfBoundsException from
			// the parser is taken to mean no addnr, and -1 is used, matching what obj2Str omits.
			try {
				addnr = ( (Integer) sopp.parseObject ()).intValue ();
			} catch (StringIndexOutOfBoundsException sioobe) {
				addnr = -1;
			}
			return new NumberedString (nr, name, addnr);
		}
		public String getID () {
			return "ns";
		}	
	} // class NumberedStringCP

	private static final class ValueHistoryStorageCP implements ClassParser {
		public String obj2Str (Object obj) {
			if (obj instanceof ValueHistoryStorage) {
				// getGJSAData supplies seven entries, written in index order as eight values in
				// all.
				Object [] o = ((ValueHistoryStorage) obj).getGJSAData ();
				// entry 3 is a pair of booleans, written as two separate values
				return Obj2StrParser.parseObject (o [0]) + " " + Obj2StrParser.parseObject (o [1]) + " " +
					Obj2StrParser.parseObject (o [2]) + " " + ((boolean []) o [3]) [0] + " " +
					((boolean []) o [3]) [1] + " " +
					Obj2StrParser.parseObject (o [4]) + " " + Obj2StrParser.parseObject (o [5]) + " " +
					Obj2StrParser.parseObject (o [6]);
			} else return null;
		}
		public Object str2Obj (Str2ObjParamParser sopp) {
			Object [] dp = new Object [7];
			dp [0] = sopp.parseObject ();
			dp [1] = sopp.parseObject ();
			dp [2] = sopp.parseObject ();
			// Entry 3 is rebuilt as a two-element boolean array from its two written values, and
			// the seven entries go to createInstanceGJSA in their original slots.
			dp [3] = new boolean [] {
				((Boolean) sopp.parseObject ()).booleanValue (),
				((Boolean) sopp.parseObject ()).booleanValue ()
			};
			dp [4] = sopp.parseObject ();
			dp [5] = sopp.parseObject ();
			dp [6] = sopp.parseObject ();
			return ValueHistoryStorage.createInstanceGJSA (dp);
		}
		public String getID () {
			return "vhsy";
		}	
	} // class ValueHistoryStorageCP

	private static final class VHSValueMarkCP implements ClassParser {
		public String obj2Str (Object obj) {
			if (obj instanceof ValueHistoryStorage.ValueMark) {
				ValueHistoryStorage.ValueMark vm =
					(ValueHistoryStorage.ValueMark) obj;
				// Integer.MIN_VALUE from getAbsolute is taken as no absolute value. In that case
				// the relative value is written with false; otherwise the absolute value is
				// written with true.
				int absval = vm.getAbsolute ();
				int relval = vm.getRelative ();
				return (absval == Integer.MIN_VALUE) ?
					relval + " " + Obj2StrParser.parseObject (Boolean.FALSE) :
					absval + " " + Obj2StrParser.parseObject (Boolean.TRUE);
			} else return null;
		}
		public Object str2Obj (Str2ObjParamParser sopp) {
			// Reads the number and the flag back in the order they were written.
			return new ValueHistoryStorage.ValueMark (((Number) sopp.parseObject ()).intValue (),
				((Boolean) sopp.parseObject ()).booleanValue ());
		}
		public String getID () {
			return "vmrk";
		}	
	} // class VHSValueMarkCP

	private static final class LocaleCP implements ClassParser {
		public String obj2Str (Object obj) {
			if (obj instanceof Locale) {
				Locale lo = (Locale) obj;
				String cnt = lo.getCountry ();
				String var = lo.getVariant ();

				// Builds lang, lang_COUNTRY or lang_COUNTRY_variant. A variant is written only
				// alongside a country, so a locale with a variant but no country writes just its
				// language.
				StringBuffer sb = new StringBuffer
					(lo.getLanguage () + (
						(cnt != null) && cnt.length () > 0 ? 
						"_" + lo.getCountry () + (
							(var != null) && var.length () > 0 ?
							"_" + var : 
							"") :
						""
					)
				);
				return sb.toString ();
			} else return null;
		}
		public Object str2Obj (Str2ObjParamParser sopp) {
			// Splits on underscores: de gives Locale(de), de_AT gives Locale(de, AT), and de_AT_x
			// adds variant x. StringTokenizer drops empty tokens, so an empty line gives an empty
			// language.
			StringTokenizer tokenizer = new StringTokenizer (sopp.getLine (), "_");
			final String lang = tokenizer.hasMoreTokens () ? tokenizer.nextToken () : "";
			final String country = tokenizer.hasMoreTokens () ?
				tokenizer.nextToken () : null;
			// A variant token is looked at only when a non-empty country was found.
			if (country != null && country.length () > 0)
				return (tokenizer.hasMoreTokens ()) ?
					new Locale (lang, country, tokenizer.nextToken ()) :
					new Locale (lang, country);
			else  
				return new Locale (lang);
		}
		public String getID () {
			return "locale";
		}
	} // class LocaleCP

	private static final class TimeZoneCP implements ClassParser {
		public String obj2Str (Object obj) {
			if (obj instanceof TimeZone) {
				// Only the zone ID is kept; reading it back takes offsets and rules from the
				// platform's zone data.
				return ((TimeZone) obj).getID ();
			} else return null;
		}
		public Object str2Obj (Str2ObjParamParser sopp) {
			// TimeZone.getTimeZone returns GMT for an ID it does not know, so an unknown ID does
			// not fail here.
			return TimeZone.getTimeZone (sopp.getLine ());
		}
		public String getID () {
			return "tz";
		}
	} // class TimeZoneCP

	/**
	 * Type codes written ahead of a logic expression's data; writer and reader share them, so
	 * changing a number makes text written earlier read back as another type.
	 */
	private static final int CONTAINSEXPR = 1;
	private static final int INEXPR = 2;
	private static final int ANDEXPR = 3;
	private static final int OREXPR = 4;
	private static final int NOTEXPR = 5;
	private static final int CONSTANTEXPR = 6;
	private static final int EQUALSEXPR = 7;
	private static final int LESSTHANEXPR = 8;
	private static final int LESSTHANOREQUALSEXPR = 9;
	private static final int GREATERTHANEXPR = 10;
	private static final int GREATERTHANOREQUALSEXPR = 11;

	private static final int LIKEEXPR = 12;

	private static class LogicExprCP implements ClassParser {
		public String obj2Str (Object obj) {
			if (obj instanceof LogicExpr) {
				int type = -1;
				// The first matching instanceof decides the code, so the order matters if one of
				// these classes extends another. A LogicExpr of none of these types keeps -1 and
				// is not handled.
				if (obj instanceof ContainsExpr) type = CONTAINSEXPR; else
				if (obj instanceof InExpr) type = INEXPR; else
				if (obj instanceof ANDExpr) type = ANDEXPR; else
				if (obj instanceof ORExpr) type = OREXPR; else
				if (obj instanceof NOTExpr) type = NOTEXPR; else
				if (obj instanceof ConstantExpr) type = CONSTANTEXPR; else
				if (obj instanceof EqualsExpr) type = EQUALSEXPR; else
				if (obj instanceof LessThanExpr) type = LESSTHANEXPR; else
				if (obj instanceof LessThanOrEqualsExpr) type = LESSTHANOREQUALSEXPR; else
				if (obj instanceof GreaterThanExpr) type = GREATERTHANEXPR; else
				if (obj instanceof GreaterThanOrEqualsExpr) type = GREATERTHANOREQUALSEXPR; else
				if (obj instanceof LikeExpr) type = LIKEEXPR; 
				if (type < 0) return null;
				// Writes the code, then getInternalVars through the general writer; str2Obj reads
				// that part back as an Object array.
				return type + " " + 
					Obj2StrParser.parseObject (
						((LogicExpr) obj).getInternalVars ());
			} else return null;
		}
		public Object str2Obj (Str2ObjParamParser sopp) {
			int type = sopp.parseNumber ().intValue ();
			// The array layout per type follows getInternalVars. Contains, not and constant use
			// one value. In uses value, collection and flag. The comparisons and like use two
			// values. And/or take all entries as operands.
			Object [] values = (Object []) sopp.parseObject ();
			switch (type) {
				case CONTAINSEXPR:
					return new ContainsExpr (values [0]);
				case INEXPR:
					return new InExpr (values [0], (Collection) values [1],
						((Boolean) values [2]).booleanValue ());
				case ANDEXPR:
					return new ANDExpr (values);
				case OREXPR:
					return new ORExpr (values);
				case NOTEXPR:
					return new NOTExpr ((LogicExpr) values [0]);
				case CONSTANTEXPR:
					return new ConstantExpr (((Boolean) values [0]));
				case EQUALSEXPR:
					return new EqualsExpr (values [0], values [1]);
				case LESSTHANEXPR:
					return new LessThanExpr (values [0], (Comparable) values [1]);
				case LESSTHANOREQUALSEXPR:
					return new LessThanOrEqualsExpr (values [0], (Comparable) values [1]);
				case GREATERTHANEXPR:
					return new GreaterThanExpr (values [0], (Comparable) values [1]);
				case GREATERTHANOREQUALSEXPR:
					return new GreaterThanOrEqualsExpr (values [0], (Comparable) values [1]);
				case LIKEEXPR:
					return new LikeExpr (values [0], (String) values [1]);
			}
			// An unknown type code gives null.
			return null;
		}
		public String getID () {
			return "lxpr";
		}
	} // class LogicExprCP

} // class ClassParsers
