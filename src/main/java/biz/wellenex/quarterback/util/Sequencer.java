package biz.wellenex.quarterback.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Named sequences of row numbers, stored in the table
  * <code>sequencetable (name, lastnr)</code>; increments are guarded by a {@link RowLock}.
  */
public final class Sequencer
{
private Sequencer() {}

public static final String TABLENAME="sequencetable";
private static final String LOCKPREFIX="SEQ-";

/** Removes the sequence locks left behind by a crashed program.
  * @return the number of locks removed
  */
public static int checkIntegrity(Statement stmt) throws SQLException
{
  return update(stmt,"delete from "+RowLock.TABLENAME+" where tablename like ?",new Object[]{LOCKPREFIX+"%"});
}

/** Creates the sequence unless it exists. */
public static void create(Statement stmt,String name) throws SQLException
{
  RowLock.lock(stmt,LOCKPREFIX+name,true);
  try
  {
    PreparedStatement ps=stmt.getConnection().prepareStatement("select lastnr from "+TABLENAME+" where name=?");
    try
    {
      ps.setString(1,name);
      ResultSet rs=ps.executeQuery();
      if (!rs.next()) update(stmt,"insert into "+TABLENAME+" (name,lastnr) values (?,?)",new Object[]{name,new Integer(0)});
    }
    finally
    {
      ps.close();
    }
  }
  finally
  {
    RowLock.unlock(stmt,LOCKPREFIX+name);
  }
}

/** Drops the sequence if it exists. */
public static void drop(Statement stmt,String name) throws SQLException
{
  update(stmt,"delete from "+TABLENAME+" where name=?",new Object[]{name});
}

/** @return the next number of the sequence, 1 for a new one */
public static int getNext(Statement stmt,String name) throws SQLException
{
  RowLock.lock(stmt,LOCKPREFIX+name,true);
  try
  {
    update(stmt,"update "+TABLENAME+" set lastnr=lastnr+1 where name=?",new Object[]{name});
    PreparedStatement ps=stmt.getConnection().prepareStatement("select lastnr from "+TABLENAME+" where name=?");
    try
    {
      ps.setString(1,name);
      ResultSet rs=ps.executeQuery();
      if (!rs.next()) throw new SQLException("Sequence "+name+" does not exist");
      return rs.getInt(1);
    }
    finally
    {
      ps.close();
    }
  }
  finally
  {
    RowLock.unlock(stmt,LOCKPREFIX+name);
  }
}

// runs an update with the given parameters
private static int update(Statement stmt,String sql,Object[] params) throws SQLException
{
  PreparedStatement ps=stmt.getConnection().prepareStatement(sql);
  try
  {
    for (int i=0;i<params.length;i++) ps.setObject(i+1,params[i]);
    return ps.executeUpdate();
  }
  finally
  {
    ps.close();
  }
}
}
