package com.norvolia.android.beretta.gunpod2.model;

import e.b.c.x.c_2;

import java.io.Serializable;

public class LoginResponse implements Serializable {
    @c_2("id_user")
    public Integer idUser;

    @c_2("last_sync")
    public Integer lastSync;

    @c_2("uuid")
    public String uuid;

    @c_2("c")
    public Integer code;

    @c_2("login_user")
    public Boolean loginUser;

    @c_2("preferred_language")
    public String preferredLanguage;

    @c_2("firstname")
    public String firstname;

    @c_2("lastname")
    public String lastname;

}
