package com.dalneno.http2;

import javax.net.ssl.SSLSocketFactory;

/**
 * The origin server a {@link Route} leads to. The SSL socket factory is null for plain HTTP.
 */
public final class Address {
  final SSLSocketFactory sslSocketFactory;

  public Address(SSLSocketFactory sslSocketFactory) {
    this.sslSocketFactory = sslSocketFactory;
  }
}
