package biz.wellenex.quarterback.gjsa.server;

import java.util.List;

/**
 * This is really something which shall be implemented
 * by the main server to have special commands to each
 * main server type.
 */
public interface InitialExecutorAdder{

 public List getThisStateExecutors(ServerThreadBase stb);

 /**
  * An empty list is allowed if the state doesn't add any executors.
  */
 public List getAllStateExecutors(ServerThreadBase stb);

}
