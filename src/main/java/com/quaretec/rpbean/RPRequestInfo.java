package com.quaretec.rpbean;

/**
* Wrapper class for various infos that are used when dispatching a request
* to a server.
*
* @see com.quaretec.rpbean.RPManager
* @see com.quaretec.rpbean.RPServer
*
*/
class RPRequestInfo {

  // login information
  String userName;
  String password;
  int timeout;

  RPServerInfo serverInfo;

  RPServer server;
  boolean secureConnection;

  // dispatch info
  String campaignPackageName;
  boolean forLogin;
  long dispatchGroupVersion;
  
  long deadline;

  RPManager manager;

  RPRequestInfo(RPManager mgr) {
    manager = mgr;
  }

  void setServerInfo(RPServerInfo info) {
    serverInfo = info;
  
    // A null info leaves the previous server in place.
    if (info != null)
      server = info.server;
  }
  
  RPSocketFactory getSocketFactory() throws RPServerException {
    // The secure branch needs serverInfo to be set first, or it throws NullPointerException.
    if (secureConnection)
      return serverInfo.getSecureSocketFactory(manager.socketFactory);
    else
      return manager.socketFactory;
    
  }

}
