/*
 * Body for deleteServerContact; it declares no fields to send.
 */
package com.cydelix.http.biz.req;

public class ContactDeleteReq {
}
