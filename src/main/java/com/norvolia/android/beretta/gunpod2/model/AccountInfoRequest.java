package com.norvolia.android.beretta.gunpod2.model;

import java.io.Serializable;

public class AccountInfoRequest implements Serializable {
    public AccountInfoRequest(String username, String md5_pwd) {}
}
