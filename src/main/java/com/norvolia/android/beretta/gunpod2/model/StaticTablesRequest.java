/*
 * Request body for syncStaticTables, which Gson writes as username, md5 and id_user. idUser is
 * boxed, so a null argument stays null, and by default Gson leaves null fields out of the JSON.
 */
package com.norvolia.android.beretta.gunpod2.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StaticTablesRequest implements Serializable {
    public StaticTablesRequest(String username, String md5, Integer id_user) {
        this.username = username;
        this.md5 = md5;
        this.idUser = id_user;
    }

    @SerializedName("username")
    public String username;

    @SerializedName("md5")
    public String md5;

    @SerializedName("id_user")
    public Integer idUser;
}
