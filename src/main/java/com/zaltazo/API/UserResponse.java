/*
 * Gson fills the user from the login reply, including the nested role and profile objects.
 * User.set copies the id, account id, token and profile fields into the app-wide User statics.
 */
package com.zaltazo.API;

/**
 * Server reply to login: the signed-in user with role, profile and API token.
 */
public class UserResponse extends StatusResponse {

    private User data;

    public User getData() {
        return data;
    }

    public static class User {

        private int id;
        private int accountId;
        /**
         * User.set copies this into User.token, and ApiClient.getAuthClient sends it on every
         * authorised call.
         */
        private String token;
        private boolean enabled;
        private Role role;
        /**
         * User.set reads the profile without a null check, so a login reply passed to it must
         * include the profile.
         */
        private Profile profile;

        public int getId() {
            return id;
        }

        public int getAccountId() {
            return accountId;
        }

        public String getToken() {
            return token;
        }

        public boolean getEnabled() {
            return enabled;
        }

        public Role getRole() {
            return role;
        }

        public Profile getProfile() {
            return profile;
        }
    }

    public static class Role {

        private String name;

        public String getName() {
            return name;
        }
    }

    public static class Profile {

        private String status;
        private String mobile;
        private String addressLine1;
        private String zipCode;

        public String getStatus() {
            return status;
        }

        public String getMobile() {
            return mobile;
        }

        public String getAddressLine1() {
            return addressLine1;
        }

        public String getZipCode() {
            return zipCode;
        }
    }
}
