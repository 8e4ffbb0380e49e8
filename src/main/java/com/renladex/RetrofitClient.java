package com.renladex;

import com.selvelin.dbcontoller.DbFileManager;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the client for the attendance service; request bodies go as JSON written by Gson.
 */
public class RetrofitClient {

    /**
     * Each call builds a new client and reads the base URL from DbFileManager again; request and
     * response bodies go through Gson.
     */
    public static Retrofit getClient() {
        return new Retrofit.Builder()
                .baseUrl(DbFileManager.GetAttendanceServiceURL())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
