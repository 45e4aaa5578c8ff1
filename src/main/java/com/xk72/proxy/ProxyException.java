package com.xk72.proxy;

/**
 * The failure recorded on a transaction.
 */
public class ProxyException extends Exception {
   /**
    * Only a message is kept; no cause is attached.
    */
   public ProxyException(String message) {
      super(message);
   }
}
