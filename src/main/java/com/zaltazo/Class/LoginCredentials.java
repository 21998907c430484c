package com.zaltazo.Class;

/**
 * Saved email and password; the email is "" when none is saved.
 */
public class LoginCredentials {

    public String email = "";
    public String password;
}
