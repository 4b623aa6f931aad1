package biz.wellenex.quarterback.gjsa;

import java.util.List;

/**
   This is a handler for results of GJSA burst replies.
   Create an subclass instance of this and register with a
   BurstReceiverHandler by setBurstReceiver.
 **/
public abstract class BurstReceiver
{
  /** Handle a burst part, that means, add this to the results
      known until now.
      @param seq  The burst sequence
      @param parts  The parts that are added as result.
   **/
  public abstract void handleResultPart(int seq, List parts);
  /** Signal the end of a burst.
      @param seq  The burst sequence
   **/
  public void burstEnd(int seq) {}
  /** Signal the stopping of a burst.
      @param seq  The burst sequence
      @param stopped  The stopping detail.
   **/
  public void burstStopped(int seq, Object stopped) {}
  /** Signal one burst error.
      @param seq  The burst sequence
      @param error  The error detail.
   **/
  public void burstError(int seq, Object error) {}
}
