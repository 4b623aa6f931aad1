package biz.wellenex.quarterback.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * This class is for accomplishing the differences of the used DB,
 *  either by defining the necessary functions (if they vary),
 *  or by converting to on language who must be used by all DBs.
 */

public class DBAbstractor {

	final static int JMS_MYSQL=1;
	final static int MM_MYSQL=2;
	final static int ORACLE=3;

	static int jdbcdriver=0;

	/**
	 * This class only has static methods.
	 */
	private DBAbstractor() {
	}

	/**
	 * Initializes the class, decides which driver is in use.
	 */
	public static void init(String drivername) throws SQLException {
		if(drivername.equals("org.gjt.mm.mysql.Driver") || drivername.equals("com.mysql.jdbc.Driver"))
			jdbcdriver=MM_MYSQL;
		else if(drivername.equals("gwe.sql.gweMysqlDriver"))
			jdbcdriver=JMS_MYSQL;
		else if(drivername.equals("oracle.jdbc.driver.OracleDriver"))
			jdbcdriver=ORACLE;
	}

	/**
	 * Escapes the given text with a view on binary safety, mainly for BLOBs.
	 */
	public static String escBinary(String str) {
		if (str==null)
			return null;
		StringBuffer buf=new StringBuffer();
		for (int i=0;i<str.length();i++) {
			char achar=str.charAt(i);
			switch (achar) {
				case 0: buf.append("\\0"); break;
				case '"': buf.append("\\\""); break;
				case '\'': buf.append("\\'"); break;
				case '\\': buf.append("\\\\"); break;
				default: buf.append(achar); break;
			}
		}
		return buf.toString();
	}

	/**
	 * Whitespace and other juf is thrown out for DBMS without natural
	 * sorting behaviour for national charsets.
	 * As we have lots of umlauts we cannot simply ask for a field
	 * which already has been filled this way.
	 */
	public static String makeSortString(String str) {
		StringBuffer localretval=new StringBuffer();
		for (int i=0;i<str.length();i++) {
			char achar=str.charAt(i);
			if (!(Character.isWhitespace(achar))) {
				if (Character.isUpperCase(achar))
					achar=Character.toLowerCase(achar);
				switch (achar) {
					case '\u00e4': {achar='a';} break;
					case '\u00f6': {achar='o';} break;
					case '\u00fc': {achar='u';} break;
					case '\u00df': {achar='s';} break;
				}
				localretval.append(achar);
			}
		}
		return localretval.toString();
	}

	/**
	 * Converts a String to upper case character by character.
	 */
	public static String toUpperCase(String str) {
		StringBuffer localretval=new StringBuffer();
		for (int i=0;i<str.length();i++) {
			char achar=str.charAt(i);
			localretval.append(Character.toUpperCase(achar));
		}
		return localretval.toString();
	}

	/**
	 * Returns true if the query yields no row or a zero in the first column.
	 */
	public static boolean trueOnZero(Statement sql,String str)
	 throws SQLException {
		ResultSet rs=sql.executeQuery(str);
		if (rs.next()) {
			int retval=rs.getInt(1);
			if (retval==0)
				return true;
			else
				return false;
		} else
			return true;
		}

	/**
	 * Retrieve the DBMS' actual datetime.
	 */
	public static EDate getNow(Statement sql) throws SQLException {
		ResultSet rs;
		switch(jdbcdriver) {
			case JMS_MYSQL:
			case MM_MYSQL:
				rs=sql.executeQuery("select now()");
				if (rs.next())
					return(new EDate(rs.getString(1)));
				else
					throw new SQLException("Couldn't select now()");
			case ORACLE:
				rs=sql.executeQuery("select to_char(SYSDATE,'YYYYMMDDHH24MISS') from dual");
				if (rs.next())
					return(new EDate(rs.getString(1)));
				else
					throw new SQLException("Couldn't select now()");
			default: throw new SQLException("JDBC driver not set in DBAbstractor.");
		}
		}

	/**
	 * Reading of EDates.
	 */
	public static EDate getEDate(ResultSet rs,int nr) throws SQLException {
		return(new EDate(rs.getString(nr)));
	}

	/**
	 * Getting an EDate or NULL, depending on the field in the DB.
	 */
	public static EDate getEDateOrNull(ResultSet rs,int nr) {
		try {
			return(getEDate(rs,nr));
		} catch (NullPointerException npe) {
			return(null);
		} catch (NumberFormatException nfe) {
			return(null);
		} catch (SQLException sqe) {
			return(null);
		}
	}

	/**
	 * Getting an EDate or the current time, depending on the field in the DB.
	 */
	public static EDate getEDateOrCurrent(ResultSet rs,int nr) {
		try {
			return(getEDate(rs,nr));
		} catch (NullPointerException npe) {
			return(new EDate());
		} catch (NumberFormatException nfe) {
			return(new EDate());
		} catch (SQLException sqe) {
			return(new EDate());
		}
	}

	/**
	 * Getting an EDate or a substitute, depending on the field in the DB.
	 */
	public static EDate getEDateOrAlternative(ResultSet rs,int nr,EDate exist) {
		try {
			return(getEDate(rs,nr));
		} catch (Exception e) {
			return(exist);
		}
	}

	/**
	 * Getting an EDate or a copied substitute, depending on the field in the DB.
	 */
	public static EDate getEDateOrCopiedAlternative(ResultSet rs,int nr,EDate exist) {
		try {
			return(getEDate(rs,nr));
		} catch (Exception e) {
			return(new EDate(exist));
		}
	}

	/**
	 * Putting an EDate into a Map if available.
	 */
	public static void putEDateIfAvailable(Map map,Object key,ResultSet rs,int nr) {
		try {
			map.put(key,getEDate(rs,nr));
		} catch (Exception e) {
		}
	}

	/**
	 * Putting an EDate into a Map.
	 */
	public static void putEDate(Map map,Object key,ResultSet rs,int nr) {
		try {
			map.put(key,getEDate(rs,nr));
		} catch (SQLException sqe) {
			throw new NullPointerException("SQE originally: "+sqe);
		}
	}

	/**
	 * Returns the standard now() for all dbs.
	 * Standard? Now forget it! The way ahead is even longer than SQL...
	 */
	public static String nowLiteral() {
		switch(jdbcdriver) {
			case JMS_MYSQL:
			case MM_MYSQL: return("now()");
			case ORACLE: return("SYSDATE");
		}
		return(null);
	}

	/**
	 * Handles formatting of EDates.
	 */
	public static String sqlDate(EDate ed) {
		switch(jdbcdriver) {
			case JMS_MYSQL:
			case MM_MYSQL: return(ed.toString());
			case ORACLE: return("to_date("+ed.toString()+",'YYYYMMDDHH24MISS')");
		}
		throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
	}

	/**
	 * To be used for DB natural non-EDate dates.
	 */
	public static String charDate(String raw) {
		switch(jdbcdriver) {
			case JMS_MYSQL:
			case MM_MYSQL: return(raw);
			case ORACLE: return("to_char("+raw+",'YYYYMMDDHH24MISS')");
		}
		throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
	}

	/**
	 * To be used for EDates only.
	 */
	public static String charDate(EDate ed) {
		if(ed==null)
			return(null);
		switch(jdbcdriver) {
			case JMS_MYSQL:
			case MM_MYSQL: return(ed.toString());
			case ORACLE: return("to_char("+ed.toString()+",'YYYYMMDDHH24MISS')");
		}
		throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
	}

	/**
	 * Delivers the hour of an timestamp.
	 */
	public static String hourOf(String raw) {
		switch(jdbcdriver) {
			case JMS_MYSQL:
			case MM_MYSQL: return("hour("+raw+")");
			case ORACLE: return("to_char("+raw+",'HH24')");
		}
		throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
	}

	/**
	 * Delivers the minute of an timestamp.
	 */
	public static String minuteOf(String raw) {
		switch(jdbcdriver) {
			case JMS_MYSQL:
			case MM_MYSQL: return("minute("+raw+")");
			case ORACLE: return("to_char("+raw+",'MI')");
		}
		throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
	}

	/**
	 * Delivers the second of an timestamp.
	 */
	public static String secondOf(String raw) {
		switch(jdbcdriver) {
			case JMS_MYSQL:
			case MM_MYSQL: return("second("+raw+")");
			case ORACLE: return("to_char("+raw+",'SS')");
		}
		throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
	}

	/**
	 * Delivers the year of an timestamp.
	 */
	public static String yearOf(String raw) {
		switch(jdbcdriver) {
			case JMS_MYSQL:
			case MM_MYSQL: return("year("+raw+")");
			case ORACLE: return("to_char("+raw+",'YYYY')");
		}
		throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
	}

	/**
	 * Delivers the number of the day in year of an timestamp (1...).
	 */
	public static String dayOfYearOf(String raw) {
		switch(jdbcdriver) {
			case JMS_MYSQL:
			case MM_MYSQL: return("dayofyear("+raw+")");
			case ORACLE: return("to_char("+raw+",'DDD')");
		}
		throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
	}

	/**
	 * Equal string or required NULL. Null string is no match.
	 */
	public static String esrq(String field, String parameter) {
		switch(jdbcdriver) {
			case JMS_MYSQL:
			case MM_MYSQL: return(field+"='"+parameter+"'");
			case ORACLE: if (parameter==null||parameter.length()==0)
				return("("+field+" is null or "+field+"='')");
			else
				return(field+"='"+parameter+"'");
		}
		throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
	}


	/**
	 * Equal string or possible NULL.
	 */
	public static String esrp(String parameter) {
		switch(jdbcdriver) {
			case JMS_MYSQL:
			case MM_MYSQL: return(parameter);
			case ORACLE: if (parameter==null)
				return("");
			else
				return(parameter);
		}
		throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
	}

	/**
	 * Straight join or empty.
	 */
	public static String straightJoin() {
		switch(jdbcdriver) {
			case JMS_MYSQL:
			case MM_MYSQL: return("straight_join");
			case ORACLE: return("");
		}
		throw new IllegalStateException("JDBC driver not set in DBAbstractor.");
	}

}
