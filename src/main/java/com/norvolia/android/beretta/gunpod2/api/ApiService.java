package com.norvolia.android.beretta.gunpod2.api;

import com.norvolia.android.beretta.gunpod2.model.AccountInfoRequest;
import com.norvolia.android.beretta.gunpod2.model.LoginRequest;
import com.norvolia.android.beretta.gunpod2.model.LoginResponse;
import com.norvolia.android.beretta.gunpod2.model.StaticTablesRequest;

import f.a.n_2;

import i.e0;
import i.g0;
import i.z;

import l.z.e_2;
import l.z.j_2;
import l.z.m_2;
import l.z.o;
import l.z.q;
import l.z.u;

public interface ApiService {
    @m_2("sync/login_user.php")
    n_2<LoginResponse> loginUser(@l.z.a LoginRequest request);

    @m_2("public/get_account_info.php")
    n_2<String> getAccountInfo(@l.z.a AccountInfoRequest request);

    @m_2("sync/sync_static_tables.php")
    n_2<String> syncStaticTables(@l.z.a StaticTablesRequest request);

    @m_2("sync/sync_tables.php")
    n_2<String> syncTables(@l.z.a String body);

    @j_2
    @m_2("sync/sync_file.php")
    n_2<String> syncFile(
            @o("media_url") e0 mediaUrl,
            @o("name") e0 name,
            @o("mime_type") e0 mimeType,
            @o z.c_2 file);

    @e_2("media/{fileName}")
    @u
    n_2<g0> downloadMedia(@q("fileName") String fileName); // il nome del file viene inserito nel path
}
