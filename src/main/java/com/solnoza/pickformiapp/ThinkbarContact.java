/*
 * Plain mutable record for one contact; ContactsLoader fills Name and Email.
 */
package com.solnoza.pickformiapp;

import java.util.List;

public class ThinkbarContact {
    public String Name;
    public List<PhoneNumber> PhoneNumbers;
    public List<String> Email;
}
