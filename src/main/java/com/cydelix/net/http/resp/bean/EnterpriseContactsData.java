package com.cydelix.net.http.resp.bean;

public class EnterpriseContactsData {
}
