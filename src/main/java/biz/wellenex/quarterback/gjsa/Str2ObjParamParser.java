/*
 * Turns a text form of values into Java objects, using a cursor over one trimmed line. parseObject
 * looks at the character under the cursor and reads a number, a quoted string, a constant, or a
 * prefixed container such as l(...), m(...) or a[int](...). For a container, parseEnclosed cuts
 * out the text between balanced parentheses. A fresh parser over that text, carrying any bracketed
 * modifier, then reads elements until its cursor passes the end, so nesting is handled by
 * recursion. Elements are separated by whitespace, map contents alternate key and value, and
 * prefixes registered in Str2ObjParser are tried before the built-in ones.
 */
package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.MapResourceBundle;
import biz.wellenex.quarterback.util.Null;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

/** parses one object from a string */
public final class Str2ObjParamParser {

   /* from init */
   private String line;
   /**
    * Collection kind taken from a bracketed modifier, such as al or ll for lists and hm, tm or p
    * for maps; null when only text is given, which falls back to the default kinds.
    */
   private String modifier;

   /* the current state */
   private int pos;

   public Str2ObjParamParser (final String mod, final String text) {
      modifier = mod;
      // Trimming lets loops that run while pos < line.length() stop at the last non-blank
      // character; a null text throws NullPointerException here.
      line = text.trim ();
      pos = 0;
   }

   public Str2ObjParamParser (final String text) {
      this (null, text);
   }

   public Str2ObjParamParser () {
      this ("");
   }

   public String getLine () {
      return line;
   }

   /**
    * Moves pos over trailing whitespace as a side effect before reporting whether only blanks
    * remained.
    */
   public boolean parsedCompletely () {
      while ( pos < line.length () && Character.isWhitespace (line.charAt (pos)))
         pos++;
      if ( pos >= line.length ())
         return true;
      else
         return false;
   }

   /**
    * Expects pos on the prefix letter and leaves it one before the '(' that parseEnclosed looks
    * for. For l[ll](1 2) it returns ll with pos on ']'; without brackets it returns defaultvalue
    * with pos back on the letter.
    */
   public String parseModifier (final String defaultvalue) {
      pos++; // skip the a/o/h/l
      if ( line.charAt (pos) == '[' ) {
         pos++;
         final int start = pos;
         while ( line.charAt (pos) != ']' ) {
            pos++;
         }
         return line.substring (start, pos);
      } else {
         pos--;
         return defaultvalue;
      }
   }

   /**
    * Returns the text between the '(' after pos and its matching ')', leaving pos just past that
    * ')'. Nested parentheses are counted and quoted sections skipped whole, so (1 "a)" (2)) gives
    * 1 "a)" (2). If the line ends first, the result is null.
    */
   public String parseEnclosed () {
      pos++;
      if ( line.charAt (pos) != '(' ) {
         throw new IllegalStateException ("'(' expected, is '" + line.charAt (pos)
               + "'");
      }
      pos++;
      final int start = pos;
      int paradepth = 1;
      while ( pos < line.length () && paradepth > 0 ) {
         if ( line.charAt (pos) == '(' ) {
            paradepth++;
         } else if ( line.charAt (pos) == ')' ) {
            paradepth--;
            if ( paradepth == 0 ) {
               pos++;
               return line.substring (start, pos - 1);
            }
         } // within strings, we need to skip everything
         else if ( line.charAt (pos) == '"' ) {
            pos++;
            while ( pos < line.length () && line.charAt (pos) != '"' ) {
               pos++;
            }
         }
         pos++;
      }
      return null;
   }

   /**
    * Reads an optional sign and digits; a following '.' gives a Double, an L or l suffix a Long,
    * otherwise an Integer. For -3.25 the integer part is 3, the fraction adds 0.2 then 0.05, and
    * the sign gives -3.25.
    */
   public Number parseNumber () {
      final int lastCharIdx; // start of the L qualifier
      {
         // Scans ahead without moving pos to the first character after the run of digits, signs
         // and dots, stopping at the line's last character; for 12L it stops at index 2 on the L.
         int i = pos;
         while ( i < line.length () - 1 && "0123456789.+-".indexOf (line.charAt (i)) >= 0 )
            i++;
         lastCharIdx = i;
      }
      boolean negnum = false;

      int value;
      if ( line.charAt (pos) == '-' ) {
         negnum = true;
         pos++;
      }
      if ( line.charAt (pos) == '+' )
         pos++;

      if ( "Ll".indexOf (line.charAt (lastCharIdx)) > -1 ) {
         long lval = 0;

         while ( pos < line.length () && Character.isDigit (line.charAt (pos))) {
            lval = lval * 10 + Character.digit (line.charAt (pos), 10);
            pos++;
         }
         // Consumes the L suffix so the next element starts after it.
         pos++; // skip the last character
         if ( negnum )
            lval = -lval;
         return new Long (lval);
      }

      value = 0;
      while ( pos < line.length () && Character.isDigit (line.charAt (pos))) {
         value = value * 10 + Character.digit (line.charAt (pos), 10);
         pos++;
      }

      if ( pos < line.length () && line.charAt (pos) == '.' ) {
         // a float or double, fractionpart
         double dec = value;

         double scale = 0.1;
         pos++;
         while ( pos < line.length () && Character.isDigit (line.charAt (pos))) {
            dec += scale * Character.digit (line.charAt (pos), 10);
            scale *= 0.1;
            pos++;
         }
         if ( negnum )
            dec = -dec;
         // here we might want to make different classes according to number size
         return new Double (dec);
      }

      if ( negnum )
         value = -value;

      // here we might want to make different classes according to number size
      return new Integer (value);
   }

   public String parseString () {
      pos++; // skip first "
      final StringBuffer sb = new StringBuffer ();
      while ( line.charAt (pos) != '"'
            || (pos < line.length () - 1 && line.charAt (pos + 1) == '"') ) {
         if ( line.charAt (pos) == '"' ) {
            pos++;
         }
         if ( line.charAt (pos) == '\\' ) {
            pos++;
            if ( line.charAt (pos) == 'n' ) {
               sb.append ('\n');
               pos++;
               continue;
            } else if ( line.charAt (pos) == 'u' ) {
               pos++;
               sb.append ((char) Integer.parseInt (line.substring (pos, pos + 4), 16));
               pos += 4;
               continue;
            }
         }
         sb.append (line.charAt (pos++));
      }
      pos++; // skip trailing "
      // This step consumes one more character whatever it is, so a following element must be
      // separated from the closing quote by at least one character.
      pos++; // skip comma or bracket.
      return sb.toString ();
   }

   /**
    * True when linerest starts with identifier and, after optional whitespace, continues with '('
    * or '['; so l matches l(1) and l[ll](1) but not ll(1) or a bare l.
    */
   public boolean findIdentifier (final String linerest, final String identifier) {
      if ( linerest.startsWith (identifier) && linerest.length () > identifier.length () ) {
         int end = identifier.length ();
         while ( end < linerest.length () && Character.isWhitespace (linerest.charAt (end))) {
            end++;
         }
         if ( end < linerest.length ()
               && (linerest.charAt (end) == '(' || linerest.charAt (end) == '[') )
            return true;
         else
            return false;
      }
      return false;
   }

   public boolean findConstant (final String linerest, final String identifier) {
      return linerest.startsWith (identifier);
   }

   /**
    * Reads one value after skipping whitespace; unrecognised text raises IllegalStateException,
    * and being called at the end of the line throws StringIndexOutOfBoundsException, which is what
    * happens to a map with an odd element count.
    */
   public Object parseObject () {
      // skip spaces...
      while ( Character.isWhitespace (line.charAt (pos)))
         pos++;
      // A leading sign or dot selects parseNumber, so .5 becomes Double 0.5 with integer part 0.
      if ( Character.isDigit (line.charAt (pos)) || line.charAt (pos) == '-'
            || line.charAt (pos) == '+' || line.charAt (pos) == '.' ) {
         return parseNumber ();
      } else if ( line.charAt (pos) == '"' ) {
         return parseString ();
      } else { // maybe is a list, map etc or a generic function
         // Prefixes are matched against a lowercased copy, so input case does not matter, while
         // pos still indexes the original line.
         final String lowerrest = line.substring (pos).toLowerCase ();
         // Registered parsers are tried first and in list order, so they take precedence over the
         // built-in prefixes below.
         for ( int idx = 0; idx < Str2ObjParser.classparserID.size (); idx++ ) {
            final String thisID = (String) Str2ObjParser.classparserID.get (idx);
            if ( findIdentifier (lowerrest, thisID) ) {
               // Leaves pos on the identifier's last character, one before the '(' that
               // parseEnclosed expects.
               pos += thisID.length () - 1;
               while ( Character.isWhitespace (line.charAt (pos)))
                  pos++;
               return ((ClassParser) Str2ObjParser.classparsers.get (idx))
                     .str2Obj (new Str2ObjParamParser (parseEnclosed ()));
            }
         }

         if ( findIdentifier (lowerrest, "ex") ) {
            pos++;
            return new Str2ObjParamParser (parseEnclosed ()).parseThrowable ();
         } else if ( findIdentifier (lowerrest, "v") ) {
            return new Str2ObjParamParser (parseModifier ("v"), parseEnclosed ())
                  .parseList ();
         } else if ( findIdentifier (lowerrest, "l") ) {
            return new Str2ObjParamParser (parseModifier ("al"), parseEnclosed ())
                  .parseList ();
         } else if ( findIdentifier (lowerrest, "s") ) {
            return new Str2ObjParamParser (parseModifier ("hs"), parseEnclosed ())
                  .parseSet ();
         } else if ( findIdentifier (lowerrest, "p") ) {
            return new Str2ObjParamParser (parseModifier ("p"), parseEnclosed ())
                  .parseMap (false);
         } else if ( findIdentifier (lowerrest, "h") ) {
            return new Str2ObjParamParser (parseModifier ("h"), parseEnclosed ())
                  .parseMap (true);
         } else if ( findIdentifier (lowerrest, "m") ) {
            return new Str2ObjParamParser (parseModifier ("hm"), parseEnclosed ())
                  .parseMap (false);
         } // resourcebundle
         else if ( findIdentifier (lowerrest, "rb") ) {
            pos++;
            return new Str2ObjParamParser (parseEnclosed ()).parseResourceBundle ();
         } // simple arrays
         else if ( findIdentifier (lowerrest, "a[int]") ) {
            pos += 5;
            final List list = new Str2ObjParamParser (parseEnclosed ()).parseList ();
            // The array is one element shorter than the list: a[int](0 7 8) yields {7, 8}.
            // Non-Integer elements throw ClassCastException, and an empty a[int]() throws
            // NegativeArraySizeException.
            final int[] ints = new int[list.size () - 1];
            int intIdx = 0;
            final Iterator iter = list.iterator ();
            iter.next (); // the first element is not part of the array
            for ( ; iter.hasNext (); intIdx++ ) {
               ints[intIdx] = ((Integer) iter.next ()).intValue ();
            }
            return ints;
         } else if ( findIdentifier (lowerrest, "a[obj]") ) {
            pos += 5;
            final List list = new Str2ObjParamParser (parseEnclosed ()).parseList ();
            final Object[] objs = new Object[list.size ()];
            for ( int idx = 0; idx < list.size (); idx++ ) {
               objs[idx] = list.get (idx);
            }
            return objs;
         } else {
            // maybe is a constant or keyword
            if ( findConstant (lowerrest, "nullobject") ) {
               pos += 10;
               // A constant counts only when followed by whitespace or the end, so nullx is not
               // read as null.
               if ( pos >= line.length () || Character.isWhitespace (line.charAt (pos)) )
                  return new Null ();
            }
            if ( findConstant (lowerrest, "null") ) {
               pos += 4;
               if ( pos >= line.length () || Character.isWhitespace (line.charAt (pos)) )
                  return null;
            }
            if ( findConstant (lowerrest, "true") ) {
               pos += 4;
               if ( pos >= line.length () || Character.isWhitespace (line.charAt (pos)) )
                  return new Boolean (true);
            }
            if ( findConstant (lowerrest, "false") ) {
               pos += 5;
               if ( pos >= line.length () || Character.isWhitespace (line.charAt (pos)) )
                  return new Boolean (false);
            }
         }
      }
      throw new IllegalStateException (
            "parameter could not have been recognized near to: " + line.substring (pos));
   }

   private static final Class[] onestringclassarray = { new String ().getClass () };

   /**
    * Expects a class-name string and a message string and builds the Throwable through its String
    * constructor. Any failure, including a non-Throwable class, is returned as a ParserException
    * value, not thrown.
    */
   public Throwable parseThrowable () {
      try {
         final String classname = (String) parseObject ();
         final String msg = (String) parseObject ();
         final Class throwableclass = Class.forName (classname, false,
               Str2ObjParamParser.class.getClassLoader ());
         if ( !Throwable.class.isAssignableFrom (throwableclass) )
            throw new IllegalArgumentException ("class " + classname
                  + " is not a Throwable");
         return (Throwable) throwableclass.getConstructor (onestringclassarray)
               .newInstance (new String[] { msg });
      } catch (final Throwable t) {
         return new ParserException (t.toString () + " while parsing exception <" + line
               + ">");
      }
   }

   /**
    * Reads a key of the form NAME = value up to whitespace or '=' and requires the '='. The key is
    * returned upper-cased, so name=1 and NAME=1 both give key NAME.
    */
   public Object parseOldstyleHashkey () {
      final StringBuffer retval = new StringBuffer ();
      while ( Character.isWhitespace (line.charAt (pos)) )
         pos++;
      while ( !Character.isWhitespace (line.charAt (pos)) && line.charAt (pos) != '=' )
         retval.append (line.charAt (pos++));
      while ( Character.isWhitespace (line.charAt (pos)) )
         pos++;
      if ( line.charAt (pos) != '=' )
         throw new IllegalStateException ("hashkey not separated properly at pos " + pos
               + ", line: " + line);
      else
         pos++;
      final String rs = retval.toString ();
      final String retvaluppercase = rs.toUpperCase ();
      if ( rs.equals (retvaluppercase) )
         ; // OK
      else
         System.out.println ("#$#$#$ lowercase oldstyle hashkey: <" + rs + "> $#$#$#");
      return retval.toString ().toUpperCase (); // need to uppercase the identifiers of
      // the old gjsa protocol.
   }

   /**
    * Resets the cursor so one parser can be reused; blank text gives null rather than an
    * exception.
    */
   public Object getObject (final String text) {
      pos = 0;
      line = text.trim ();
      if ( line.length () == 0 ) {
         return null;
      }

      return parseObject ();
   }

   public Map parseMap (final boolean stringkey) {
      return parseMap (stringkey, "hm".equals (modifier) ? new HashMap ()
            : "tm".equals (modifier) ? new TreeMap ()
                  : "p".equals (modifier) ? new Properties () : new HashMap ());
   }

   /**
    * Reads key then value until the cursor passes the end; a repeated key keeps its last value, as
    * Map.put does.
    */
   public Map parseMap (final boolean stringkey, final Map map) {
      while ( pos < line.length () ) {
         map.put (stringkey ? parseOldstyleHashkey () : parseObject (), parseObject ());
      }
      return map;
   }

   /**
    * The first element must be a Locale or the cast throws ClassCastException; the rest forms the
    * map.
    */
   public ResourceBundle parseResourceBundle () {
      return new MapResourceBundle ((Locale) parseObject (), parseMap (false));
   }

   public Map getMap (final boolean stringkey, final String text) {
      return getMap (stringkey, text, new HashMap ());
   }

   public Map getMap (final boolean stringkey, final String text, final Map map) {
      pos = 0;
      line = text.trim ();

      return parseMap (stringkey, map);
   }

   /**
    * al and ll select ArrayList and LinkedList; any other modifier, including null, gives an
    * ArrayList.
    */
   public List parseList () {
      List baselist = null;
      if ( "al".equals (modifier) ) {
         baselist = new ArrayList ();
      } else if ( "ll".equals (modifier) ) {
         baselist = new LinkedList ();
      } else { // default
         baselist = new ArrayList ();
      }
      return parseList (baselist);
   }

   public List parseList (final List list) {
      while ( pos < line.length () ) {
         list.add (parseObject ());
      }
      return list;
   }

   public Set parseSet () {
      Set baseset = null;
      if ( "hs".equals (modifier) ) {
         baseset = new HashSet ();
      } else { // default
         baseset = new HashSet ();
      }
      return parseSet (baseset);
   }

   public Set parseSet (final Set set) {
      while ( pos < line.length () ) {
         set.add (parseObject ());
      }
      return set;
   }

   public List getList (final String text) {
      return getList (text, new ArrayList ());
   }

   /**
    * Reads the whole text as bare elements without prefix or parentheses, as Str2ObjParser does
    * for command arguments.
    */
   public List getList (final String text, final List list) {
      pos = 0;
      line = text.trim ();

      return parseList (list);
   }
}
