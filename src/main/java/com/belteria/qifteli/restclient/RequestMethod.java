/*
 * Enum constants for the HTTP verbs DELETE, GET, POST and PUT.
 */
package com.belteria.qifteli.restclient;

public enum RequestMethod {
    DELETE,
    GET,
    POST,
    PUT
}
