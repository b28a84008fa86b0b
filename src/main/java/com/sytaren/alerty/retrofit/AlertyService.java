/*
 * Declares the Retrofit endpoints the app calls on its backend, one method per request. Each
 * method returns a Call that does nothing until the caller executes or enqueues it. Most requests
 * are form-encoded POSTs whose @Field names become the body keys. Responses are either discarded
 * (Void), read into a Gson JsonObject, or bound to a data class such as IncomingAlertInfo or
 * LastPositionResult.
 */
package com.sytaren.alerty.retrofit;

import com.google.gson.JsonObject;
import com.sytaren.alerty.incomingalert.IncomingAlertInfo;
import com.sytaren.alerty.location.MapEntry;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface AlertyService {

    @FormUrlEncoded
    @POST("ws/keepalive.php")
    Call<Void> keepalive(@Field("id") int userId, @Field("battery_status") int batteryStatus,
                         @Field("battery") int batteryPercentage, @Field("signal") int gpsQuality, @Field("latitude") Double latitude, @Field("longitude") Double longitude);

    @FormUrlEncoded
    @POST("ws/alertinfo.php")
    Call<IncomingAlertInfo> getAlertInfo(@Field("id") String alertID);

    /**
     * This overload and the next both send the alert ID under the "id" key, one as an int and one
     * as a String.
     */
    @FormUrlEncoded
    @POST("ws/alertinfo.php")
    Call<IncomingAlertInfo> getAlertInfoWithUserId(@Field("id") int alertID, @Field("userid") int userId);

    @FormUrlEncoded
    @POST("ws/alertinfo.php")
    Call<IncomingAlertInfo> getAlertInfoWithUserId(@Field("id") String alertID, @Field("userid") int userId);

    @FormUrlEncoded
    @POST("wss/alerttoken.php")
    Call<JsonObject> getAlertToken(@Field("alertId") int alertId, @Field("userId") int userId);

    @GET("map.php")
    Call<MapEntry> map(@Query("id") int id);

    /**
     * This is sent as a multipart body: the file part carries its own name and headers, and the
     * alert ID goes as a separate "alertID" part.
     */
    @Multipart
    @POST("screenshot")
    Call<JsonObject> screenshot(@Part MultipartBody.Part file, @Part("alertID") RequestBody alertID);

    @FormUrlEncoded
    @POST("ws/registertoken.php")
    Call<Void> storeToken(@Field("token") String token, @Field("udid") String identifier, @Field("type") String type);

    @FormUrlEncoded
    @POST("getposition.php")
    Call<JsonObject> getFollowMePosition(@Field("id") int id);

    @FormUrlEncoded
    @POST("ws/followme.php")
    Call<Void> startFollowMe(@Field("userid") int userId, @Field("lang") String language, @Field("p") String phone);

    @FormUrlEncoded
    @POST("wss/lastposition.php")
    Call<LastPositionResult> getLastPosition(@Field("phone") String phoneNumber);

    @FormUrlEncoded
    @POST("wss/updateuser.php")
    Call<Void> updateUser(@Field("userid") int id, @Field("full_name") String fullName,
                          @Field("pin") String pin, @Field("phone_nr") String phone);

    /**
     * Because of the leading slash, this path resolves against the host root of the base URL and
     * drops any path the base URL carries, unlike the relative paths above.
     */
    @FormUrlEncoded
    @POST("/wss/resetpwd.php")
    Call<Void> resetPassword(@Field("email") String email, @Field("language") String language);

    @FormUrlEncoded
    @POST("ws/canceldirectcalltokbox.php")
    Call<Void> cancelCall(@Field("name") String name, @Field("phone") String phone);

}
