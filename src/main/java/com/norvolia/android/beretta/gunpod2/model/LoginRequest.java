/*
 * Request body for loginUser, which Gson writes with the four keys username, md5_pwd, md5 and
 * uuid. The constructor copies its arguments unchanged, and toString prints each field under its
 * JSON key, showing a null field as null.
 */
package com.norvolia.android.beretta.gunpod2.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LoginRequest implements Serializable {

    public LoginRequest(String username, String md5_pwd, String md5, String uuid) {
        this.username = username;
        this.md5Pwd = md5_pwd;
        this.md5 = md5;
        this.uuid = uuid;
    }

    @SerializedName("username")
    public String username;

    @SerializedName("md5_pwd")
    public String md5Pwd;

    @SerializedName("md5")
    public String md5;

    @SerializedName("uuid")
    public String uuid;

    @Override
    public String toString() {
        return "LoginRequestModel{" +
                "username='" + username + '\'' +
                ", md5_pwd='" + md5Pwd + '\'' +
                ", md5='" + md5 + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
