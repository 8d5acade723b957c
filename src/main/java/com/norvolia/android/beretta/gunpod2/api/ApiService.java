/*
 * Declares the Retrofit endpoints that RetrofitFactory binds to the base URL set in ApiProvider.
 * Each call returns an RxJava Observable that the adapter subscribes on the io scheduler. Request
 * objects are written as JSON by Gson. String results come back as the raw body through the
 * scalars converter, which RetrofitFactory registers before Gson.
 */
package com.norvolia.android.beretta.gunpod2.api;

import com.norvolia.android.beretta.gunpod2.model.AccountInfoRequest;
import com.norvolia.android.beretta.gunpod2.model.LoginRequest;
import com.norvolia.android.beretta.gunpod2.model.LoginResponse;
import com.norvolia.android.beretta.gunpod2.model.StaticTablesRequest;

import io.reactivex.Observable;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface ApiService {
    @POST("sync/login_user.php")
    Observable<LoginResponse> loginUser(@Body LoginRequest request);

    @POST("public/get_account_info.php")
    Observable<String> getAccountInfo(@Body AccountInfoRequest request);

    @POST("sync/sync_static_tables.php")
    Observable<String> syncStaticTables(@Body StaticTablesRequest request);

    /**
     * The caller builds the body text itself, and the scalars converter sends the String
     * unchanged.
     */
    @POST("sync/sync_tables.php")
    Observable<String> syncTables(@Body String body);

    @Multipart
    @POST("sync/sync_file.php")
    Observable<String> syncFile(
            @Part("media_url") RequestBody mediaUrl,
            @Part("name") RequestBody name,
            @Part("mime_type") RequestBody mimeType,
            @Part MultipartBody.Part file);

    @GET("media/{fileName}")
    @Streaming
    Observable<ResponseBody> downloadMedia(@Path("fileName") String fileName); // il nome del file viene inserito nel path
}
