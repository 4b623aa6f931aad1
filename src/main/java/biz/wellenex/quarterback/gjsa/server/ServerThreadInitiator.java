package biz.wellenex.quarterback.gjsa.server;

/**
   The hook a GJSAServer is given for the threads of its connections;
   derive from it to prepare them in an application's own way.
 **/
public class ServerThreadInitiator {

	public ServerThreadInitiator () {
	}

}
