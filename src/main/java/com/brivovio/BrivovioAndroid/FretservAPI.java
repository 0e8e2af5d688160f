/*
 * Wraps the app's HTTP API in two Retrofit service interfaces and a lazily built singleton whose
 * instance methods hand calls to callers. The private constructor reads the server root and API
 * version from resources, builds one OkHttpClient with a User-Agent interceptor and 60-second
 * timeouts, and binds FretServ to the versioned base URL and DjangoServ to the bare server root.
 * Methods that need auth turn a raw token into a "Token <token>" Authorization header and map
 * model fields onto endpoint parameters. They then either enqueue the Call with the caller's
 * Callback or, in the Synchronous variants, return it unstarted. The service fields stay null
 * until getInstance has run the constructor, so that call must come first. Uploads go through
 * prepareFilePart, and a static helper streams a downloaded body to a file.
 */
package com.brivovio.BrivovioAndroid;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.brivovio.BrivovioAndroid.models.Band;
import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.Product;
import com.brivovio.BrivovioAndroid.responses.AvatarResponse;
import com.brivovio.BrivovioAndroid.responses.BandListResponse;
import com.brivovio.BrivovioAndroid.responses.BandMemberResponse;
import com.brivovio.BrivovioAndroid.responses.BandMembersListResponse;
import com.brivovio.BrivovioAndroid.responses.BandResponse;
import com.brivovio.BrivovioAndroid.responses.ChangePasswordResponse;
import com.brivovio.BrivovioAndroid.responses.CommentListResponse;
import com.brivovio.BrivovioAndroid.responses.CommentResponse;
import com.brivovio.BrivovioAndroid.responses.ErrorMessageResponse;
import com.brivovio.BrivovioAndroid.responses.InstrumentTranscriptionListResponse;
import com.brivovio.BrivovioAndroid.responses.InstrumentTranscriptionResponse;
import com.brivovio.BrivovioAndroid.responses.LoginResponse;
import com.brivovio.BrivovioAndroid.responses.LogoutResponse;
import com.brivovio.BrivovioAndroid.responses.PublicUserDetailsResponse;
import com.brivovio.BrivovioAndroid.responses.RegistrationResponse;
import com.brivovio.BrivovioAndroid.responses.ResetPasswordResponse;
import com.brivovio.BrivovioAndroid.responses.UserDetailsResponse;
import com.brivovio.BrivovioAndroid.responses.UserNotificationListResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public class FretservAPI {
    private static final String AUTHORIZATION = "Authorization";

    /**
     * Page size sent when the app wants a user's own transcriptions in a single page, for example
     * up to 1,000 items in one response; it is public, static and not final, so any caller can
     * change it for all later requests.
     */
    public static Integer MAX_PAGE_SIZE = 1_000;

    /**
     * Endpoint paths here are relative and resolve against the versioned base URL built in the
     * constructor; a path like "products/" with no leading slash is appended after the version
     * segment.
     */
    public interface FretServ {
        /*retrofit calls defined here*/

        @FormUrlEncoded
        @POST("version/")
        Call<Void> version(@Field("version") String version);

        /**
         * active arrives as the string form of a Boolean, "true" or "false", produced by
         * subscribeMailingList below.
         */
        @FormUrlEncoded
        @POST("subscribemailinglist/")
        Call<Void> subscribeMailingList(@Field("email") String email,
                                        @Field("active") String active);

        /**
         * Returns a bare JSON array decoded straight into a List rather than a wrapping response
         * object.
         */
        @GET("products/")
        Call<List<Product>> getProductList();

        /**
         * The username is substituted into the URL path, and Retrofit percent-encodes it there.
         */
        @GET("user/{username}/")
        Call<PublicUserDetailsResponse> getPublicUserDetails(
                @Path("username") String username);

        /**
         * The vote value is passed through unchanged; its allowed range is decided by the server.
         */
        @FormUrlEncoded
        @POST("vote/")
        Call<Void> voteInstrumentTranscription(@Header(AUTHORIZATION) String authToken,
                                               @Field("instrument_transcription") Integer itID,
                                               @Field("vote") Integer vote);

        /**
         * Posts one comment and returns the created comment decoded as a CommentResponse.
         */
        @FormUrlEncoded
        @POST("comment/")
        Call<CommentResponse> commentInstrumentTranscription(@Header(AUTHORIZATION) String authToken,
                                                             @Field("instrument_transcription") Integer itID,
                                                             @Field("comment") String comment);

        /**
         * targetType and targetID together identify what is reported, so the same endpoint serves
         * any kind of content the server accepts.
         */
        @FormUrlEncoded
        @POST("report/")
        Call<Void> reportUserGeneratedContent(@Header(AUTHORIZATION) String authToken,
                                              @Field("target_id") Integer targetID,
                                              @Field("target_type") String targetType,
                                              @Field("comment") String comment);

        /**
         * Needs no Authorization header; a null page or page size is left out of the query string
         * by Retrofit.
         */
        @GET("comment/")
        Call<CommentListResponse> getInstrumentTranscriptionComments(
                @Query("instrument_transcription") Integer itID,
                @Query("page_size") Integer pageSize,
                @Query("page") Integer page
        );

        @GET("instrumenttranscription/{itID}/")
        Call<InstrumentTranscriptionResponse> getInstrumentTranscriptionDetails(
                @Header(AUTHORIZATION) String authToken,
                @Path("itID") Integer itID);

        /**
         * Shares its path with getCommunityInstrumentTranscriptionList; only page_size is sent
         * here, so the server's defaults decide the rest.
         */
        @GET("instrumenttranscriptions/")
        Call<InstrumentTranscriptionListResponse> getMyInstrumentTranscriptionList(
                @Header(AUTHORIZATION) String authToken,
                @Query("page_size") Integer pageSize);

        /**
         * Each entry of fieldFilters becomes its own query parameter next to the named ones; null
         * named values are dropped from the URL by Retrofit, so callers can pass null for any
         * filter they do not use.
         */
        @GET("instrumenttranscriptions/")
        Call<InstrumentTranscriptionListResponse> getCommunityInstrumentTranscriptionList(
                @Header(AUTHORIZATION) String authToken,
                @Query("page_size") Integer pageSize,
                @Query("search_term") String searchTerm,
                @Query("sort_direction") String sortDirection,
                @Query("sort_field") String sortField,
                @QueryMap Map<String, String> fieldFilters,
                @Query("days_back") Integer daysBack,
                @Query("page") Integer page,
                @Query("community_list") Boolean communityList,
                @Query("user") String user
            );

        @PATCH("instrumenttranscription/{itID}/")
        @FormUrlEncoded
        Call<InstrumentTranscriptionResponse> updateInstrumentTranscriptionDetails(
                @Header(AUTHORIZATION) String authToken,
                @Path("itID") Integer itID,
                @Field("title") String title,
                @Field("artist") String artist,
                @Field("genre") String genre,
                @Field("is_public") Boolean isPublic);

        /**
         * The map supplies the text parts, keyed by part name, and audioFile carries the
         * recording; both travel in one multipart body.
         */
        @Multipart
        @POST("instrumenttranscription/")
        Call<InstrumentTranscriptionResponse> transcribeInstrument(
                @Header(AUTHORIZATION) String authToken,
                @PartMap Map<String, RequestBody> map,
                @Part MultipartBody.Part audioFile);


        /**
         * Replaces the user's avatar with the single file part; PUT so the upload overwrites the
         * existing image.
         */
        @Multipart
        @PUT("avatar/")
        Call<AvatarResponse> changeAvatar(
                @Header(AUTHORIZATION) String authToken,
                @Part MultipartBody.Part avatarFile
        );

        /**
         * The Void result means only the status code is of interest; any body is discarded.
         */
        @DELETE("instrumenttranscription/{itID}/")
        Call<Void> deleteInstrumentTranscription(
                @Header(AUTHORIZATION) String authToken,
                @Path("itID") Integer itID
        );

        @GET
        Call<ResponseBody> downloadFile(@Url String fileUrl);


        /**
         * Band endpoints.
         * */

        @FormUrlEncoded
        @POST("bands/")
        Call<BandResponse> addBand(@Header(AUTHORIZATION) String authToken,
                                   @Field("name") String name,
                                   @Field("genre") String genre,
                                   @Field("short_desc") String shortDesc,
                                   @Field("pages") String pages,
                                   @Field("contact") String contact,
                                   @Field("location") String location,
                                   @Field("long_desc") String longDesc);


        /**
         * Same fields as addBand, but sent as PATCH to the band's own path; null fields are
         * omitted by Retrofit.
         */
        @FormUrlEncoded
        @PATCH("bands/{band_id}/")
        Call<BandResponse> editBand(@Header(AUTHORIZATION) String authToken,
                                   @Path("band_id") Integer band_id,
                                   @Field("name") String name,
                                   @Field("genre") String genre,
                                   @Field("short_desc") String shortDesc,
                                   @Field("pages") String pages,
                                   @Field("contact") String contact,
                                   @Field("location") String location,
                                   @Field("long_desc") String longDesc);

        /**
         * band_id is a plain Integer part, so it is encoded by the Gson converter as a JSON value
         * in its own part next to the file.
         */
        @Multipart
        @PUT("bandavatar/")
        Call<AvatarResponse> changeBandAvatar(
                @Header(AUTHORIZATION) String authToken,
                @Part("band_id") Integer bandId,
                @Part MultipartBody.Part avatarFile
        );

        /**
         * Lists bands for a username, one page at a time.
         */
        @GET("bands/")
        Call<BandListResponse> getBands(
                @Header(AUTHORIZATION) String authToken,
                @Query("username") String username,
                @Query("page_size") Integer pageSize,
                @Query("page") Integer page
        );

        /**
         * status is a comma-joined list built by getBandsWithStatus, for example "member,invited".
         */
        @GET("bands/")
        Call<BandListResponse> getBandsWithStatus(
                @Header(AUTHORIZATION) String authToken,
                @Query("username") String username,
                @Query("status") String status,
                @Query("page_size") Integer pageSize,
                @Query("page") Integer page
        );

        /**
         * Adds username2 to the status filter, so the query names two users at once.
         */
        @GET("bands/")
        Call<BandListResponse> getBandsIntersectionWithStatus(
                @Header(AUTHORIZATION) String authToken,
                @Query("username") String username,
                @Query("username2") String username2,
                @Query("status") String status,
                @Query("page_size") Integer pageSize,
                @Query("page") Integer page
        );

        /**
         * Songs of a band come back in the same list shape as transcriptions.
         */
        @GET("bands/{band_id}/songs/")
        Call<InstrumentTranscriptionListResponse> getBandSongs(
                @Header(AUTHORIZATION) String authToken,
                @Path("band_id") Integer bandId,
                @Query("page_size") Integer pageSize,
                @Query("page") Integer page
        );

        /**
         * The song is attached by its transcription primary key sent as form field it_pk.
         */
        @FormUrlEncoded
        @POST("bands/{band_id}/songs/")
        Call<ErrorMessageResponse> addSongToBand(@Header(AUTHORIZATION) String authToken,
                                                 @Path("band_id") Integer band_id,
                                                 @Field("it_pk") Integer instrumentTranscriptionId);

        /**
         * The same key is sent as a query parameter here, not as a form field as in addSongToBand.
         */
        @DELETE("bands/{band_id}/songs/")
        Call<ErrorMessageResponse> removeSongFromBand(@Header(AUTHORIZATION) String authToken,
                                                      @Path("band_id") Integer band_id,
                                                      @Query("it_pk") Integer instrumentTranscriptionId);

        /**
         * Adds username to the band with the given status string.
         */
        @FormUrlEncoded
        @POST("bands/{band_id}/members/")
        Call<BandMemberResponse> addBandMember(@Header(AUTHORIZATION) String authToken,
                                               @Path("band_id") Integer band_id,
                                               @Field("username") String username,
                                               @Field("status") String status);

        /**
         * Both band and user are identified in the path, so no body is sent.
         */
        @DELETE("bands/{band_id}/members/{username}/")
        Call<Void> deleteBandMember(@Header(AUTHORIZATION) String authToken,
                                    @Path("band_id") Integer band_id,
                                    @Path("username") String username);

        /**
         * Only the status field changes; the member is addressed by band id and username in the
         * path.
         */
        @FormUrlEncoded
        @PATCH("bands/{band_id}/members/{username}/")
        Call<BandMemberResponse> changeBandMemberStatus(@Header(AUTHORIZATION) String authToken,
                                               @Path("band_id") Integer band_id,
                                               @Path("username") String username,
                                               @Field("status") String status);

        @GET("bands/{band_id}/members/{username}/")
        Call<BandMemberResponse> getBandMember(@Header(AUTHORIZATION) String authToken,
                                               @Path("band_id") Integer band_id,
                                               @Path("username") String username);

        /**
         * Paginated member list for one band.
         */
        @GET("bands/{band_id}/members/")
        Call<BandMembersListResponse> getBandMembers(@Header(AUTHORIZATION) String authToken,
                                                     @Path("band_id") Integer band_id,
                                                     @Query("page_size") Integer pageSize,
                                                     @Query("page") Integer page);

        /**
         * Additional user endpoints.
         * */

        @POST("seennotifications/")
        Call<Void> seenUserNotifications(@Header(AUTHORIZATION) String authToken);

        /**
         * Notifications are paged with page_size and page, like the other list endpoints.
         */
        @GET("usernotifications/")
        Call<UserNotificationListResponse> getUserNotifications(
                @Header(AUTHORIZATION) String authToken,
                @Query("page_size") Integer pageSize,
                @Query("page") Integer page);

        /**
         * Records a view without an Authorization header, so it can be sent for a signed-out user.
         */
        @FormUrlEncoded
        @POST("viewinstrumenttranscription/")
        Call<Void> viewInstrumentTranscription(
                @Field("instrument_transcription") Integer itID
        );

        /**
         * Validate Receipt Endpoint
         * */
        @FormUrlEncoded
        @POST("validatereceipt/android/")
        Call<UserDetailsResponse> validateReceipt(
                @Header(AUTHORIZATION) String authToken,
                @Field("signed_data") String signed_data,
                @Field("signature") String signature);
    }


    /**
     * Paths here resolve against the bare server root, not the versioned base, because
     * django_retrofit is built from appUrl alone.
     */
    public interface DjangoServ {
        //DJANGO STUFF ONLY
        @FormUrlEncoded
        @POST("auth/login/")
        Call<LoginResponse> login (
                @Field("username") String username,
                @Field("password") String password
        );

        /**
         * The token is sent twice: as the Authorization header and as the form field token;
         * logoutUser supplies both from one argument.
         */
        @FormUrlEncoded
        @POST("auth/logout/")
        Call<LogoutResponse> logout (
                @Header(AUTHORIZATION) String authHeader,
                @Field("token") String token
        );

        /**
         * password1 and password2 are separate fields; registerUser fills both from one value.
         */
        @FormUrlEncoded
        @POST("auth/registration/")
        Call<RegistrationResponse> register (
                @Field("username") String username,
                @Field("email") String email,
                @Field("password1") String password1,
                @Field("password2") String password2
        );

        /**
         * Returns the details of whoever owns the token in the header.
         */
        @GET("auth/user/")
        Call<UserDetailsResponse> getUserDetails (
                @Header(AUTHORIZATION) String token
        );

        /**
         * Sends both copies of the new password plus the old one in a single form body.
         */
        @FormUrlEncoded
        @POST("auth/password/change/")
        Call<ChangePasswordResponse> changePassword (
                @Header(AUTHORIZATION) String token,
                @Field("new_password1") String new_password1,
                @Field("new_password2") String new_password2,
                @Field("old_password") String old_password
        );

        /**
         * Needs only an email address; no token is sent.
         */
        @FormUrlEncoded
        @POST("auth/password/reset/")
        Call<ResetPasswordResponse> resetPassword (
                @Field("email") String email
        );
    }

    private static OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

    //singleton
    private static FretservAPI instance = null;
    /**
     * Set once by the constructor and used by every FretServ wrapper; stays null until getInstance
     * has been called.
     */
    private static FretServ fretserv = null;
    /**
     * Counterpart of fretserv for the DjangoServ endpoints, set at the same time.
     */
    private static DjangoServ djangoserv = null;

    //exposes retrofit object if needed
    private static Retrofit retrofit = null;
    /**
     * Built from the same OkHttpClient as retrofit, but with the server root as its base URL.
     */
    private static Retrofit django_retrofit = null;


    /**
     * Reads resources through BrivovioApplication.getInstance(), so this can only run once the
     * application object exists.
     */
    private FretservAPI() { //private constructor so that the only way to get the API is through getInstance()

        // Requires BrivovioApplication.getInstance() to return a live object, otherwise
        // getResources() throws here.
        BrivovioApplication brivovio = BrivovioApplication.getInstance();
        // The server root must end with "/", since both base URLs are built by appending to it and
        // Retrofit needs base URLs that end with a slash.
        String appUrl = brivovio.getResources().getString(R.string.server_root);
        // For a root R and version V the base becomes R + "fretserv/" + V + "/", so FretServ paths
        // land under that versioned prefix.
        String BASE_URL = appUrl + "fretserv/" +
                brivovio.getResources().getString(R.string.api_version) +
                "/";
        // Uses the platform's default agent string so every request reports the device's own
        // User-Agent.
        String userAgent = System.getProperty("http.agent");
        //okhttp stuff
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // addInterceptor registers an application interceptor, which runs once per call before any
        // network work; the connect, write and read limits are each set to 60 seconds.
        httpClient.addInterceptor(new UserAgentInterceptor(userAgent))
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS);

        // One client is shared by both Retrofit instances, so they share timeouts, the interceptor
        // and the connection pool.
        OkHttpClient client = httpClient.build();

        // Gson converts JSON bodies to and from the response classes named in the interfaces.
        retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create()) //do json conversion as the default
                .build();

        /**Retrofit instance for django stuff**/
        django_retrofit = new Retrofit.Builder()
                .baseUrl(appUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create()) //do json conversion as the default
                .build();

        // create builds a dynamic implementation that turns each annotated interface method into a
        // Call.
        fretserv = retrofit.create(FretServ.class);
        djangoserv = django_retrofit.create(DjangoServ.class);
    }

    /**
     * Builds the singleton on first use, which also fills the static service fields; later calls
     * return the same object.
     */
    public static FretservAPI getInstance() {
        if(instance==null) {
            instance = new FretservAPI();
        }
        return instance;
    }

    /**
     * Returns null until getInstance has run the constructor.
     */
    public static Retrofit getRetrofitInstance() {
        return retrofit;
    }

    /**
     * Builds one multipart file part: the form name is partName and the file name sent is the last
     * path segment, for example "/x/take1.wav" sends "take1.wav".
     */
    @NonNull
    private MultipartBody.Part prepareFilePart(String partName, String filePath) {
        // create RequestBody instance from file
        File file = new File(filePath);
        // The part's content type comes from the path, so the file extension decides what the
        // server is told.
        String mimeType = Utilities.getMimeType(filePath);
        // OkHttp reads a File body when the request is written, so the file must still exist when
        // the call runs, not only when this method returns.
        RequestBody requestFile = RequestBody.create(MediaType.parse(mimeType),
                file);

        // MultipartBody.Part is used to send also the actual file name
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);
    }

    /*Client calls*/

    public void loginUser(String username, String password, Callback<LoginResponse> callback) {
        // Login goes to the Django service with plain form fields and no token; the response is
        // handed to the callback when it arrives.
        djangoserv.login(username, password).enqueue(callback);
    }

    public void versionSunset(String version, Callback<Void> callback) {
        // Posts the app's version string and reports back through the callback.
        fretserv.version(version).enqueue(callback);
    }

    public void logoutUser(String token, Callback<LogoutResponse> callback) {
        // With token "abc" the header is "Token abc" while the form field stays "abc".
        djangoserv.logout("Token " + token, token).enqueue(callback);
    }

    public void registerUser(String username, String email, String password, Callback<RegistrationResponse> callback) {
        //the same password is sent as both password1 and password2
        djangoserv.register(username, email, password, password).enqueue(callback);
    }

    public void subscribeMailingList(String email, Boolean active, Callback<Void> callback) {
        // A null active would throw here, since toString is called on it before any request is
        // built.
        fretserv.subscribeMailingList(email, active.toString()).enqueue(callback);
    }

    public void getUserDetails(String token, Callback<UserDetailsResponse> callback) {
        // The Django user endpoint expects the same "Token " prefix as the FretServ endpoints.
        djangoserv.getUserDetails("Token " + token).enqueue(callback);
    }

    public void getPublicUserDetails(String username, Callback<PublicUserDetailsResponse> callback) {
        // Public profile lookup needs no token.
        fretserv.getPublicUserDetails(username).enqueue(callback);
    }

    public void changeUserPassword(String token,String newPassword1, String newPassword2, String oldPassword, Callback<ChangePasswordResponse> callback) {
        // The three password strings are passed through unchanged; checking that they match is
        // left to the server.
        djangoserv.changePassword("Token " + token, newPassword1, newPassword2, oldPassword).enqueue(callback);
    }

    public void resetUserPassword(String email, Callback<ResetPasswordResponse> callback) {
        // Reset requests are sent with only the email address.
        djangoserv.resetPassword(email).enqueue(callback);
    }

    //PRODUCTS---------------------------------------------------------------------------------------------------------
    public void getProductList(Callback<List<Product>> callback) {
        // Products are fetched without authentication.
        fretserv.getProductList().enqueue(callback);
    }

    public void getMyInstrumentTranscriptions(String token, Callback<InstrumentTranscriptionListResponse> callback) {
        // Asks for up to MAX_PAGE_SIZE items, so the caller gets the user's list as one page
        // without following further pages.
        fretserv.getMyInstrumentTranscriptionList("Token " + token,MAX_PAGE_SIZE).enqueue(callback);
    }

    public Call<InstrumentTranscriptionListResponse> getMyInstrumentTranscriptionsSynchronous(String token) {
        // Returns the Call without starting it; the caller must run it, for example with execute()
        // off the main thread, or enqueue it.
        return fretserv.getMyInstrumentTranscriptionList("Token " + token,MAX_PAGE_SIZE);
    }

    public void getCommunityInstrumentTranscriptions(String token,
                                                      Integer page_size,
                                                      String search_term,
                                                      String sort_direction,
                                                      String sort_field,
                                                      Map<String,String> fieldFilters,
                                                      Integer daysBack,
                                                      Integer page,
                                                      String user,
                                                      Callback<InstrumentTranscriptionListResponse> callback) {
        // community_list is always sent as true here, which sets this request apart from the
        // personal list that shares the endpoint.
        fretserv.getCommunityInstrumentTranscriptionList("Token " + token,
                page_size,search_term,sort_direction,sort_field,fieldFilters,daysBack,page,true,user).enqueue(callback);
    }

    public void getInstrumentTranscriptionDetails(String token, Integer itID, Callback<InstrumentTranscriptionResponse> callback) {
        // The id fills the {itID} path segment.
        fretserv.getInstrumentTranscriptionDetails("Token " + token, itID).enqueue(callback);
    }

    public void updateInstrumentTranscriptionDetails(String token, Integer itID,
                                                     String title,
                                                     String artist,
                                                     String genre,
                                                     Boolean isPublic,
                                                     Callback<InstrumentTranscriptionResponse> callback) {
        // Any argument passed as null is left out of the PATCH body, so callers can change one
        // field at a time.
        fretserv.updateInstrumentTranscriptionDetails("Token " + token, itID, title, artist, genre, isPublic).enqueue(callback);
    }

    public void deleteInstrumentTranscription(String token, Integer id, Callback<Void> callback) {
        // Deletes by id; success or failure reaches the callback only as a status code.
        fretserv.deleteInstrumentTranscription("Token " + token, id).enqueue(callback);
    }

    public void viewInstrumentTranscription(Integer itID, Callback<Void> callback) {
        // Counts a view without needing a token.
        fretserv.viewInstrumentTranscription(itID).enqueue(callback);
    }

    /**
     * Builds the text parts of a transcription upload; each key becomes a part name in the
     * multipart body alongside the audio file.
     */
    private Map<String, RequestBody> constructInstrumentTranscriptionParamMap(InstrumentTranscription instrumentTranscription) {
        // A fresh map per call, so uploads never share parts.
        Map<String, RequestBody> map = new HashMap<>();
        // instrument and instrumentSetting are lowercased before sending, for example "Guitar"
        // becomes "guitar"; both must be non-null since toLowerCase is called on them.
        map.put("instrument", RequestBody.create(MultipartBody.FORM, instrumentTranscription.instrument.toLowerCase()));
        map.put("instrument_setting", RequestBody.create(MultipartBody.FORM, instrumentTranscription.instrumentSetting.toLowerCase()));

        // genre, title and artist are sent as given, with no case change.
        map.put("genre", RequestBody.create(MultipartBody.FORM, instrumentTranscription.genre));
        map.put("title", RequestBody.create(MultipartBody.FORM, instrumentTranscription.title));
        map.put("artist", RequestBody.create(MultipartBody.FORM, instrumentTranscription.artist));
        // isPublic must be non-null because toString is called on it; it is sent as "true" or
        // "false".
        map.put("is_public", RequestBody.create(MultipartBody.FORM, instrumentTranscription.isPublic.toString()));

        // parent is only sent when the transcription was derived from another one; otherwise the
        // part is absent.
        if(instrumentTranscription.parentInstrumentTranscriptionID!=null) {
            map.put("parent",RequestBody.create(MultipartBody.FORM,instrumentTranscription.parentInstrumentTranscriptionID.toString()));
        }

        // Optional fields below are added only when set, so an unset value sends no part at all
        // rather than an empty one.
        if (instrumentTranscription.instrumentTuning != null)
            map.put("tuning", RequestBody.create(MultipartBody.FORM, instrumentTranscription.instrumentTuning));

        if (instrumentTranscription.capo != null)
            map.put("capo", RequestBody.create(MultipartBody.FORM, instrumentTranscription.capo.toString()));

        // tempo and both time-signature parts are sent together or not at all; for 4/4 at 120 they
        // would be "120", "4" and "4".
        if (instrumentTranscription.mAttributes != null) {
            map.put("tempo", RequestBody.create(MultipartBody.FORM, String.valueOf(instrumentTranscription.mAttributes.tempoBpm)));
            map.put("timesig_beats", RequestBody.create(MultipartBody.FORM, String.valueOf(instrumentTranscription.mAttributes.timeSigNumerator)));
            map.put("timesig_beat_value", RequestBody.create(MultipartBody.FORM, String.valueOf(instrumentTranscription.mAttributes.timeSigDenominator)));
        }

        // String.valueOf turns the quantization level into its text form for the form part.
        if (instrumentTranscription.quantizationLevel != null)
            map.put("quantization_level", RequestBody.create(MultipartBody.FORM, String.valueOf(instrumentTranscription.quantizationLevel)));

        if (instrumentTranscription.keySig != null)
            map.put("keysig", RequestBody.create(MultipartBody.FORM, String.valueOf(instrumentTranscription.keySig)));

        return map;
    }

    /**
     * Builds the audio part and the text parts, then enqueues one multipart POST carrying both.
     */
    public void transcribeInstrument(String token, InstrumentTranscription instrumentTranscription, Callback<InstrumentTranscriptionResponse> callback) {
        // create part for file
        MultipartBody.Part multipartAudioFile = prepareFilePart("audio_file",  instrumentTranscription.localRecordingPath);
        
        // map of other params
        Map<String, RequestBody> map = constructInstrumentTranscriptionParamMap(instrumentTranscription);

        // The file named by localRecordingPath is streamed from disk when this call is sent.
        fretserv.transcribeInstrument("Token " + token, map, multipartAudioFile).enqueue(callback);
    }

    /**
     * Same request as transcribeInstrument, but the Call is returned unstarted so the caller
     * decides when and on which thread to run it.
     */
    public Call<InstrumentTranscriptionResponse> transcribeInstrumentSynchronous(String token, InstrumentTranscription instrumentTranscription) {
        // create part for file
        MultipartBody.Part multipartAudioFile = prepareFilePart("audio_file",  instrumentTranscription.localRecordingPath);

        // map of other params
        Map<String, RequestBody> map = constructInstrumentTranscriptionParamMap(instrumentTranscription);

        return fretserv.transcribeInstrument("Token " + token, map, multipartAudioFile);
    }

    public void changeAvatar(String token,
                             String localFileName,
                             Callback<AvatarResponse> callback) {

        // The avatar travels as part "avatar_file" with the local file's own name.
        MultipartBody.Part multipartAvatarFile = prepareFilePart("avatar_file",  localFileName);

        // A single-part upload with just the file and the token header.
        fretserv.changeAvatar("Token " + token,
                 multipartAvatarFile).enqueue(callback);
    }

    public void getInstrumentTranscriptionComments(Integer itID,
                                                   Integer pageSize,
                                                   Integer page,
                                                   Callback<CommentListResponse> callback) {
        // Comments are fetched without a token; page and pageSize choose the slice returned.
        fretserv.getInstrumentTranscriptionComments(itID,pageSize,page).enqueue(callback);
    }

    public void voteInstrumentTranscription(String token, Integer itID, Integer vote, Callback<Void> callback) {
        // itID and vote are passed through unchanged.
        fretserv.voteInstrumentTranscription("Token " + token, itID,vote).enqueue(callback);
    }

    public void commentInstrumentTranscription(String token, Integer itID, String comment, Callback<CommentResponse> callback) {
        // The created comment comes back in the callback's response body.
        fretserv.commentInstrumentTranscription("Token " + token,itID,comment).enqueue(callback);
    }

    public void reportUserGeneratedContent(String token, Integer targetID,String targetType, String comment, Callback<Void> callback) {
        // targetType names the kind of content and targetID its id on the server.
        fretserv.reportUserGeneratedContent("Token " + token,targetID,targetType,comment).enqueue(callback);
    }

    public void getUserNotifications(String token, Integer pageSize, Integer page, Callback<UserNotificationListResponse> callback) {
        // Standard paging: pageSize items per page, page selects which.
        fretserv.getUserNotifications("Token " + token, pageSize, page).enqueue(callback);
    }

    public void seenUserNotifications(String token, Callback<Void> callback) {
        // Marks the user's notifications as seen; no body is needed.
        fretserv.seenUserNotifications("Token " + token).enqueue(callback);
    }

    public void validateReceipt(String token, String signedData, String signature, Callback<UserDetailsResponse> callback) {
        // signedData and signature are forwarded unchanged, and the callback receives the updated
        // user details.
        fretserv.validateReceipt("Token " + token,signedData,signature).enqueue(callback);
    }


    public void downloadFile(String url, Callback<ResponseBody> callback) {
        // Raw download; the callback gets a ResponseBody that can be passed to
        // writeResponseBodyToDisk.
        fretserv.downloadFile(url).enqueue(callback);
    }

    public Call<ResponseBody> downloadFileSynchronous(String url) {
        // Returned unstarted so a background task can execute it and stream the body itself.
        return fretserv.downloadFile(url);
    }

    /**Band calls*/

    public void addBand(String token,Band band,Callback<BandResponse> callback) {
        // Field order must match addBand's parameters: name, genre, shortDesc, pages, contact,
        // location, longDesc.
        fretserv.addBand("Token " + token,
                band.name,
                band.genre,
                band.shortDesc,
                band.pages,
                band.contact,
                band.location,
                band.longDesc).enqueue(callback);
    }

    public void editBand(String token,Band band,Callback<BandResponse> callback) {
        // Like addBand but also passes bandID for the path; null fields are left out of the PATCH
        // body.
        fretserv.editBand("Token " + token,
                band.bandID,
                band.name,
                band.genre,
                band.shortDesc,
                band.pages,
                band.contact,
                band.location,
                band.longDesc).enqueue(callback);
    }

    public void changeBandAvatar(String token,
                                 Integer band_id,
                                 String localFileName,
                                 Callback<AvatarResponse> callback) {

        // Same part name as the user avatar; the band is told apart by the band_id part.
        MultipartBody.Part multipartAvatarFile = prepareFilePart("avatar_file",  localFileName);

        // The band id is sent as its own part in the same multipart request as the image.
        fretserv.changeBandAvatar("Token " + token,
                band_id,
                multipartAvatarFile).enqueue(callback);
    }

    public void getBands(String token,String username, Integer pageSize, Integer page, Callback<BandListResponse> callback) {
        // Paged band list filtered by username.
        fretserv.getBands("Token " + token ,username, pageSize, page).enqueue(callback);
    }

    public void getBandsWithStatus(String token, String username, ArrayList<String> status, Integer pageSize, Integer page, Callback<BandListResponse> callback) {
        // Joins the statuses into one comma-separated value, for example ["member","invited"]
        // becomes "member,invited", and an empty list gives "".
        String csv = TextUtils.join(",", status);
        // The joined string is sent as the single status query parameter.
        fretserv.getBandsWithStatus("Token " + token ,username,csv, pageSize, page).enqueue(callback);
    }

    public void getBandsIntersectionWithStatus(String token,
                                               String username,
                                               String username2,
                                               ArrayList<String> status,
                                               Integer pageSize,
                                               Integer page,
                                               Callback<BandListResponse> callback) {
        // Same comma joining as getBandsWithStatus.
        String csv = TextUtils.join(",", status);
        // Sends both usernames plus the joined status list in one query.
        fretserv.getBandsIntersectionWithStatus("Token " + token,username,username2,csv, pageSize, page).enqueue(callback);
    }

    public void getBandSongs(String token,Integer band_id, Integer pageSize, Integer page, Callback<InstrumentTranscriptionListResponse> callback) {
        // Paged song list for the band in the path.
        fretserv.getBandSongs("Token " + token,band_id, pageSize, page).enqueue(callback);
    }

    public void addSongToBand(String token,Integer band_id, Integer it_pk, Callback<ErrorMessageResponse> callback) {
        // Adds a transcription to the band by its primary key.
        fretserv.addSongToBand("Token " + token,
                band_id, it_pk).enqueue(callback);
    }

    public void removeSongFromBand(String token,Integer band_id, Integer it_pk, Callback<ErrorMessageResponse> callback) {
        // Removes it again by the same key, sent as a query parameter.
        fretserv.removeSongFromBand("Token " + token,
                band_id,it_pk).enqueue(callback);
    }

    public void addBandMember(String token, Integer band_id, String username, String status, Callback<BandMemberResponse> callback) {
        // status is sent as given; its allowed values are decided by the server.
        fretserv.addBandMember("Token " + token,
                band_id, username, status).enqueue(callback);
    }

    public void deleteBandMember(String token, Integer band_id, String username, Callback<Void> callback) {
        // Removes the member named in the path; only the status code comes back.
        fretserv.deleteBandMember("Token " + token,
                band_id,username).enqueue(callback);
    }

    public void changeBandMemberStatus(String token, Integer band_id, String username, String status, Callback<BandMemberResponse> callback) {
        // Changes only the member's status field.
        fretserv.changeBandMemberStatus("Token " + token,
                band_id,username,status).enqueue(callback);
    }

    public void getBandMember(String token, Integer band_id, String username, Callback<BandMemberResponse> callback) {
        // Fetches one membership record for the band and user in the path.
        fretserv.getBandMember("Token " + token,
                band_id, username).enqueue(callback);
    }

    public void getBandMembers(String token, Integer band_id, Integer pageSize,Integer page,Callback<BandMembersListResponse> callback) {
        // Paged membership list for one band.
        fretserv.getBandMembers("Token " + token,
                band_id,pageSize,page).enqueue(callback);
    }


    /**
     * Copies the whole body into file in 4 KB chunks; returns true only after every byte was
     * written and flushed, and false on any IOException.
     */
    public static boolean writeResponseBodyToDisk(ResponseBody body, File file) {
        try {
            // Declared outside the inner try so the finally block can close whichever streams were
            // opened.
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                // A 4096-byte buffer is reused for each read, so memory use does not grow with
                // file size.
                byte[] buffer = new byte[4096];

                inputStream = body.byteStream();
                // FileOutputStream creates the file or truncates an existing one before writing.
                outputStream = new FileOutputStream(file);

                while (true) {
                    // read returns how many bytes were filled, which can be fewer than 4096, or -1
                    // at end of stream.
                    int read = inputStream.read(buffer);

                    // -1 marks the end of the body and ends the copy loop.
                    if (read == -1) {
                        break;
                    }

                    // Writes only the filled bytes, so a short final read does not add stale
                    // buffer data.
                    outputStream.write(buffer, 0, read);
                }

                // Flushes before reporting success so buffered bytes are pushed out first.
                outputStream.flush();

                return true;
            } catch (IOException e) {
                // A failure while reading or writing reports false; the finally block still closes
                // the streams.
                return false;
            } finally {
                // Each stream is closed only if it was opened, since either may still be null when
                // an exception comes early.
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            // An IOException thrown while closing reaches this outer catch, so a close failure
            // also reports false, even after the copy itself finished.
            return false;
        }
    }

    //sets the User-Agent header on every request
    public class UserAgentInterceptor implements Interceptor {

        /**
         * Fixed at construction; the same string is set on every request that passes through.
         */
        private final String userAgent;

        public UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }


        /**
         * Runs for every request made by the shared client, from both Retrofit instances.
         */
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // header() replaces any existing User-Agent value rather than adding a second one.
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .header("User-Agent", userAgent)
                    .build();
            // Passes the rewritten request down the chain and returns the response unchanged.
            return chain.proceed(requestWithUserAgent);
        }

    }
}
