package com.zaltazo.Class;

import com.zaltazo.API.UserResponse;

/**
 * The signed-in driver, kept for the whole app while it runs.
 */
public class User {

    public static int userId = 0;
    public static int accountId = 0;
    public static Address address = new Address();
    public static String token = "";
    public static double balance = 0;

    private static boolean signedIn = false;

    /**
     * @return true while a user is signed in
     */
    public static boolean session() {
        return signedIn;
    }

    /**
     * Keeps the user the login call returned.
     *
     * @param signedIn whether the user counts as signed in from now on (session() returns it)
     */
    public static void set(UserResponse.User user, boolean signedIn) {
        userId = user.getId();
        accountId = user.getAccountId();
        token = user.getToken();
        address = new Address();
        address.mobile = user.getProfile().getMobile();
        address.addressLine1 = user.getProfile().getAddressLine1();
        address.zipCode = user.getProfile().getZipCode();
        User.signedIn = signedIn;
    }

    /**
     * Signs the user out: forgets the user and the token.
     */
    public static void clear() {
        userId = 0;
        accountId = 0;
        address = new Address();
        token = "";
        balance = 0;
        signedIn = false;
    }
}
