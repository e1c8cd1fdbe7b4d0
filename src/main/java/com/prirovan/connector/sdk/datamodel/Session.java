package com.prirovan.connector.sdk.datamodel;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * A global or service session: {"id", "user": {...}, "masterdata": {"email", "first_name",
 * "last_name"}}; the master data comes with validated service sessions.
 */
public class Session {

    private String id;
    private User user;
    private Masterdata masterdata;

    public String getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public Masterdata getMasterdata() {
        return masterdata;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

    public static class Masterdata {

        private String email;
        private String first_name;
        private String last_name;

        public String getEmail() {
            return email;
        }

        public String getFirst_name() {
            return first_name;
        }

        public String getLast_name() {
            return last_name;
        }

        @Override
        public String toString() {
            return ModelPrinter.printCompleteObject(this);
        }
    }
}
