/*
 * Holds either a calendar date with a time of day or a span of days, hours, minutes and seconds in
 * one mutable class, and does its calendar arithmetic on those fields itself. Month lengths come
 * from a per-instance table adjusted for leap years, and a day count from the start of 1600 drives
 * distances, weekdays and totals in seconds. Constructors and setters run afterInit, which
 * validates a date or normalizes a range. Arithmetic methods change fields and then call
 * normalize, which carries seconds up to days and, for dates, rolls days across months and years.
 * The calc fields, refreshed by setCalcDate, are what comparison and equality read, while Calendar
 * and TimeZone appear only when converting to or from epoch milliseconds and resource bundles
 * supply localized names and format masks.
 */
package biz.wellenex.quarterback.util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

/** Mutable representation of either a date (year, month, day, hour, minute, second) or a
 * time range (days, hours, minutes, seconds). A time range is marked by month being
 * Integer.MIN_VALUE. Dates may use hour 24 (with minute and second 0), which is treated
 * as 00:00:00 of the following day in calculations and comparisons.
 * <p>
 * The String representation (toString()) is without any separators for dates
 * (yyyymmddhhmmss) and has the form d:hhmmss for time ranges.</p> */
public class EDate implements Serializable, Comparable
{
/**
 * Range constants built with the four-argument constructor (days, hours, minutes, seconds). They
 * are ordinary mutable objects: add, sub or mul called on one of them changes it for every holder,
 * and halfhour is the very same object as thirtyminutes.
 */
public static final EDate immideately, oneminute, twominutes, fiveminutes,
  fiveteenminutes,thirtyminutes,halfhour,fourtyfiveminutes,
  onehour,twohours,threehours,fivehours,sixhours,
  oneday,twodays,threedays,
  oneweek,twoweeks,sixweeks;

public static final TimeZone UTC_ZONE=TimeZone.getTimeZone("Etc/UTC");
/**
 * Read once when the class loads, so later changes of the JVM default zone are not seen here,
 * while Calendar.getInstance() in initFromDate and the millisecond constructor reads the current
 * default each time.
 */
public static final TimeZone LOCAL_ZONE=TimeZone.getDefault();

static
  {
  immideately=new EDate(0,0,0,0);
  oneminute=new EDate(0,0,1,0);
  twominutes=new EDate(0,0,2,0);
  fiveminutes=new EDate(0,0,5,0);
  fiveteenminutes=new EDate(0,0,15,0);
  thirtyminutes=new EDate(0,0,30,0);
  halfhour=thirtyminutes;
  fourtyfiveminutes=new EDate(0,0,45,0);
  onehour=new EDate(0,1,0,0);
  twohours=new EDate(0,2,0,0);
  threehours=new EDate(0,3,0,0);
  fivehours=new EDate(0,5,0,0);
  sixhours=new EDate(0,6,0,0);
  oneday=new EDate(1,0,0,0);
  twodays=new EDate(2,0,0,0);
  threedays=new EDate(3,0,0,0);
  oneweek=new EDate(7,0,0,0);
  twoweeks=new EDate(14,0,0,0);
  sixweeks=new EDate(42,0,0,0);
  }

/**
 * epochstart is the base that fromEpoch adds seconds to; FIRSTOFJANUARYIN1600 is the anchor whose
 * week-count parity decides the two-week periods in normalizeCanonical.
 */
private static final EDate epochstart=new EDate(1970,1,1,0,0,0);
private static final EDate FIRSTOFJANUARYIN1600=new EDate(1600,1,1,0,0,0);

/**
 * For dates the plain fields keep exactly what was set, including hour 24; comparison, equality,
 * day counting and asSeconds read the calc fields instead, so 24:00 of one day and 00:00 of the
 * next compare equal.
 */
protected int year,month,day,hour,minute,second;
// if month is Integer.MIN_VALUE, this is a range and year and month are not used.
protected int calcyear,calcmonth,calcday,calchour;
/* the values used for calculation; they differ from the given ones if hour is 24. */
protected int[] maxday={31,28,31,30,31,30,31,31,30,31,30,31};
/* month lengths, February adjusted to calcyear. */

private int savedYear,savedMonth,savedDay,savedHour,savedMinute,savedSecond,
      savedCalcYear,savedCalcMonth,savedCalcDay;
private int[] savedMaxday;

/**
 * Validation in afterInit throws NumberFormatException for an hour outside 0..24, a minute or
 * second outside 0..59 (or non-zero with hour 24), a negative year, a month outside 1..12 or a day
 * past the month's length.
 */
public EDate(int year,int month,int day,int hour,int minute,int second)
  {
  this.year=year;this.month=month;this.day=day;this.hour=hour;this.minute=minute;this.second=second;
  afterInit();
  }

  /**
   * Bundles cached per Locale and filled lazily: the first request for a locale stores whatever
   * RB.getBundle returns, and later requests reuse it.
   */
  private static transient Map srbs = new HashMap();
  private static ResourceBundle getRB(Locale lo)
    {
    ResourceBundle retval=(ResourceBundle)srbs.get(lo);
    if (retval==null)
    {
     retval=RB.getBundle(EDate.class, lo);
     srbs.put(lo, retval);
    }

    return retval;
    }

  private static ResourceBundle getRB()
    {
    return getRB(Locale.getDefault());
    }

/**
 * afterInit normalizes instead of validating here, so EDate(0,0,90,0) becomes 0 days 01:30:00 and
 * EDate(0,25,0,0) becomes 1 day 01:00:00.
 */
public EDate(int day,int hour,int minute,int second) // range
/* a date range. values are normalized, so days can be greater than a month length. */
  {
  this.year=0;
  month=Integer.MIN_VALUE;
  this.day=day;this.hour=hour;this.minute=minute;this.second=second;
  afterInit();
  }

public EDate(int thesecs) // range
{
  initFromSeconds(thesecs);
}

/**
 * Puts all the seconds into the second field and lets normalize carry them upward: 90061 gives
 * 90061/60=1501 rem 1, 1501/60=25 rem 1, 25/24=1 rem 1, so 1 day 01:01:01.
 */
public void initFromSeconds(int thesecs) {
  this.year=0;
  month=Integer.MIN_VALUE;
  day=0;hour=0;minute=0;second=thesecs;
  afterInit();
}

/**
 * With local true, the default zone's raw and daylight offsets at that instant are subtracted
 * before the fields are read in the default zone, so the fields come out as UTC wall-clock time
 * whenever the offset is the same at the shifted instant. With false they are the default zone's
 * wall-clock time.
 */
public EDate(long themillisecs, boolean local)
  {
  Date d=new Date(themillisecs);
  if (local)
    {
    // get rid of the timezone offset if wanted
    Calendar cal=Calendar.getInstance();
    cal.setTime(d);
    long offs=cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
    cal.add(Calendar.MILLISECOND,(int)(-offs));
    d=cal.getTime();
    }

  initFromDate(d);
  }

  public EDate(long themillisecs, TimeZone tz) {
    fromEpoch(themillisecs, tz);
  }

  public EDate(long themillisecs) // like System.currentTimeMillis()
  {
    this(themillisecs, false);
  }

  public EDate() // now
  {
    this(System.currentTimeMillis());
  }

  /**
   * Current time: true gives UTC fields and false gives the default zone's, as in the millisecond
   * constructor.
   */
  public EDate(boolean utc)
  {
    this(System.currentTimeMillis(), utc);
  }

  public EDate(Date d)
  {
    initFromDate(d);
  }

  /**
   * Calendar counts months from 0, hence the +1. normalize, not afterInit, fills the calc fields,
   * so no range checks run here.
   */
  public void initFromDate(Date d) {
    Calendar cal=Calendar.getInstance();
    cal.setTime(d);
    year=cal.get(Calendar.YEAR);
    month=1+cal.get(Calendar.MONTH);
    day=cal.get(Calendar.DAY_OF_MONTH);
    hour=cal.get(Calendar.HOUR_OF_DAY);
    minute=cal.get(Calendar.MINUTE);
    second=cal.get(Calendar.SECOND);
    normalize();
  }

public EDate(String ds)
/* either a date range of the format d:hhmmss (digits only besides the colon)
 * or a date with exactly 14 digits yyyymmddhhmmss; other characters in a date
 * are dropped, as is a trailing fraction of a second after a dot. */
  {
  boolean istimerange=false;
  // A range string has a colon exactly seven characters from the end and contains only digits and
  // colons: "3:120000" (length 8, colon at index 1) is 3 days 12:00:00. Any other string is read
  // as a date.
  if (ds.length()>7&&ds.charAt(ds.length()-7)==':')
    {
    istimerange=true;
    for (int i=0;i<ds.length();i++)
      {
      char c=ds.charAt(i);
      if ((c<'0'||c>'9')&&c!=':')
        {
        istimerange=false;
        break;
        }
      }
    }

  if (istimerange)
    {
    year=0;month=Integer.MIN_VALUE;
    day=Integer.parseInt(ds.substring(0,ds.length()-7));
    String xx=ds.substring(ds.length()-6);
    hour=Integer.parseInt(xx.substring(0,2));minute=Integer.parseInt(xx.substring(2,4));
    second=Integer.parseInt(xx.substring(4,6));
    }
  else
    {
    String origds=ds;
    if (ds.length()>0)
      {
      // truncate fraction of second if existing, including the dot
      int subsecondbegin=ds.length()-1;
      // Scans back from the last character over trailing digits. The index>0 test stops the scan
      // at the first character, so an all-digit string is never read out of bounds.
      while (ds.charAt(subsecondbegin)<='9' && ds.charAt(subsecondbegin)>='0' && subsecondbegin>0)
        {
        --subsecondbegin;
        }

      // Cuts only when the dot has at least 14 characters before it and at least one digit after
      // it, so "yyyymmddhhmmss.123" keeps its first 14 characters. A lone trailing dot stays and
      // is dropped below as a non-digit.
      if (ds.charAt(subsecondbegin)=='.' && subsecondbegin>=14 && subsecondbegin<ds.length()-1)
        {
        ds=ds.substring(0,subsecondbegin);
        }
      }

      // A string that is already 14 characters long skips this filter, so any non-digit in it goes
      // straight to Integer.parseInt. Every other string loses all of its non-digits, so
      // separators such as '-', ' ' or ':' disappear.
      if (ds.length()!=14)
        {
        // keep only the digits
        StringBuffer newds=new StringBuffer();
        for (int i=0;i<ds.length();i++)
          {
          char c=ds.charAt(i);
          if (c>='0'&&c<='9')
            {
            newds.append(c);
            }
          }
          ds=newds.toString();
        }
      if (ds.length()!=14)
        {
        // The message shows the string as it was passed in, before truncation and filtering.
        throw new IllegalArgumentException("Date string must have exactly 14 numeric chars but was '"+origds+"'");
        }

    year=Integer.parseInt(ds.substring(0,4));
    month=Integer.parseInt(ds.substring(4,6));
    day=Integer.parseInt(ds.substring(6,8));
    hour=Integer.parseInt(ds.substring(8,10));
    minute=Integer.parseInt(ds.substring(10,12));
    second=Integer.parseInt(ds.substring(12,14));
    }
  // Date strings are validated here just like in the six-argument constructor. Range strings are
  // normalized, so "0:000090" becomes 0 days 00:01:30.
  afterInit();
  }

  public EDate(EDate o)
  {
  copyFrom(o);
  }

  /**
   * Ranges are only normalized, never rejected. For dates the time fields are checked first; then,
   * after setCalcDate, year, month and day are checked against the calc values and the
   * leap-adjusted month table.
   */
  private void afterInit()
    {
    if (isrange())
      normalize();
    else
      {
      // Hour 24 is accepted only as exactly 24:00:00, the end of the stored day.
      if (hour==24)
        {
        if (minute!=0 || second!=0)
          {
          throw new NumberFormatException("With hour=24 minute and second must be 0");
          }
        }
      else
        {
        if (hour<0||hour>23)
          {
          throw new NumberFormatException("Hour must be between 0 and 23");
          }
        if (minute<0||minute>59)
          {
          throw new NumberFormatException("Minute must be between 0 and 59");
          }
        if (second<0||second>59)
          {
          throw new NumberFormatException("Second must be between 0 and 59");
          }
        }

      setCalcDate(); // must be called before the calc values and maxday are checked.

      if (calcyear<0)
        {
          throw new NumberFormatException("Year must be greater 0");
        }

      if (calcmonth<1||calcmonth>12)
        {
          throw new NumberFormatException("Month must be between 1 and 12");
        }

      if (calcday<1||calcday>maxday[calcmonth-1])
        {
          throw new NumberFormatException("Day must be between 1 and "+maxday[month-1]);
        }
      }
    }

    public String debugOut()
      {
    return year+"("+calcyear+")-"+month+"("+calcmonth+")-"+day+"("+calcday+")-"+hour+"("+calchour+")-"+minute+"-"+second+" - maxday[1]: "+maxday[1];
      }

    /**
     * Copies the fields to the calc values and turns hour 24 into 00:00 of the next day. For
     * example, the 28th of February in a non-leap calcyear with hour 24 gives calcday 1, calcmonth
     * 3, calchour 0. The 31st of December rolls to January 1 of calcyear+1, and the table is
     * recomputed for that year.
     */
    private void setCalcDate()
      {
    calcyear=year;calcmonth=month;calcday=day;calchour=hour;
    calcmonthlengths();
      if (hour==24 && calcday>0 && calcday<=maxday[calcmonth-1] && calcmonth>0 && calcmonth<13 && calcyear>=0)
        {
        calchour=0;
        ++calcday;
        if (calcday>maxday[calcmonth-1])
          {
          calcday=1;
          ++calcmonth;
          if (calcmonth>12)
            {
            calcmonth=1;
            ++calcyear;
            calcmonthlengths();
            }
          }
        }
      }

/**
 * Copies the month table's contents with System.arraycopy, so this instance keeps its own array
 * instead of sharing the other one.
 */
public void copyFrom(EDate o)
{
  year=o.year;month=o.month;day=o.day;hour=o.hour;minute=o.minute;second=o.second;
  System.arraycopy(o.maxday,0,maxday,0,o.maxday.length);
  calcyear=o.calcyear;calcmonth=o.calcmonth;calcday=o.calcday;calchour=o.calchour;
}

  /**
   * Gregorian rule: a year divisible by 4 but not by 100, or divisible by 400. So 1600 is a leap
   * year and 1700 is not.
   */
  public static boolean isLeapYear(int year)
    {
  if ((year%4==0 && year%100!=0) || (year%400==0))
    {
    return true;
    }
  else
    {
  return false;
    }
    }

  /**
   * Uses calcyear, so a 31 December date with hour 24 answers for the following year.
   */
  public boolean isLeapYear()
    {
  if ((calcyear%4==0 && calcyear%100!=0) || (calcyear%400==0))
    {
    return true;
    }
  else
    {
  return false;
    }
    }

  /**
   * Only February changes. It follows calcyear, so calcyear must be set before this is called.
   */
  protected final void calcmonthlengths()
    {
  maxday[1]=(calcyear%4==0 && calcyear%100!=0) || (calcyear%400==0) ? 29:28;
    }

public boolean isrange()
{
  if (month==Integer.MIN_VALUE)
    {
  return true;
    }
  else
    {
    return false;
    }
}

public boolean isdate()
{
  if (month!=Integer.MIN_VALUE)
    {
  return true;
    }
  else
    {
    return false;
    }
}

/* saves the state so that it can be restored if a change fails or is only temporary. */
private void backupState()
  {
  savedYear=year;savedMonth=month;savedDay=day;savedHour=hour;savedMinute=minute;savedSecond=second;
  savedCalcYear=calcyear;savedCalcMonth=calcmonth;savedCalcDay=calcday;
  savedMaxday=maxday;
  }

private void restoreState()
  {
  year=savedYear;month=savedMonth;day=savedDay;
  hour=savedHour;minute=savedMinute;second=savedSecond;
  calcyear=savedCalcYear;calcmonth=savedCalcMonth;calcday=savedCalcDay;
  maxday=savedMaxday;
  }

/**
 * Each setter works the same way: it saves the fields, assigns the new value and runs afterInit.
 * On NumberFormatException it puts the saved fields back and rethrows. On a range afterInit only
 * normalizes, so the value is carried instead of rejected: setMinute(90) adds one hour and leaves
 * minute at 30.
 */
public synchronized void setYear(int year)
{
  backupState();
  try
    {
      this.year=year;
      afterInit();
    }
  catch (NumberFormatException e)
    {
    restoreState();
    throw e;
    }
}

public synchronized void setMonth(int month)
{
  backupState();
  try
    {
    this.month=month;
    afterInit();
    }
  catch (NumberFormatException e)
    {
    restoreState();
    throw e;
    }
}

public synchronized void setDay(int day)
{
  backupState();
  try
    {
    this.day=day;
    afterInit();
    }
  catch (NumberFormatException e)
    {
    restoreState();
    throw e;
    }
}

public synchronized void setYMD(int year,int month,int day)
  {
  backupState();
  try
    {
    this.year=year;
    this.month=month;
    this.day=day;
    afterInit();
    }
  catch (NumberFormatException e)
    {
    restoreState();
    throw e;
    }
  }

public synchronized void setHour(int hour)
{
  backupState();
  try
    {
    this.hour=hour;
    afterInit();
    }
  catch (NumberFormatException e)
    {
    restoreState();
    throw e;
    }
}

public synchronized void setMinute(int minute)
{
  backupState();
  try
    {
    this.minute=minute;
    afterInit();
    }
  catch (NumberFormatException e)
    {
    restoreState();
    throw e;
    }
}
public synchronized void setSecond(int second)
{
  backupState();
  try
    {
    this.second=second;
    afterInit();
    }
  catch (NumberFormatException e)
    {
    restoreState();
    throw e;
    }
}

public synchronized void setHMS(int hour,int minute,int second)
{
  backupState();
  try
    {
    this.hour=hour;this.minute=minute;this.second=second;
    afterInit();
    }
  catch (NumberFormatException e)
    {
    restoreState();
    throw e;
    }
}

public int getYear() { return year; }

public int getMonth() { return month; }

/**
 * Indexes the table by the stored month, not calcmonth. So on a date whose hour 24 crosses into
 * the next month, it still reports the stored month's length.
 */
public int getMaxDayOfCurrentMonth()
{
  return maxday[month - 1];
}

public int getDay() { return day; }

public int getHour() { return hour; }
public int getMinute() { return minute; }
public int getSecond() { return second; }

/**
 * Clamps a day past the month's end to the month's last day, then refreshes the calc values. For
 * example, day 31 after moving into February becomes 28, or 29 in a leap calcyear.
 */
private void checkDayForMaxMonthLength()
  {
  if (day<32 && day>maxday[month-1])
    {
    day=maxday[month-1];
    setCalcDate();
    }
  }

/**
 * Limited to 9999. Moving 29 February into a non-leap year clamps the day to the 28th.
 */
public void incYear()
{
  if (year<9999)
    {
    ++year;
    setCalcDate();
    calcmonthlengths();
    checkDayForMaxMonthLength();
    }
  else
    {
    throw new NumberFormatException("year to large");
    }
}

/**
 * Stops at 1600, the earliest year that daysFrom1600 accepts.
 */
public void decYear()
{
  if (year>1600)
    {
    --year;
    setCalcDate();
    calcmonthlengths();
    checkDayForMaxMonthLength();
    }
  else
    {
    throw new NumberFormatException("year to small");
    }
}

public void incMonth()
{
  incMonth(false,1);
}

public void incMonth(boolean allowoverflow)
{
  incMonth(allowoverflow,1);
}

/**
 * Without allowoverflow, month+incstep must stay at most 12. Within the year a too-large day is
 * clamped. When the step crosses a year end, normalize runs first and rolls surplus days into the
 * next month: day 31 of month 12 plus 2 gives day 3 of March in a non-leap year, not the last day
 * of February.
 */
public void incMonth(boolean allowoverflow,int incstep)
{
  if (month>=13-incstep && !allowoverflow)
    {
    throw new NumberFormatException("month to large");
    }
  else
    {
    month=month+incstep;
    if (month>12)
      {
      normalize();
      }
    else
      {
      setCalcDate();
      }
    checkDayForMaxMonthLength();
    }
}

public void decMonth()
{
  decMonth(false,1);
}

public void decMonth(boolean allowoverflow)
{
  decMonth(allowoverflow,1);
}

/**
 * Without allowoverflow, month must be greater than decstep so the result stays at least 1.
 * Crossing into an earlier year goes through normalize, which rolls a day past the month's end
 * forward. Within the year the day is clamped instead.
 */
public void decMonth(boolean allowoverflow,int decstep)
{
  if (month>decstep || allowoverflow)
    {
    month=month-decstep;
    if (month<1)
      {
      normalize();
      }
    else
      {
      setCalcDate();
      }
    checkDayForMaxMonthLength();
    }
  else
    {
    throw new NumberFormatException("month to small");
    }
}

public void incDay()
{
  incDay(false,1);
}

public void incDay(boolean allowoverflow)
{
  incDay(allowoverflow,1);
}

/**
 * Without allowoverflow, day+incstep must stay within the current month's length. With it,
 * normalize carries into following months and years: day 30 of a 31-day month plus 5 gives day 4
 * of the next month.
 */
public void incDay(boolean allowoverflow,int incstep)
{
  if (day>=maxday[month-1]+1-incstep && !allowoverflow)
    {
    throw new NumberFormatException("day to large");
    }
  else
    {
    day=day+incstep;
    if (day>maxday[month-1])
      {
      normalize();
      }
    else
      {
      setCalcDate();
      }
    }
}

public void decDay()
{
  decDay(false,1);
}

public void decDay(boolean allowoverflow)
{
  decDay(allowoverflow,1);
}

/**
 * Without allowoverflow, day must be greater than decstep. With it, normalize borrows from earlier
 * months: day 3 minus 5, after a 30-day month, gives -2+30 = day 28 of that month.
 */
public void decDay(boolean allowoverflow,int decstep)
{
  if (day>decstep || allowoverflow)
    {
    day=day-decstep;
    if (day<1)
      {
      normalize();
      }
    else
      {
      setCalcDate();
      }
    }
  else
    {
    throw new NumberFormatException("day to small");
    }
}

/**
 * The hour, minute and second steppers never carry. Each changes one field within its range or
 * throws NumberFormatException; incHour throws at 23, so it cannot reach 24. addSeconds and add
 * are the ones that carry.
 */
public void incHour()
{
  if (hour<23)
    {
    hour++;
    setCalcDate();
    }
  else
    {
    throw new NumberFormatException("hour to large");
    }
}

public void decHour()
{
  if (hour>0)
    {
  hour--;
    setCalcDate();
    }
  else
    {
    throw new NumberFormatException("hour to small");
    }
}

public void incMinute()
{
  if (minute<59)
    {
    minute++;
    setCalcDate();
    }
  else
    {
    throw new NumberFormatException("minute to large");
    }
}

public void decMinute()
{
  if (minute>0)
    {
  minute--;
    setCalcDate();
    }
  else
    {
    throw new NumberFormatException("minute to small");
    }
}

public void incSecond()
{
  if (second<59)
    {
    second++;
    setCalcDate();
    }
  else
    {
    throw new NumberFormatException("second to large");
    }
}

public void decSecond()
{
  if (second>0)
    {
  second--;
    setCalcDate();
    }
  else
    {
    throw new NumberFormatException("second to small");
    }
}

/**
 * Adds the range's day, hour, minute and second field by field, to either a date or a range, and
 * lets normalize carry: 23:50 plus fiveteenminutes gives minute 65, which ends as 00:05 of the
 * next day. A stored hour 24 likewise leaves as 00:00 of the next day.
 */
public void add(EDate other)
{
  if (!other.isrange())
    {
  throw new IllegalArgumentException("Only ranges can be added to dates or ranges");
    }

  second+=other.second;minute+=other.minute;hour+=other.hour;day+=other.day;
  normalize();
}

/**
 * Negative secs subtract, and normalize borrows from minutes, hours and days.
 */
public void addSeconds(int secs)
{
  second+=secs;
  normalize();
}

/**
 * Fields are subtracted separately and normalize borrows: 00:10 minus fiveteenminutes gives minute
 * -5. That becomes 55 with the hour lowered to -1, and then 23 of the previous day.
 */
public void sub(EDate other)
{
  if (!other.isrange())
    {
  throw new IllegalArgumentException("Only ranges can be subtracted from dates or ranges");
    }

  second-=other.second;minute-=other.minute;hour-=other.hour;day-=other.day;
  normalize();
}

/**
 * Scales every field of the range and then normalizes: 1 day 12:00:00 times 3 gives 3 days
 * 36:00:00, which becomes 4 days 12:00:00.
 */
public void mul(int factor)
{
  if (!isrange())
    {
  throw new IllegalArgumentException("Only date ranges may be multiplied with a literal");
    }

  second=second*factor;
  minute=minute*factor;
  hour=hour*factor;
  day=day*factor;

  normalize();
}

 /**
  * Counts days so that 1 January 1600 is day 1, using the calc fields, so hour 24 counts as the
  * next day; a range just returns its day field. Whole centuries, then four-year blocks, then
  * single years are added, each with one extra day when the block's first year is a leap year. The
  * earlier months of calcyear and the day of month come last: 1 March 1600 is 31+29+1 = 61.
  */
 public int daysFrom1600()
   {
   if (isrange())
     {
     return day;
     }
   if (calcyear<1600)
     {
     throw new IllegalStateException("Cannot be called for years<1600, this one is: "+calcyear+"(year: "+year+")");
     }
   int theyear=1600;
   int thedays=0;
   // A century holds 36524 days, plus one when it starts on a year divisible by 400: 1600-1699 has
   // 36525 days and 1700-1799 has 36524.
   while (calcyear-theyear>=100)
     {
     if (isLeapYear(theyear)) { ++thedays; }
     thedays=thedays+36500+24;
     theyear+=100;
     }

   // A four-year block holds 1460 days, plus one if its first year is a leap year. A block
   // starting on a non-leap century year such as 1700 gets none.
   while (calcyear-theyear>=4)
     {
     if (isLeapYear(theyear)) { ++thedays; }
     thedays+=1460;
     theyear+=4;
     }

   while (calcyear-theyear>0)
     {
     if (isLeapYear(theyear)) { ++thedays; }
     thedays+=365;
     theyear++;
     }

   // maxday already reflects calcyear, so February counts 29 days in leap years.
   for (int i=1;i<calcmonth;i++)
     {
     thedays+=maxday[i-1];
     }

   thedays+=calcday;

   return thedays;

   }

/**
 * Returns a range from the earlier date to the later one. The day difference comes from
 * daysFrom1600, and the time parts are subtracted and then normalized by the range constructor.
 * For example, from 23:30 to 01:00 the next day gives 1 day, -22 hours, -30 minutes, which is
 * borrowed to 0 days 01:30:00. Both dates need years from 1600 on.
 */
public EDate distance(EDate other)
{
  if (laterThan(other))
    {
    return new EDate(daysFrom1600()-other.daysFrom1600(),calchour-other.calchour,minute-other.minute,second-other.second);
    }
  else
    {
    return new EDate(other.daysFrom1600()-daysFrom1600(),other.calchour-calchour,other.minute-minute,other.second-second);
    }
}

  /**
   * Carries and borrows using Java's truncating division: each unit's surplus moves up, and a
   * negative remainder is lifted by one unit with a borrow from the next. Afterwards hour is
   * always 0..23, so hour 24 becomes 00:00 of the next day. Ranges stop at days, which stay
   * unbounded. Dates then bring month into 1..12 by adjusting the year and walk the days through
   * month lengths.
   */
  private final synchronized void normalize()
    {
    // For example, second -5 gives carry 0 and remainder -5, which is lifted to 55 with one minute
    // borrowed. Second 125 gives carry 2 and remainder 5.
    int carry=second/60;
    second%=60;
    minute+=carry;
    if (second<0)
      {
      second+=60;
      minute--;
      }

    carry=minute/60;
    minute%=60;
    hour+=carry;
    if (minute<0)
      {
      minute+=60;
      hour--;
      }

    carry=hour/24;
    hour%=24;
    day+=carry;
    if (hour<0)
      {
      hour+=24;
      day--;
      }

    setCalcDate();

    if (!isrange())
      {
      // Month is brought into 1..12 before the day loops, because those loops index the month
      // table with it.
      if (month<1 || month>12)
        {
        while (month>12)
          {
          month=month-12;
          ++year;
          }
        while (month<1)
          {
          month=month+12;
          --year;
          }
        setCalcDate();
        }

      // Walks surplus days forward month by month, and a day below 1 backward, recomputing the
      // table whenever the year changes so February follows that year. For example, day 31 of
      // February in a non-leap year becomes day 3 of March.
      while (day>maxday[month-1])
        {
        day-=maxday[month-1];
        month++;
        if (month>12)
          {
          month=1;
          year++;
          setCalcDate();
          }
        }
      while (day<1)
        {
        month--;
        if (month<1)
          {
          month=12;
          year--;
          setCalcDate();
          }
        day+=maxday[month-1];
        }
      setCalcDate();
      }
    }

  /**
   * Orders by the calc fields, so hour 24 sorts as 00:00 of the next day, and returns only -1, 0
   * or 1. Throws ClassCastException for a non-EDate argument, NullPointerException for null, and
   * IllegalStateException when a date meets a range.
   */
  public int compareTo(Object o)
  {
  if (! (o instanceof EDate))
    {
    throw new ClassCastException("EDate vs. "+o.getClass().getName());
    }

  EDate other=(EDate)o;

  if (other.calcmonth==Integer.MIN_VALUE ^ calcmonth==Integer.MIN_VALUE)
    {
    throw new IllegalStateException("Dates and time ranges cannot be compared to each other.");
    }

  // For ranges calcmonth is Integer.MIN_VALUE rather than -1, so this branch runs for them as
  // well. Ranges built by the constructors all carry year 0 and month Integer.MIN_VALUE, so their
  // order is decided from the day on.
  if (calcmonth!=-1)
    {
    if (calcyear>other.calcyear)
      {
      return 1;
      }
    else if (calcyear<other.calcyear)
      {
      return -1;
      }
    else if (calcmonth>other.calcmonth)
      {
      return 1;
      }
    else if (calcmonth<other.calcmonth)
      {
      return -1;
      }
    }

  if (calcday>other.calcday)
    {
    return 1;
    }
  else if (calcday<other.calcday)
    {
    return -1;
    }

  if (calchour>other.calchour)
    {
    return 1;
    }
  else if (calchour<other.calchour)
    {
    return -1;
    }
  else if (minute>other.minute)
    {
    return 1;
    }
  else if (minute<other.minute)
    {
    return -1;
    }
  else if (second>other.second)
    {
    return 1;
    }
  else if (second<other.second)
    {
    return -1;
    }
  else
    {
    return 0;
    }
  }

// defval is returned if both are equal
private boolean basicEqualsLater(EDate other,boolean defval)
  {
  // Depends on compareTo returning exactly -1, 0 or 1.
  switch (compareTo(other))
    {
    case -1:
      return false;
    case 1:
      return true;
    default:
      return defval;
    }
  }

  public boolean laterThan(EDate other)
  {
  return basicEqualsLater(other,false);
  }

  public boolean equalsOrLaterThan(EDate other)
  {
  return basicEqualsLater(other,true);
  }

  /**
   * Compares the calc fields plus minute and second, so it agrees with compareTo returning 0 and
   * treats 24:00 as the next day's 00:00. The stored year, month, day and hour are not compared.
   */
  public boolean equals(Object other)
  {
  if (other instanceof EDate)
    {
    EDate o=(EDate)other;
    if (o.second==second && o.minute==minute && o.calchour==calchour && o.calcday==calcday && o.calcmonth==calcmonth && o.calcyear==calcyear)
      {
      return true;
      }
    else
      {
      return false;
      }
    }
  else
    {
    return false;
    }
  }

  /**
   * Compares only the calendar day, using the calc fields; null gives false.
   */
  public boolean equalsYMD(EDate o)
  {
  if (o!=null && o.calcday==calcday && o.calcmonth==calcmonth && o.calcyear==calcyear)
    {
    return true;
    }
  else
    {
    return false;
    }
  }

  public boolean equalsHMS(EDate o)
  {
  if (o!=null && o.second==second && o.minute==minute && o.calchour==calchour)
    {
    return true;
    }
  else
    {
    return false;
    }
  }

  /**
   * Gives seconds on the daysFrom1600 scale, so 1 January 1600 00:00:00 gives 86400; for a range
   * it is the span's total seconds. The sum is built in long because the seconds in centuries
   * exceed the int range.
   */
  public long asSeconds()
    {
  return second+60*((long)minute+60*((long)calchour+24L*daysFrom1600()));
    }

  /**
   * Starts from 1970-01-01 00:00:00, adds the instant's seconds shifted by the zone's offset at
   * that instant, and normalizes. normalize rolls the seconds into days and then through the
   * months, so the result is wall-clock time in tz.
   */
  public void fromEpoch(long themillisecs, TimeZone tz)
  {
    copyFrom(epochstart);
    // Adding 499 (or -499 for negative input) before the truncating division rounds to the nearest
    // second, with exact halves going toward zero: 1500 ms gives 1 second and 1501 ms gives 2.
    second+=(themillisecs+tz.getOffset(themillisecs)+(themillisecs>=0 ? 499:-499))/1000;
    normalize();
  }

  /**
   * Reads the stored fields as wall-clock time in tz. clear() zeroes the milliseconds, the month
   * is shifted to Calendar's 0-based count, and a lenient Calendar, which is the default, carries
   * hour 24 into the next day.
   */
  public long toEpoch(TimeZone tz)
  {
    Calendar cal=Calendar.getInstance(tz);
    cal.clear();
    cal.set(year,month-1,day,hour,minute,second);
    return cal.getTimeInMillis();
  }

  /**
   * true reads the fields as UTC and false as LOCAL_ZONE. This matches the local flag of the
   * millisecond constructor, where true yields UTC fields.
   */
  public long toEpoch(boolean local)
  {
    return toEpoch(local ? UTC_ZONE:LOCAL_ZONE);
  }

  public long toEpoch()
  {
    return toEpoch(LOCAL_ZONE);
  }

  /**
   * Gives a weekday index 0..6 from the day count. With hour 24 the count already includes the
   * next day, so adding 3 instead of 4 gives the weekday of the stored day.
   */
  public int getDayOfWeek()
    {
    if (isrange())
      {
      throw new IllegalStateException("Day of the week cannot be calculated for time ranges.");
      }
    else
      {
      return (daysFrom1600()+(hour==24 ? 3:4))%7;
      }
    }

  /**
   * Looks up the key day.N, or day.N.s for the short form, in the default locale's bundle, where N
   * is getDayOfWeek.
   */
  public String dayOfWeek(boolean shortver)
    {
    return getRB().getString("day."+getDayOfWeek()+(shortver ? ".s":""));
    }

  public static String[] allDaysOfWeek(boolean shortver, Locale lo)
    {
    String[] retval=new String[7];
    ResourceBundle rb=getRB(lo);
    for (int i=0;i<7;i++)
      {
      retval[i]=rb.getString("day."+i+(shortver ? ".s":""));
      }
      return retval;
    }

  public static String[] allDaysOfWeek(boolean shortver)
    {
    return allDaysOfWeek(shortver,Locale.getDefault());
    }

  /**
   * Returns a copy set to 00:00:00 through setHMS. A 24:00 date therefore yields the start of its
   * own stored day, not of the next one.
   */
  public EDate getDayPart()
    {
    EDate retval=new EDate(this);
    retval.setHMS(0,0,0);
    return retval;
    }

  /**
   * Truncates the time down to a multiple of the finest non-zero unit of other, zeroing the finer
   * units and leaving coarser ones alone. For example, 10:47:13 normed to fiveteenminutes gives
   * 10:45:00, and normed to twohours gives 10:00:00. A norm with no time part keeps hour 24 and
   * sets any other hour to 0. The norm's days are ignored.
   */
  public void normTo(EDate other)
    {
    if (other.second==0)
      {
      second=0;
      if (other.minute==0)
        {
        minute=0;
        if (other.hour==0)
          {
          hour=(hour==24 ? 24:0);
          }
        else
          {
          hour=other.hour*(hour/other.hour);
          }
        }
      else
        {
      minute=other.minute*(minute/other.minute);
        }
      }
    else
      {
      second=other.second*(second/other.second);
      }
    setCalcDate();
    }

  /**
   * Tells whether normTo with the same norm would leave the time unchanged, using the same
   * finest-unit rule. Hour 24 passes a norm without a time part.
   */
  public boolean isNormedTo(EDate norm)
    {
    if (norm.second==0)
      {
      if (second!=0)
        {
        return false;
        }
      if (norm.minute==0)
        {
        if (minute!=0)
          {
          return false;
          }
        if (norm.hour==0)
          {
          if (hour!=0 && hour!=24)
            {
          return false;
            }
          else
            {
            return true;
            }
          }
        if (hour%norm.hour==0)
          {
          return true;
          }
        else
          {
          return false;
          }
        }
      else
        {
        if (minute%norm.minute==0)
          {
          return true;
          }
        else
          {
          return false;
          }
        }
      }
    else
      {
      if (second%norm.second==0)
        {
        return true;
        }
      else
        {
        return false;
        }
      }
    }

  /**
   * Moves this date in place to 00:00:00 at the start of the period named by rangesymbol that
   * contains it, and returns this. An unknown symbol only drops the time of day.
   */
  public EDate normalizeCanonical(int rangesymbol)
    {
    // abandon24 first turns 24:00 into 00:00 of the next day, so the period is chosen for that
    // day.
    copyFrom(abandon24());
    hour=0;minute=0;second=0;

    switch (rangesymbol)
      {
      case 1000: // day
        break;
      case 1010: case 1020: // week, two weeks
        {
        // Steps back to the day with weekday index 0.
        int mydayofweek=getDayOfWeek();
        if (mydayofweek>0)
          {
          sub(new EDate(mydayofweek,0,0,0));
          }
        if (rangesymbol==1020)
          {
          // Two-week periods are fixed by the parity of whole weeks since 1 January 1600; an odd
          // count moves back one more week.
          if (distance(FIRSTOFJANUARYIN1600).day/7%2!=0)
            {
            sub(oneweek);
            }
          }
        break;
        }
      case 1030: // month
        day=1;
        break;
      case 1040: // two months
        day=1;
        // Moves back to the first month of the block: month 8 with three-month blocks gives
        // 8-(7%3) = 7.
        month-=(month-1)%2;
        break;
      case 1050: // three months
        day=1;
        month-=(month-1)%3;
        break;
      case 1060: // four months
        day=1;
        month-=(month-1)%4;
        break;
      case 1070: // six months
        day=1;
        month-=(month-1)%6;
        break;
      case 1080: // year
        day=1;
        month=1;
        break;
      }

    normalize();
    return this;
    }

  /**
   * First gives this date start's time of day; if start is not earlier than the result, this
   * becomes a copy of start. Otherwise it moves back to the latest boundary aligned to start that
   * is not after the adjusted date. Week boundaries fall on start's weekday, two-week ones on
   * start's place in a 14-day cycle, and month and year ones on start's day and month. Symbol 1000
   * stops after the time change.
   */
  public EDate normalizeTo(EDate start,int rangesymbol)
    {
    hour=start.hour;minute=start.minute;second=start.second;
    normalize();

    if (start.equalsOrLaterThan(this))
      {
      copyFrom(start);
      normalize();
      return this;
      }

    if (rangesymbol==1000)
      {
      normalize();
      return this;
      }

    EDate oldval=new EDate(this);

    switch (rangesymbol)
      {
      case 1010: // week
        {
        int startdow=start.getDayOfWeek();
        int mydow=getDayOfWeek();
        if (mydow<startdow)
          {
          mydow+=7;
          }

        // Goes back mydow-startdow days, between 0 and 6: a date with weekday index 2 and a start
        // with index 5 goes back 2+7-5 = 4 days.
        day-=mydow-startdow;
        normalize();
        break;
        }
      case 1020: // two weeks: day within a 14 day cycle
        {
        // Uses the weekday formula modulo 14, which gives a position in a fixed 14-day cycle.
        // Going back 0 to 13 days reaches start's position.
        int startdow=(start.daysFrom1600()+(start.hour==24 ? 3:4))%14;
        int mydow=(daysFrom1600()+(hour==24 ? 3:4))%14;
        if (mydow<startdow)
          {
          mydow+=14;
          }

        day-=mydow-startdow;
        normalize();
        break;
        }
      case 1030: // month
        // Places start's day and time in this date's year and month; a result later than the
        // adjusted date moves back one month.
        copyFrom(start);
        year=oldval.year;
        month=oldval.month;
        normalize();
        if (laterThan(oldval))
          {
          --month;
          }
        normalize();
        break;
      case 1040: // two months
        // Places start's month and day in this year and pushes it a year ahead unless it is
        // already later. It then steps back by the block length until it is no longer later, so
        // the result stays a whole number of blocks from start's month. The three cases after this
        // one work the same way.
        copyFrom(start);
        year=oldval.year;
        normalize();
        if (!laterThan(oldval))
          {
          ++year;
          normalize();
          }
        while (laterThan(oldval))
           {
           month-=2;
           normalize();
           }
        break;
      case 1050: // three months
        copyFrom(start);
        year=oldval.year;
        normalize();
        if (!laterThan(oldval))
          {
          ++year;
          normalize();
          }
        while (laterThan(oldval))
           {
           month-=3;
           normalize();
           }
        break;
      case 1060: // four months
        copyFrom(start);
        year=oldval.year;
        normalize();
        if (!laterThan(oldval))
          {
          ++year;
          normalize();
          }
        while (laterThan(oldval))
           {
           month-=4;
           normalize();
           }
        break;
      case 1070: // six months
        copyFrom(start);
        year=oldval.year;
        normalize();
        if (!laterThan(oldval))
          {
          ++year;
          normalize();
          }
        while (laterThan(oldval))
           {
           month-=6;
           normalize();
           }
        break;
      case 1080: // year
        copyFrom(start);
        year=oldval.year;
        normalize();
        if (laterThan(oldval))
          {
          --year;
          normalize();
          }
        break;
      }

    return this;
    }

  /**
   * Advances by one period and normalizes. Days past a month's end roll on instead of clamping, so
   * day 31 of January plus one month gives day 3 of March in a non-leap year. An unknown symbol
   * changes nothing but still normalizes.
   */
  public EDate incCanonical(int rangesymbol)
    {
    switch (rangesymbol)
      {
      case 1000:
        day++;
        break;
      case 1010:
        day=day+7;
        break;
      case 1020:
        day=day+14;
        break;
      case 1030:
        month++;
        break;
      case 1040:
        month=month+2;
        break;
      case 1050:
        month=month+3;
        break;
      case 1060:
        month=month+4;
        break;
      case 1070:
        month=month+6;
        break;
      case 1080:
        year++;
        break;
      }

    normalize();
    return this;
    }

  /**
   * Steps back one period the same way. Day 31 of March minus one month also rolls, from February
   * 31 forward to March 3 in a non-leap year.
   */
  public EDate decCanonical(int rangesymbol)
    {
    switch (rangesymbol)
      {
      case 1000:
        day--;
        break;
      case 1010:
        day=day-7;
        break;
      case 1020:
        day=day-14;
        break;
      case 1030:
        month--;
        break;
      case 1040:
        month=month-2;
        break;
      case 1050:
        month=month-3;
        break;
      case 1060:
        month=month-4;
        break;
      case 1070:
        month=month-6;
        break;
      case 1080:
        year--;
        break;
      }

    normalize();
    return this;
    }

  /**
   * Left-pads with '0' up to len; longer strings come back unchanged.
   */
  private String zFill(String s,int len)
    {
    while (s.length()<len)
      {
      s="0"+s;
      }
    return s;
    }

  /**
   * Passes the default locale's mask.DMY pattern with unpadded day, month and year to MF.format.
   */
  public String getDMY()
    {
    return MF.format(getRB().getString("mask.DMY"),Integer.toString(day),Integer.toString(month),Integer.toString(year));
    }

  public String getDM()
    {
    return MF.format(getRB().getString("mask.DM"),Integer.toString(day),Integer.toString(month));
    }

  public String getHM()
    {
    return MF.format(getRB().getString("mask.HM"),zFill(Integer.toString(hour),2),zFill(Integer.toString(minute),2));
    }

  /**
   * Returns null for ranges. The mask comes from lo's bundle, but the weekday name comes from
   * dayOfWeek, which reads the default locale's bundle. When no weekday is wanted, null fills that
   * argument.
   */
  public String getI18NDate(boolean withweekday, Locale lo)
    {
    if (!isdate())
      {
      return null;
      }

    return MF.format(getRB(lo).getString(withweekday ? "mask.ALLWW" : "mask.ALL"), new Object[]
      {
      Integer.toString(day), Integer.toString(month), Integer.toString(year), zFill(Integer.toString(hour), 2),
      zFill(Integer.toString(minute), 2), !withweekday ? null : dayOfWeek(true),
    });
    }

  public String getI18NDMY(boolean withweekday, Locale lo)
    {
    if (!isdate())
      {
      return null;
      }
    return MF.format(getRB(lo).getString(withweekday ? "mask.DMYWW" : "mask.DMY"), new Object[]
      {
      Integer.toString(day), Integer.toString(month), Integer.toString(year),
      !withweekday ? null : dayOfWeek(true),
    });
    }

  public String getI18NDM(boolean withweekday, Locale lo)
    {
    if (!isdate())
      {
      return null;
      }
    return MF.format(getRB(lo).getString(withweekday ? "mask.DMWW" : "mask.DM"), new Object[]
      {
      Integer.toString(day), Integer.toString(month), !withweekday ? null: dayOfWeek(true)
      });
    }

  /**
   * Returns null for dates. Non-zero parts are joined with ", ", each with a singular or plural
   * key looked up through RB.getString. Seconds appear whenever every other part is zero, so an
   * empty range gives "0" plus the seconds word. For example, 1 day and 5 minutes gives "1 " plus
   * the day word, then ", 5 " plus the minutes word.
   */
  public String getI18NDuration(Locale lo)
    {
    if (isdate())
    {
    return null;
    }
    StringBuffer sb=new StringBuffer();

    ResourceBundle rb=getRB(lo);

    if (day>0)
      {
      sb.append(day+" "+RB.getString(rb, "day"+(day!=1 ? "s":"")));
      }
    if (hour>0)
      {
      sb.append((sb.length()>0 ? ", ":"")+hour+" "+RB.getString(rb, "hour"+(hour!=1 ? "s":"")));
      }
    if (minute>0)
      {
      sb.append((sb.length()>0 ? ", ":"")+minute+" "+RB.getString(rb, "minute"+(minute!=1 ? "s":"")));
      }
    if (second>0 || sb.length()==0)
      {
      sb.append((sb.length()>0 ? ", ":"")+second+" "+RB.getString(rb, "second"+(second!=1 ? "s":"")));
      }
    return sb.toString();
    }

  public String getI18NDate(boolean withweekday)
    {
    return getI18NDate(withweekday, Locale.getDefault());
    }

  public String getI18NDMY(boolean withweekday)
    {
    return getI18NDMY(withweekday, Locale.getDefault());
    }

  public String getI18NDM(boolean withweekday)
    {
    return getI18NDM(withweekday, Locale.getDefault());
    }
  
  public String getI18NDuration()
    {
    return getI18NDuration(Locale.getDefault());
    }

  public String getGermanDate(boolean withweekday)
    {
    return getI18NDate(withweekday);
    }

  public String getGermanDuration()
    {
    return getI18NDuration();
    }

  /**
   * Works like getI18NDate with the default locale, but day, month, hour and minute are padded to
   * two digits and year to four.
   */
  public String getFilledGermanDate(boolean withweekday)
    {
    if (!isdate())
      {
      return null;
      }

    return MF.format(getRB().getString(withweekday ? "mask.ALLWW":"mask.ALL"),new Object[]
      {
      zFill(Integer.toString(day),2),zFill(Integer.toString(month),2),zFill(Integer.toString(year),4),
      zFill(Integer.toString(hour),2),zFill(Integer.toString(minute),2),
      !withweekday ? null : dayOfWeek(true),
      });
    }

  public String getAccessDate()
  /* gives an access date with leading zeroes */
    {
    return getCSVDate(true);
    }

  /**
   * Wraps the zero-padded month/day/year form in '#' characters.
   */
  public String getEscapedAccessDate()
    {
    return "#"+getCSVDate(true,true)+"#";
    }

  /**
   * Ranges come back as d:hhmmss, the same as toString.
   */
  public synchronized String getCSVDate(boolean leadingdatezero, boolean dinformat)
  /* dates as dd.mm.yyyy hh:mm:ss, or as mm/dd/yyyy hh:mm:ss if dinformat is true;
   * day, month and year with leading zeroes when leadingdatezero is true. */
    {
    if (isdate())
      {
      String retval=null;
      // A 24:00 date is printed as 00:00:00 of the next day: the fields are normalized temporarily
      // and then restored from the backup.
      if (hour==24)
        {
        synchronized(this)
          {
          backupState();
          normalize();
          retval=doReturnCSVDate(leadingdatezero,dinformat);
          restoreState();
          }
        }
      else
        {
        retval=doReturnCSVDate(leadingdatezero,dinformat);
        }
      return retval;
      }
    else
      {
      return Integer.toString(day)+":"+zFill(Integer.toString(hour),2)+zFill(Integer.toString(minute),2)+zFill(Integer.toString(second),2);
      }
    }

  public synchronized String getCSVDate(boolean leadingdatezero)
    {
    return getCSVDate(leadingdatezero,false);
    }

  public synchronized String getCSVDate()
    {
    return getCSVDate(false);
    }

  /**
   * The year is taken modulo 10000 only in the padded form.
   */
  private final String doReturnCSVDate(boolean leadingdatezero,boolean dinformat)
    {
      if (dinformat)
      return (leadingdatezero ? zFill(Integer.toString(month),2)+"/"+zFill(Integer.toString(day),2)+"/"+zFill(Integer.toString(year%10000),4):Integer.toString(month)+"/"+day+"/"+year)+" "+zFill(Integer.toString(hour),2)+":"+zFill(Integer.toString(minute),2)+":"+
        zFill(Integer.toString(second),2);
      else
      return (leadingdatezero ? zFill(Integer.toString(day),2)+"."+zFill(Integer.toString(month),2)+"."+zFill(Integer.toString(year%10000),4):Integer.toString(day)+"."+month+"."+year)+" "+zFill(Integer.toString(hour),2)+":"+zFill(Integer.toString(minute),2)+":"+
        zFill(Integer.toString(second),2);
    }

  /**
   * Unlike toString and getCSVDate, this prints hour 24 as it is stored. Ranges come out as
   * d-hh:mm:ss.
   */
  public String getLogFormatDate()
    {
    if (isdate())
      {
      return zFill(Integer.toString(year%10000),4)+"-"+zFill(Integer.toString(month),2)+"-"+zFill(Integer.toString(day),2)+" "+zFill(Integer.toString(hour),2)+":"+zFill(Integer.toString(minute),2)+":"+
        zFill(Integer.toString(second),2);
      }
    else
      {
      return Integer.toString(day)+"-"+zFill(Integer.toString(hour),2)+":"+zFill(Integer.toString(minute),2)+":"+
        zFill(Integer.toString(second),2);
      }
    }

  /**
   * Produces yyyymmddhhmmss for dates and d:hhmmss for ranges. The String constructor reads both
   * back, for ranges with non-negative days. Hour 24 is written as 00 of the next day through a
   * temporary normalize.
   */
  public String toString()
    {
    if (isdate())
      {
      String retval=null;
      if (hour==24)
        {
        synchronized(this)
          {
          backupState();
          normalize();
          retval=doReturnToStringDate();
          restoreState();
          }
        }
      else
        {
        retval=doReturnToStringDate();
        }
      return retval;
      }
    else
      {
      return Integer.toString(day)+":"+zFill(Integer.toString(hour),2)+zFill(Integer.toString(minute),2)+zFill(Integer.toString(second),2);
      }
    }

  private final String doReturnToStringDate()
    {
    return zFill(Integer.toString(year%10000),4)+zFill(Integer.toString(month),2)+zFill(Integer.toString(day),2)+zFill(Integer.toString(hour),2)+zFill(Integer.toString(minute),2)+
      zFill(Integer.toString(second),2);
    }

  /**
   * Returns a copy, and only a 24:00 copy is normalized, to 00:00 of the next day. This object
   * itself is not changed.
   */
  public EDate abandon24()
    {
    if (isrange())
      {
      throw new IllegalStateException("Hour conversion for time ranges impossible");
      }

    EDate retval=new EDate(this);

    if (retval.hour==24)
      {
      retval.normalize();
      }

    return retval;
    }

  /**
   * Returns a copy in which 00:00:00 becomes 24:00 of the previous day, walking back across month
   * and year ends: 1 March gives 24:00 on the last day of February. The copy's calc fields are not
   * recomputed; they still hold the original midnight, which is the same instant that hour 24
   * denotes.
   */
  public EDate force24()
    {
    if (isrange())
      {
      throw new IllegalStateException("Hour conversion for time ranges impossible");
      }

    EDate retval=new EDate(this);

    if (retval.hour==0&&retval.minute==0&&retval.second==0)
      {
      retval.hour=24;
      --retval.day;
      if (retval.day==0)
        {
        --retval.month;
        if (retval.month==0)
          {
          --retval.year;
          retval.month=12;
          retval.calcmonthlengths();
          }
        retval.day=retval.maxday[retval.month-1];
        }
      }

    return retval;
    }

  /**
   * Reads the fields as wall-clock time in LOCAL_ZONE, after turning 24:00 into 00:00 of the next
   * day.
   */
  public Date toDate()
    {
    EDate xx=abandon24();
    return new Date(xx.toEpoch());
    }

  /**
   * Treats the current fields as wall-clock time in tz and replaces them with the UTC wall-clock
   * time of the same instant. convertFromUTCtoTimeZone below does the reverse.
   */
  public void convertFromTimeZonetoUTC(TimeZone tz)
    {
    fromEpoch(toEpoch(tz),EDate.UTC_ZONE);
    }

    public void convertFromUTCtoTimeZone(TimeZone tz)
    {
    fromEpoch(toEpoch(EDate.UTC_ZONE),tz);
    }

}
