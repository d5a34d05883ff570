/*
 * Has a single constant that marks a value as a phone number.
 */
package com.tang.gnettangsdkui.entity;

public enum PhoneNumberType {
    PhoneNumber;
}
