package com.norvolia.android.beretta.gunpod2.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StaticTablesRequest implements Serializable {
    public StaticTablesRequest(String updated, String fields, Integer id_user) {
        this.username = updated;
        this.md5 = fields;
        this.idUser = id_user;
    }

    @SerializedName("username")
    public String username;

    @SerializedName("md5")
    public String md5;

    @SerializedName("id_user")
    public Integer idUser;
}
