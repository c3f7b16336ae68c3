package com.dalneno.http2;

/**
 * Responds to authentication challenges from the remote web or proxy server.
 * Implementations should build a new request to respond to the challenge, or
 * return null if no credentials are available.
 */
public interface Authenticator {

  /**
   * Returns a request that includes a suitable authorization header for the
   * {@code response} to {@code route}, or null if no further attempts should be made.
   */
  Request authenticate(Route route, Response response);

  /** An authenticator that knows no credentials and makes no attempt to authenticate. */
  Authenticator NONE = new Authenticator() {
    @Override
    public Request authenticate(Route route, Response response) {
      // Returning null tells the caller to stop retrying and keep the challenge response.
      return null;
    }
  };
}
