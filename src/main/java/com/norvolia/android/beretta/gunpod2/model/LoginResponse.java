/*
 * Gson target for the loginUser reply, where the short key c fills code. All fields are boxed
 * types, so a key missing from the reply leaves its field null rather than zero or false.
 */
package com.norvolia.android.beretta.gunpod2.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LoginResponse implements Serializable {
    @SerializedName("id_user")
    public Integer idUser;

    @SerializedName("last_sync")
    public Integer lastSync;

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("c")
    public Integer code;

    @SerializedName("login_user")
    public Boolean loginUser;

    @SerializedName("preferred_language")
    public String preferredLanguage;

    @SerializedName("firstname")
    public String firstname;

    @SerializedName("lastname")
    public String lastname;

}
