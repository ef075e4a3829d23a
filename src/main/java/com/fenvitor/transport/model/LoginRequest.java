package com.fenvitor.transport.model;

/**
 * Signs in with the credentials of the client; the body is empty.
 */
public class LoginRequest extends GenericRequest {

    @Override
    public String getResourcePath() {
        // The class adds no fields, so it puts nothing of its own in the body.
        return "/user/login";
    }
}
