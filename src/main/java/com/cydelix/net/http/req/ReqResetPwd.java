/*
 * Declares an empty public class with no fields or methods of its own.
 */
package com.cydelix.net.http.req;

public class ReqResetPwd {
}
