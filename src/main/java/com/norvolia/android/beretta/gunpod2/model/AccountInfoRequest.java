/*
 * Request body for getAccountInfo: Gson writes the two fields under the keys username and md5_pwd,
 * and the constructor stores its arguments as given.
 */
package com.norvolia.android.beretta.gunpod2.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AccountInfoRequest implements Serializable {
    public AccountInfoRequest(String username, String md5_pwd) {
        this.username = username;
        this.md5Pwd = md5_pwd;
    }

    @SerializedName("username")
    public String username;

    @SerializedName("md5_pwd")
    public String md5Pwd;
}
