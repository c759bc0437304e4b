package com.mirenix.picupdialer.app.interfaces;

import com.mirenix.picupdialer.app.network.ImageDTO;
import com.mirenix.picupdialer.app.network.PhoneDTO;
import com.mirenix.picupdialer.app.network.SuccessDTO;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

/**
 * The backend's calls, built by ImageHandlerImpl on NetworkConstants.SERVER_URL. Numbers are matched
 * by their last 9 digits.
 */
public interface ImageHandler {

    // Uploads the picture for the next call; the answer carries its id.
    @Multipart
    @POST("/uploadImage")
    void uploadImage(@Part("regId") String regId, @Part("location") String locationName, @Part("position") String position,
                     @Part("skin") String skin, @Part("ringtone") String ringtone, @Part("text") String text,
                     @Part("image") TypedFile image, Callback<ImageDTO> callback);

    // Saves the profile: picture, skin and ringtone.
    @Multipart
    @POST("/registration")
    void registration(@Part("regId") String regId, @Part("phone") String phone, @Part("name") String name,
                      @Part("image") TypedFile image, @Part("skin") String skin, @Part("ringtone") String ringtone,
                      Callback<SuccessDTO> callback);

    // Registers the push id for the phone and answers the profile saved for it (null if none).
    @FormUrlEncoded
    @POST("/registerData")
    void registerData(@Field("regId") String regId, @Field("phone") String phone, @Field("name") String name,
                      Callback<PhoneDTO> callback);

    // Pushes the caller's picture (the uploaded one, or the profile's when imageId is null) to "to".
    @FormUrlEncoded
    @POST("/sendImage")
    void sendImage(@Field("imageId") String imageId, @Field("to") String to, @Field("from") String from,
                   Callback<ImageDTO> callback);

    // Pushes a command ("PushBack", "CallAnswered") from "from" to "to".
    @FormUrlEncoded
    @POST("/sendPush")
    void sendPush(@Field("to") String to, @Field("from") String from, @Field("type") String type,
                  Callback<Response> callback);
}
