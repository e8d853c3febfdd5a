/*
 * A Gson target for the member rules: apps holds one MemberApps per member, each with app rules,
 * schedules and feature switches.
 */
package com.e2w.ptl.PhoneTimeLimitChild.utils;

/**
 * The "memberdetails" object of the server's reply: the member's rules.
 */
public class MemberDetails {
    /**
     * Null when the reply has no "apps" key.
     */
    private MemberApps[] apps;

    public MemberApps[] getApps() {
        return apps;
    }

    /**
     * The rules of one member: the apps, the schedules and the feature switches ("ON"/"OFF").
     */
    public static class MemberApps {
        private Appdetails[] appdetails;
        private Schedule[] schedule;
        /**
         * The underscore names match the JSON keys, because Gson maps fields by their names unless
         * told otherwise.
         */
        private String manager_subscription_status;
        private String appblockerstatus;
        private String dailylimitstatus;
        private String schedulerstatus;
        private String autorestrictnewapp;

        public Appdetails[] getAppdetails() {
            return appdetails;
        }

        public Schedule[] getSchedule() {
            return schedule;
        }

        public String getManager_subscription_status() {
            return manager_subscription_status;
        }

        public String getAppblockerstatus() {
            return appblockerstatus;
        }

        public String getDailylimitstatus() {
            return dailylimitstatus;
        }

        public String getSchedulerstatus() {
            return schedulerstatus;
        }

        public String getAutorestrictnewapp() {
            return autorestrictnewapp;
        }
    }
}
