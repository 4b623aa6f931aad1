package biz.wellenex.quarterback.util;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ConcurrentModificationException;
import java.util.Random;

/**
  * Allows locking rows against parallel updates from
  * another connection without utilizing table locks.
  * A lock is an entry in a dedicated table; inserting an already
  * existing entry fails, which serves as a semaphore.
  */
public final class RowLock
{

/**
  * This is the table the information about locks are kept in.
  */
public static final String TABLENAME="rowlocktable";

private RowLock() {}

/**
  * This clears the locktable. As long as no locks are held,
  * the locktable should always be empty.
  *
  * @return The number of rows deleted from the rowlocktable.
  *         If it is 0, the state was ok.
  */
public static final int checkIntegrity(Statement stmt) throws SQLException
{
  return stmt.executeUpdate("delete from "+TABLENAME);
}

private static final Random rndgen = new Random();

/**
  * locks a row.
  * If the row is already locked, this either waits until it is free
  * (waitforsemaphore set) or throws a ConcurrentModificationException.
  */
public static final void lock(Statement stmt,String table,int row,boolean waitforsemaphore) throws SQLException
{
  boolean semreached;
  do
  {
    try
    {
      PreparedStatement ps=stmt.getConnection().prepareStatement("insert into "+TABLENAME+" (tablename,rownr) values (?,?)");
      try
      {
        ps.setString(1,String.valueOf(table));
        ps.setInt(2,row);
        ps.executeUpdate();
      }
      finally
      {
        ps.close();
      }
      semreached=true;
    }
    catch(SQLException e)
    {
      if (e.getSQLState() == null || !e.getSQLState().startsWith("23")) throw e; // only a held lock is waited for
      if (!waitforsemaphore) throw new ConcurrentModificationException();
      semreached=false;
      try
      {
        int sleeptime=200+(rndgen.nextInt()/21474836); // random somewhere between 100 and 300 ms
        Thread.sleep(sleeptime); 
      }
      catch (InterruptedException ie)
      {}
    }
  }
  while (!semreached);
}

public static final void lock(Statement stmt,String table,int row) throws SQLException
{
  lock(stmt,table,row,true);
}

/**
  * unlocks a row by removing its entry from the locktable.
  */
public static final void unlock(Statement stmt,String table,int row) throws SQLException
{
  PreparedStatement ps=stmt.getConnection().prepareStatement("delete from "+TABLENAME+" where tablename=? and rownr=?");
  try
  {
    ps.setString(1,String.valueOf(table));
    ps.setInt(2,row);
    ps.executeUpdate();
  }
  finally
  {
    ps.close();
  }
}

/**
  * Lock method for an entire table.
  */
public static final void lock(Statement stmt,String table,boolean waitforsemaphore) throws SQLException
{
  lock(stmt,table,-1,waitforsemaphore);
}

/**
  * Lock method for an entire table, waiting until the lock is free.
  */
public static final void lock(Statement stmt,String table) throws SQLException
{
  lock(stmt,table,-1);
}

/**
  * Unlock method for an entire table.
  */
public static final void unlock(Statement stmt,String table) throws SQLException
{
  unlock(stmt,table,-1);
}

}
