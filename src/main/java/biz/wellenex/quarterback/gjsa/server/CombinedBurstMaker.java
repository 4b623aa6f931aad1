package biz.wellenex.quarterback.gjsa.server;

import java.sql.SQLException;
import java.util.List;

/**
 * Combines multiple BurstMakers. A continuation is only taken
 * from the current burstmaker if it starts directly after the
 * last returned element; any other start is passed to the
 * first burstmaker.
 */
public class CombinedBurstMaker
extends BurstMaker{

 private BurstMaker[] burstmakers;

 /** The number of the current BurstMaker */
 private int currentbm;

 /** The number in the current BurstMaker */
 private int currentinnerstart;

 /** 
  * The outer start position expected for a linear continuation.
  */
 private int nextouterstart;

 public CombinedBurstMaker(List burstmakers){
  this.currentbm = 0;
  this.currentinnerstart = 0;
  this.nextouterstart = 0;
  if (burstmakers.size() < 1){
   throw new IllegalStateException("error.atleastoneburstmakerneeded");
  }
  this.burstmakers = new BurstMaker[burstmakers.size()];
  for (int i = 0; i < burstmakers.size(); i++){
   this.burstmakers[i] = (BurstMaker) burstmakers.get(i);
  }
 }

 public CombinedBurstMaker(BurstMaker[] burstmakers){
  this.currentbm = 0;
  this.currentinnerstart = 0;
  if (burstmakers.length < 1){
   throw new IllegalStateException("error.atleastoneburstmakerneeded");
  }
  this.burstmakers = burstmakers;
 }

 public List getReplyPart(int start, int num)
 throws SQLException{
  if (start != nextouterstart){
   return burstmakers[0].getReplyPart(start, num);
  }

  List retval = burstmakers[currentbm].getReplyPart(currentinnerstart, num);
  currentinnerstart += num;
  nextouterstart += num;

  while (retval.size() < num && currentbm < burstmakers.length - 1){
   currentbm++;
   currentinnerstart = 0;
   List r2 = burstmakers[currentbm].getReplyPart(currentinnerstart, num - retval.size() );
   currentinnerstart += num - retval.size();
   retval.addAll(r2);
  }

  return retval;
 }

 /**
  * The call is linearcontinuable if one of the burstmakers is.
  */
 public boolean linearContinueable(){
  for (int i = currentbm; i < burstmakers.length; i++){
   if (burstmakers[i].linearContinueable() ){
    return true;
   }
  }
  return false;
 }

}
