/*
 * HTTP verbs for NetConnection.sendRequest; POST and PUT send a form body.
 */
package com.velvovik.library.net;

public enum RequestMethod {
    GET, POST, PUT, DELETE
}
