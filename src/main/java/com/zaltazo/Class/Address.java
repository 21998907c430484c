package com.zaltazo.Class;

/**
 * A postal address with its phone number.
 */
public class Address {

    public String addressLine1 = "";
    public String zipCode = "";
    public String mobile = "";
}
