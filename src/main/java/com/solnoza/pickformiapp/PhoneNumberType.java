/*
 * Categories a PhoneNumber can be tagged with, in declaration order.
 */
package com.solnoza.pickformiapp;

public enum PhoneNumberType {
    HOME,
    WORK,
    MOBILE,
    OTHER
}
