package biz.wellenex.quarterback.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/** Contains methods that simplify use of resource bundles. */
public final class RB
{
private RB() {}

private static Locale fallbacklocale=null;	// backup locale; default: none

/** Sets the "fallback locale" - if this fallback locale is
  * different from the current locale,
  * getBundle{@code (anobject.getClass(),locale)}
  * additionally loads resource bundles within the
  * fallback locale.
  */
public static void setFallbackLocale(Locale l) { fallbacklocale=l; }

public static ResourceBundle getBundle(final Object anobject,final Locale locale)
{
  return getBundle(anobject.getClass(),locale);
}

public static ResourceBundle getBundle(final Object anobject)
{
  return getBundle(anobject.getClass());
}

public static ResourceBundle getBundle(final Class aclass,final Locale locale)
{
  return getBundle(aclass.getName(),locale);
}

public static ResourceBundle getBundle(final Class aclass)
{
  return getBundle(aclass.getName());
}

/** Loads a {@link HierarchicalResourceBundle} for the given class name,
  * walking up the class hierarchy of {@code aclassname} so that
  * resources defined for superclasses are found as well.
  * For each class, the bundle named {@code aclassname+"_p"} is used.
  * A null locale means the default locale.
  */
public static ResourceBundle getBundle(String aclassname,Locale locale)
{
  if(locale==null) locale=Locale.getDefault();
  final HierarchicalResourceBundle retval=new HierarchicalResourceBundle();
  while(aclassname!=null)
  {
    try
    {
      retval.addBundle(ResourceBundle.getBundle(aclassname+"_p",locale));
    }
    catch(final MissingResourceException e)
    {
    }
    // additionally add the bundle in the fallback locale
    if(fallbacklocale!=null && !fallbacklocale.equals(locale))
    {
      try { retval.addBundle(ResourceBundle.getBundle
         (aclassname+"_p",fallbacklocale)); }
      catch(final MissingResourceException e) {}
    }

    try
    {
      aclassname=Class.forName(aclassname).getSuperclass().getName();
    }
    catch(final Throwable t)
    {
      aclassname=null;
    }
  }
  return retval;
}

public static ResourceBundle getBundle(final String aclassname)
{
  return getBundle(aclassname,Locale.getDefault());
}

/** Loads a HierarchicalResourceBundle with the given name.
  * If no bundle is found for the class and all its superclasses,
  * a MissingResourceException is thrown.
  */
public static ResourceBundle getBundleWithException
                (final String aclassname,final Locale locale)
{
  ResourceBundle retval=getBundle(aclassname,locale);
  if(((HierarchicalResourceBundle)retval).isEmpty())
  {
    throw new MissingResourceException("No resource bundle found",aclassname,"<bundle>");
  }
  return retval;
}

public static ResourceBundle getBundleWithException(final String aclassname)
{
  ResourceBundle retval=getBundle(aclassname);
  if(((HierarchicalResourceBundle)retval).isEmpty())
  {
    throw new MissingResourceException("No resource bundle found",aclassname,"<bundle>");
  }
  return retval;
}

/** This returns the entry for propname from the resource bundle,
  * or propname itself if there is no such entry.
  */
public static String getString(final ResourceBundle rb,final String propname)
{
  try { return rb.getString(propname); }
  catch(final MissingResourceException mre)
  {
    return propname;
  }
}

/**
  * Looks up the entry for base extended by the given modifiers,
  * trying the most specific combinations first and base itself last.
  * Null modifiers are skipped. If nothing is found, base is returned.
  */
public static String getStringWithModifiers(final ResourceBundle rb,final String base,final String mod1,
                                           final String mod2,final String mod3)
{
  final List rbs=new LinkedList();
  final Iterator it;
  if(mod1!=null && mod2!=null && mod3!=null)
  {
    rbs.add(base+"."+mod1+"."+mod2+"."+mod3);
  }
  if(mod1!=null && mod2!=null)
  {
    rbs.add(base+"."+mod1+"."+mod2);
  }
  if(mod1!=null && mod3!=null)
  {
    rbs.add(base+"."+mod1+"."+mod3);
  }
  if(mod1!=null)
  {
    rbs.add(base+"."+mod1);
  }
  if(mod2!=null && mod3!=null)
  {
    rbs.add(base+"."+mod2+"."+mod3);
  }
  if(mod2!=null)
  {
    rbs.add(base+"."+mod2);
  }
  if(mod3!=null)
  {
    rbs.add(base+"."+mod3);
  }
  rbs.add(base);
  it=rbs.iterator();
  while(it.hasNext())
  {
    try
    {
      return rb.getString((String)it.next());
    }
    catch(final MissingResourceException e)
    {
    }
  }
  return base;
}

public static Locale getLocale(final String description)
{
  if(description==null || description.length()==0)
               return Locale.getDefault();
  final StringTokenizer str=new StringTokenizer(description,"_");
  final String lang=str.nextToken();
  final String country=(str.hasMoreTokens())
                         ?str.nextToken():"";
  final Locale retval=(str.hasMoreTokens())
                         ?(new Locale(lang,country,
                                      str.nextToken())):
                          new Locale(lang,country);
  return retval;
}

/** Prints a resourcebundle for debugging purposes. */
public static void printRB(final ResourceBundle rb)
{
  final Enumeration enu=rb.getKeys();
  while(enu.hasMoreElements())
  {
    final String key=(String)enu.nextElement();
    final String value=rb.getString(key);
    System.out.print(" - "+key+": <"+value+">");
  }
  System.out.println();
}

}
