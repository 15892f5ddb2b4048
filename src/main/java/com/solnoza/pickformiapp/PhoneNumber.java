/*
 * Pairs a phone number string with a PhoneNumberType category; both fields are public and mutable.
 */
package com.solnoza.pickformiapp;

public class PhoneNumber {
    public String Number;
    public PhoneNumberType Type;

    public PhoneNumber(String number, PhoneNumberType type){
        Number = number;
        Type = type;
    }
}
