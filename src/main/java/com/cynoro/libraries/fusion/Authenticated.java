/*
 * Holds an access token and its token type as package-private fields.
 */
package com.cynoro.libraries.fusion;

public class Authenticated {

    String access_token;
    String token_type;
}
