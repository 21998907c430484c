package com.zaltazo.Class;

/**
 * The guest who charges without an account, kept while the app runs.
 */
public class Guest {

    public static String email = "";
    public static String mobile = "";
    public static String address = "";
    public static String zipCode = "";
    public static boolean charging = false;
}
