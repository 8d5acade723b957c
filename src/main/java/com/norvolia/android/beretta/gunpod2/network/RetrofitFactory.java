package com.norvolia.android.beretta.gunpod2.network;

import android.content.Context;

import e.b.c.f_2;
import e.b.c.g_2;

import f.a.x.b;

import i.a0;

import l.s;
import l.x.a.h_2;
import l.y.a.a;
import l.y.b.k_2;

public class RetrofitFactory {
    private SecureHttpClient secureClient;
    private s retrofit;

    private RetrofitFactory(Context context, String baseUrl) {
        secureClient = new SecureHttpClient(context);

        g_2 gsonBuilder = new g_2();
        gsonBuilder.b();
        f_2 gson = gsonBuilder.a();

        a0 client = secureClient.getClient();

        // le rotte sono specificate attraverso le annotazioni nell'interface ApiService.java
        s.b builder = new s.b();
        builder.a(baseUrl); // base URL
        builder.a(client); // add a custom client
        builder.a(k_2.a());
        builder.a(a.a(gson)); // converter JSON basato su Gson
        builder.a(h_2.a(b.a())); // create a CallAdapter.Factory
        retrofit = builder.a(); // build the retrofit
    }

    // si crea un oggetto Retrofit associato a un baseUrl
    // questo metodo può essere utilizzato per ottenere un oggetto retrofit che può essere utilizzato per effettuare chiamate API (specificando "percorso", path e tipo di richiesta nell'interface ApiService.java)
    protected static RetrofitFactory create(Context context, String baseUrl){
        RetrofitFactory retrofitFactory = new RetrofitFactory(context, baseUrl);
        return retrofitFactory;
    }

    public s getRetrofit(){
        return retrofit;
    }
}
