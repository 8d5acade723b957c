package com.norvolia.android.beretta.gunpod2.model;

import java.io.Serializable;

public class StaticTablesRequest implements Serializable {
    public StaticTablesRequest(String updated, String fields, Integer id_user) {}
}
