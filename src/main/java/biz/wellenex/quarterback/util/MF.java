package biz.wellenex.quarterback.util;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/** Message format utility collection.
  *
  * The MF class provides static <SPAN CLASS='javaCode'>format</SPAN> methods
  * for up to six parameters, for lists and for maps, based on
  * {@link java.text.MessageFormat}.
  * A pattern without any placeholder yields "MF: " followed by the
  * pattern and all given values.
  * */

public final class MF
{

   /** Private Constructor to avoid instantiation.
     */

   private MF() {}

    // --- Basic core pattern ---

   /**
     * Format the given message by replacing the placeholders in the given
     * pattern.
     *
     * @param pattern the message pattern
     * @param values the placeholder values
     */

    private static String format(final String pattern, final Object[] values) {
	if (pattern.indexOf('{')<0) {
	    StringBuffer retval = new StringBuffer();
	    retval.append("MF: "+pattern);
	    for (int i=0;i<values.length;i++) {
		retval.append("|{"+i+"}:"+(values[i]));
		}
	    return retval.toString();
	    }
	return MessageFormat.format(pattern,values);
    }

    /**
      * Format the given object list, first object the message pattern.
      * The first object is removed from the list.
      * @return '' if list is empty. The result of the MF {@link #format(String,Object[])}
      */

    public static String format(final List l)
	{
	if (l.size()>0) {
	    String p = l.get(0).toString();
	    l.remove(0);
	    return format(p,l);
	    }
	return "";
	}

    /**
      * Format the given object list with a given pattern.
      * @param pattern the message pattern
      * @param l placeholder values
      * @param noindex0 if <CODE>true</CODE>, 
      *   skip first parameter
      */

    public static String format(final String pattern, final List l,boolean noindex0)
	{
	Object[] values = new Object[l.size()-(noindex0?1:0)];
	Iterator it = l.iterator();
	int targetidx = 0;
	if (noindex0 && it.hasNext()) {
	    it.next(); // skip one
	    }
	while (it.hasNext()) {
	    values[targetidx++]=it.next();
	    }
	return format(pattern,values);
	}

    /**
      * Format the given object list with a given pattern.
      * @param pattern the message pattern
      * @param l placeholder values
      */

    public static String format(final String pattern, final List l) {
	return format(pattern,l,false);
	}

    /**
      * Replaces each {key} in the pattern with the map's value for key;
      * keys missing in the map are replaced with nothing.
      */

    public static String format(final String pattern, final Map m) {
	StringBuffer retval = new StringBuffer();
	int firstchar = 0;
	int nextreplace = pattern.indexOf('{',firstchar);
	while (nextreplace > -1) {
	   if (nextreplace>firstchar)
		retval.append(pattern.substring(firstchar,nextreplace));
	   int endreplace = pattern.indexOf('}',nextreplace);
	   if (endreplace<0) {
		firstchar = pattern.length();
	   } else {
		String key = pattern.substring(nextreplace+1,endreplace);
		retval.append(m.containsKey(key)?m.get(key):"");
		firstchar = endreplace+1;
		}
		nextreplace = firstchar>=pattern.length()?-1:pattern.indexOf('{',firstchar);
	   }
	if (firstchar<pattern.length())
	   retval.append(pattern.substring(firstchar));
	return retval.toString();
	}

   //----------------------------------------------------------------------

    // --- One parameter ---

    /**
      * Format the given pattern by replacing the placeholders which
      * resolve to the given parameters if a Object[] otherwise resolve to this parameter.
      */

    public static String format(final String pattern, final Object first) {
	if (first instanceof Object[]) {
	    return format(pattern,(Object[])first);
	}
	return format(pattern,new Object[] { first });
    }

     // --- Two parameters ---

    /**
     * Format the given pattern by replacing the placeholders that resolve
     * to the given parameters.
     */

    public static String format(final String pattern, final Object first, final Object second) {
	return format(pattern,new Object[] { first, second });
    }

    /**
      * Format the given pattern by replacing the placeholders that resolve
      * to the given parameters.
      */

    public static String format(
	final String pattern, final Object first, final Object second, final Object third) {
	return format(pattern,new Object[] { first, second, third });
    }

     // --- Four parameters ---

    /**
     * Format the given pattern by replacing the placeholders that resolve
     * to the given parameters.
     */

    public static String format(
	 final String pattern, final Object first, final Object second,
	 final Object third, final Object fourth) {
	return format(pattern,new Object[] { first, second, third, fourth });
    }

    // --- Five parameters ---

    /**
     * Format the given pattern by replacing the placeholders that resolve
     * to the given parameters.
     */

    public static String format(
	  final String pattern, final Object first, final Object second,
	  final Object third, final Object fourth, final Object fifth) {
	return format(pattern,new Object[] { first, second, third, fourth, fifth });
    }

     // -- Six parameters ---

    /**
     * Format the given pattern by replacing the placeholders that resolve
     * to the given parameters.
     */

    public static String format(
	final String pattern,
	final Object first,
	final Object second,
	final Object third,
	final Object fourth,
	final Object fifth,
	final Object sixth)
    {
      return format(pattern,new Object[] { first, second, third, fourth, fifth, sixth });
    }
   //----------------------------------------------------------------------

   /*
    * Uses the resource bundle to translate a result string of the form
    * key|arg1|arg2|...
    * A "key.tmpl" entry is preferred as the message pattern.
    */

   public static String format(final ResourceBundle rb, final String result) {
   if (result.indexOf('|')<0) return RB.getString(rb,result);
   StringTokenizer tokenizer = new StringTokenizer(result,"|");
   String template = tokenizer.nextToken();
   Object[] values = new Object[tokenizer.countTokens()];
   for (int i=0;i<values.length;i++) {
	values[i]=tokenizer.nextToken();
	}
   try {
	return format(rb.getString(template+".tmpl"),values);
	}
   catch (MissingResourceException e) {
	return format(RB.getString(rb,template),values);
	}
   }
}
