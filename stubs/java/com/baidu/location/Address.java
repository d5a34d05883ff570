// Stands in for the Baidu location SDK's structured address (com.baidu.location).
package com.baidu.location;

public class Address {

    public final String address;

    public Address(String address) {
        this.address = address;
    }
}
