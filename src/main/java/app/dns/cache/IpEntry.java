/*
 * Holds one address string of a HostRecord, serialized along with it.
 */
package app.dns.cache;

import java.io.Serializable;

public class IpEntry implements Serializable {
  public final String ip; //一条IP地址
  public int ttl;

  public IpEntry(String ip, long ttlInSeconds) {
    this.ip = ip;
  }
}
