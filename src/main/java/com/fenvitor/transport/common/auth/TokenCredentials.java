/*
 * Immutable user and token pair; Lombok's @Value generates the getters Credentials needs.
 */
package com.fenvitor.transport.common.auth;

import lombok.Value;

@Value
public class TokenCredentials implements Credentials {

    String user;

    String token;
}
