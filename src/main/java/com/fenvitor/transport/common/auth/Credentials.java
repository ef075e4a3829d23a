package com.fenvitor.transport.common.auth;

/**
 * Credentials sent with every request as the X-USER and X-TOKEN headers.
 */
public interface Credentials {

    String getUser();

    String getToken();
}
