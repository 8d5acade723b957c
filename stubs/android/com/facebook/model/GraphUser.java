package com.facebook.model;

/** Stand-in for the Facebook SDK's Graph API user (see com.facebook.Request.newMeRequest). */
public interface GraphUser {
    String getName();
}
