package com.fenvitor.transport.common.auth;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Holds the credentials that all operations of a client read; switching them affects every
 * later request.
 */
@Data
@AllArgsConstructor
public class CredentialsProvider {

    /**
     * Volatile so a switch made on one thread is seen by requests running on other threads.
     */
    private volatile Credentials credentials;
}
