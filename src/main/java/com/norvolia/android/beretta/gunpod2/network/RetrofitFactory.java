package com.norvolia.android.beretta.gunpod2.network;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitFactory {
    private SecureHttpClient secureClient;
    private Retrofit retrofit;

    private RetrofitFactory(Context context, String baseUrl) {
        secureClient = new SecureHttpClient(context);

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setLenient();
        Gson gson = gsonBuilder.create();

        OkHttpClient client = secureClient.getClient();

        // le rotte sono specificate attraverso le annotazioni nell'interface ApiService.java
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl); // base URL
        builder.client(client); // add a custom client
        builder.addConverterFactory(ScalarsConverterFactory.create());
        builder.addConverterFactory(GsonConverterFactory.create(gson)); // converter JSON basato su Gson
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io())); // create a CallAdapter.Factory
        retrofit = builder.build(); // build the retrofit
    }

    // si crea un oggetto Retrofit associato a un baseUrl
    // questo metodo può essere utilizzato per ottenere un oggetto retrofit che può essere utilizzato per effettuare chiamate API (specificando "percorso", path e tipo di richiesta nell'interface ApiService.java)
    protected static RetrofitFactory create(Context context, String baseUrl){
        return new RetrofitFactory(context, baseUrl);
    }

    public Retrofit getRetrofit(){
        return retrofit;
    }
}
