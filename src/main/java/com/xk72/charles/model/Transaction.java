/*
 * Mutable record of one HTTP exchange, read and written through Lombok-generated getters and
 * setters. Beyond the plain fields, setURL splits a URL into protocol, host, port, path and query,
 * and getFile joins path and query back together. appendNotes adds lines to the notes, and
 * parseStatus maps text to a ProxyEventStatus.
 */
package com.xk72.charles.model;

import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import lombok.Getter;
import lombok.Setter;

import java.net.InetAddress;
import java.net.URL;
import java.util.Date;

/**
 * One HTTP request and its response, with the connection details and times around them.
 */
@Getter
@Setter
public class Transaction {
   private ProxyEventStatus status;
   private String method;
   private String protocolVersion;
   private String protocol;
   private String host;
   /**
    * -1 means no explicit port, the same value URL.getPort() returns, so a fresh transaction and
    * one set from a URL without a port agree.
    */
   private int port = -1;
   private int actualPort;
   private String path;
   private String query;
   private InetAddress remoteAddress;
   private InetAddress clientAddress;
   private Date startTime;
   private Date requestBeginTime;
   private Date requestCompleteTime;
   private Date responseBeginTime;
   private Date endTime;
   private Long dnsDuration;
   private Long connectDuration;
   private Long sslDuration;
   private String sslProtocol;
   private String cipherSuite;
   private String alpnProtocol;
   private Fields requestHeader;
   private int requestHeaderSize;
   private long requestSize;
   private byte[] requestBody;
   private boolean requestBodyDecoded;
   private Fields responseHeader;
   private int responseHeaderSize;
   private long responseSize;
   private byte[] responseBody;
   private boolean responseBodyDecoded;
   private boolean tunnel;
   private boolean keptAlive;
   private boolean webSocket;
   private String notes;
   private ProxyException exception;

   /**
    * Overwrites all five parts, so a URL without a query sets query back to null.
    */
   public void setURL(URL url) {
      this.protocol = url.getProtocol();
      this.host = url.getHost();
      this.port = url.getPort();
      this.path = url.getPath();
      this.query = url.getQuery();
   }

   /**
    * The path and query as a request line carries them.
    */
   public String getFile() {
      // Path /search with query q=1 gives /search?q=1; a null query gives the path alone, while an
      // empty query still adds '?'.
      return this.query == null ? this.path : this.path + "?" + this.query;
   }

   public void appendNotes(String text) {
      // Notes "a" and then "b" give "a\nb".
      this.notes = this.notes == null ? text : this.notes + "\n" + text;
   }

   /**
    * Names match ignoring case, so "complete" gives COMPLETE; null or an unknown name throws
    * IllegalArgumentException.
    */
   public static ProxyEventStatus parseStatus(String text) {
      for(ProxyEventStatus status : ProxyEventStatus.values()) {
         if(status.name().equalsIgnoreCase(text)) {
            return status;
         }
      }
      throw new IllegalArgumentException("Unknown status: " + text);
   }
}
