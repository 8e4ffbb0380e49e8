/*
 * Declares Retrofit endpoints that POST attendance and malpractice sync payloads to paths relative
 * to the configured base URL, returning each raw response body without decoding it.
 */
package com.renladex;

import com.selvelin.dbcontoller.AttendanceList;
import com.selvelin.dbcontoller.ExamRecordForSyn;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface RetrofitProxyService {

    @POST("Sync/Attendance")
    Call<ResponseBody> postAttendance(@Body AttendanceList attendance);

    @POST("Sync/Malpractices")
    Call<ResponseBody> postMalpractice(@Body ExamRecordForSyn mal);

}
