/*
 * Result of getClusterStatus; with no fields, the parsed object holds nothing.
 */
package com.cydelix.http.biz.resp;

public class ClusterStatusResp {
}
