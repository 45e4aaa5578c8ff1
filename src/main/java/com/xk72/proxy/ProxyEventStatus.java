package com.xk72.proxy;

/**
 * Where a transaction got to.
 */
public enum ProxyEventStatus {
   /**
    * Names match ignoring case in Transaction.parseStatus.
    */
   COMPLETE
}
