/*
 * Sends the login call: a POST of the LoginRequest's JSON to /user/login. doOperation adds the
 * provider's credentials as headers, parses the reply with the login parser and closes the
 * response once parsing succeeds.
 */
package com.fenvitor.transport.internal;

import com.fenvitor.transport.common.auth.CredentialsProvider;
import com.fenvitor.transport.common.comm.ServiceClient;
import com.fenvitor.transport.common.parser.ResponseParsers;
import com.fenvitor.transport.common.utils.CodingUtils;
import com.fenvitor.transport.model.GenericResult;
import com.fenvitor.transport.model.HttpMethod;
import com.fenvitor.transport.model.LoginRequest;
import com.fenvitor.transport.model.LoginResult;

public class UserOperation extends Operation {

    public UserOperation(ServiceClient client, CredentialsProvider credsProvider) {
        super(client, credsProvider);
    }

    /**
     * Signs in with the credentials that the provider holds.
     */
    public GenericResult<LoginResult> login(LoginRequest request) {
        CodingUtils.assertParameterNotNull(request.getEndpoint(), "Endpoint");
        // false closes the response after parsing, since LoginResult holds no stream.
        return doOperation(jsonRequest(request, HttpMethod.POST), ResponseParsers.loginResponseParser, false);
    }
}
