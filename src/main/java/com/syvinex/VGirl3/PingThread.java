package com.syvinex.VGirl3;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** Sends a request to the server. */
class PingThread extends Thread {
  private final ContentQueue owner;
  /** Creates a worker thread.
   * @param owner the queue that started the request */
  PingThread(ContentQueue owner){
    this.owner = owner;
  }
  public void run(){
    // Sends one request. The response code is read only so the request completes; the body and any
    // error are ignored. If open fails, con stays null, and the close in finally throws, which is
    // caught.
    HttpConnection con = null;
    try {
        String serverName = "http://dev.vendor.example/vboynostream/index.jsp";           
          con = (HttpConnection)Connector.open(serverName);
          con.setRequestProperty("Content-Type", "application/binary");
          con.setRequestProperty("Accept", "application/binary");
          con.setRequestProperty("Connection", "close");
        con.setRequestProperty("Operator", "German VGirl3.0");
        con.getResponseCode();  
      } catch (Exception e) {
        // fail silently
      } finally {
        try {
          con.close();
          con = null;
        } catch (Exception e) {
          // fail silently
        }        
      }
  }
}
