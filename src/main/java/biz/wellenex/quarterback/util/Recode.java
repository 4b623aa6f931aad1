package biz.wellenex.quarterback.util;

/** Contains utility methods for recoding the German umlauts and sharp s
  * between the DOS codepages cp437/cp850 and Unicode.
  */
public final class Recode
{
// Both codepages share the positions of the recoded characters,
// so all constants denote the same coding.

  public static final int CP437=1;
  public static final int CP850=1;
  public static final int DOS=1;

  /** Prints each character of s with its hexadecimal code, for debugging. */
  public static final void printString(String s)
  {
    if(s==null) return;
    for(int i=0;i<s.length();i++)
    {
      final char ch=s.charAt(i);
      final int chi=(int)ch;
      if(chi<0) continue;
      System.out.print(ch+" ("+Integer.toHexString(chi)+") ");
    }
    System.out.println();
  }

  /** Recodes a String from the given codepage into Unicode.
    * Unknown codings leave the String unchanged.
    * The result is also printed via {@link #printString}.
    */
  public static final String From(int coding,String s)
  {
    if(s==null) return null;
    switch (coding)
    {
      case DOS:    // CP437/CP850
        s=s.replace('\u008e','\u00c4') // LATIN CAPITAL LETTER A WITH DIAERESIS
           .replace('\u0099','\u00d6') // LATIN CAPITAL LETTER O WITH DIAERESIS
           .replace('\u009a','\u00dc') // LATIN CAPITAL LETTER U WITH DIAERESIS

           .replace('\u0084','\u00e4') // LATIN SMALL LETTER A WITH DIAERESIS
           .replace('\u0094','\u00f6') // LATIN SMALL LETTER O WITH DIAERESIS
           .replace('\u0081','\u00fc') // LATIN SMALL LETTER U WITH DIAERESIS

           .replace('\u00e1','\u00df') // LATIN SMALL LETTER SHARP S

           .replace('\u001e',' ');
        break;
        default:
          break;
    } 
    printString(s);
    return s;
  }

/** Recodes a String from Unicode into the given codepage.
  * Unknown codings leave the String unchanged.
  */
  public static final String To(int coding,String s)
  {
    if(s==null) return null;
    switch(coding)
    {
      case DOS:
        return s.
                 replace('\u00c4','\u008e'). // LATIN CAPITAL LETTER A WITH DIAERESIS
                 replace('\u00d6','\u0099'). // LATIN CAPITAL LETTER O WITH DIAERESIS
                 replace('\u00dc','\u009a'). // LATIN CAPITAL LETTER U WITH DIAERESIS

                 replace('\u00e4','\u0084'). // LATIN SMALL LETTER A WITH DIAERESIS
                 replace('\u00f6','\u0094'). // LATIN SMALL LETTER O WITH DIAERESIS
                 replace('\u00fc','\u0081'). // LATIN SMALL LETTER U WITH DIAERESIS

                 replace('\u00df','\u00e1'); // LATIN SMALL LETTER SHARP S
      default:
        return s;
    }
  }

  public static final char FromDos(char s)
  {
    switch(s)
    {
      case '\u008e':
           return '\u00c4';
      case '\u0099':
           return '\u00d6';
      case '\u009a':
           return '\u00dc';
      case '\u0084':
           return '\u00e4';
      case '\u0094':
           return '\u00f6';
      case '\u0081':
           return '\u00fc';
      case '\u00e1':
           return '\u00df';
      case '\u001e':		// replaced by space
           return ' ';
      default:
          return s;
    }
  }

  public static final char ToDos(char s)
  {
    switch(s)
    {
      case '\u00c4':
           return '\u008e';
      case '\u00d6':
           return '\u0099';
      case '\u00dc':
           return '\u009a';
      case '\u00e4':
           return '\u0084';
      case '\u00f6':
           return '\u0094';
      case '\u00fc':
           return '\u0081';
      case '\u00df':
           return '\u00e1';
      default:
          return s;
    }
  }

}
