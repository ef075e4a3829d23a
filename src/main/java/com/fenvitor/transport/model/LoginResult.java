/*
 * Reply data of a login: the user name that was signed in.
 */
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class LoginResult {

    private String user;
}
