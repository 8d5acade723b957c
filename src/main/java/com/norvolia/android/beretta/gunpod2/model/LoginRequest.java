package com.norvolia.android.beretta.gunpod2.model;

import e.b.c.x.c_2;

import java.io.Serializable;

public class LoginRequest implements Serializable {

    public LoginRequest(String username, String md5_pwd, String md5, String uuid) {
        this.username = username;
        this.md5Pwd = md5_pwd;
        this.md5 = md5;
        this.uuid = uuid;
    }

    @c_2("username")
    public String username;

    @c_2("md5_pwd")
    public String md5Pwd;

    @c_2("md5")
    public String md5;

    @c_2("uuid")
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
