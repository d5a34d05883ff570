/*
 * Holds a login flag, a user id and a permission array. Callers outside the package can read these
 * values, while only package classes or subclasses can set them through the protected setters.
 */
package com.sellelor.uc.sdk;

public class UCClientUserStatus {
	private boolean isLogin;
	private String uid;
	private String[] permissions;

	public boolean hasLoggedIn() {
		return isLogin;
	}

	public String[] getPermissions() {
		return permissions;
	}

	protected void setPermissions(String[] permissions) {
		this.permissions = permissions;
	}

	protected void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	protected void setUid(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}
}
