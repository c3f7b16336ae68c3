/*
 * Holds the address, proxy and socket address of one connection path in final fields. equals and
 * hashCode both cover all three fields, so equal routes hash alike and can be used as keys.
 */
package com.dalneno.http2;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * The address, proxy and socket address used to reach an origin server.
 */
public final class Route {
  final Address address;
  final Proxy proxy;
  final InetSocketAddress socketAddress;

  /**
   * Rejects a null argument at once with a NullPointerException, so later methods can dereference
   * all three fields without checks.
   */
  public Route(Address address, Proxy proxy, InetSocketAddress socketAddress) {
    if (address == null) {
      throw new NullPointerException("address == null");
    }
    if (proxy == null) {
      throw new NullPointerException("proxy == null");
    }
    if (socketAddress == null) {
      throw new NullPointerException("inetSocketAddress == null");
    }
    this.address = address;
    this.proxy = proxy;
    this.socketAddress = socketAddress;
  }

  public Address address() {
    return address;
  }

  /**
   * Returns the {@link Proxy} of this route.
   */
  public Proxy proxy() {
    return proxy;
  }

  public InetSocketAddress socketAddress() {
    return socketAddress;
  }

  /**
   * Returns true if this route tunnels HTTPS through an HTTP proxy.
   */
  public boolean requiresTunnel() {
    // Direct and SOCKS proxies return false, as do plain addresses without an SSL socket factory.
    return address.sslSocketFactory != null && proxy.type() == Proxy.Type.HTTP;
  }

  @Override public boolean equals(Object obj) {
    if (obj instanceof Route) {
      Route other = (Route) obj;
      return address.equals(other.address)
          && proxy.equals(other.proxy)
          && socketAddress.equals(other.socketAddress);
    }
    return false;
  }

  /**
   * Uses the standard 17/31 fold over the same three fields that equals compares.
   */
  @Override public int hashCode() {
    int result = 17;
    result = 31 * result + address.hashCode();
    result = 31 * result + proxy.hashCode();
    result = 31 * result + socketAddress.hashCode();
    return result;
  }
}
