package com.rallato.rallato.APIService;

import com.rallato.rallato.Model.Command;
import com.rallato.rallato.Model.CommandType;
import com.rallato.rallato.Model.Device;
import com.rallato.rallato.Model.DeviceList;
import com.rallato.rallato.Model.DeviceListActivityModel;
import com.rallato.rallato.Model.DeviceUpdate;
import com.rallato.rallato.Model.GEO.GeoDeviceAttachedList;
import com.rallato.rallato.Model.GEO.GeoDeviceGeoList;
import com.rallato.rallato.Model.GEO.GeoDeviceListActivityModel;
import com.rallato.rallato.Model.GEO.GeoList;
import com.rallato.rallato.Model.GEO.createGeoModel;
import com.rallato.rallato.Model.GEO.updateGeoModel;
import com.rallato.rallato.Model.Maintenance.CreateMaintenanceList;
import com.rallato.rallato.Model.Maintenance.MaintenanceDeviceAttachList;
import com.rallato.rallato.Model.Maintenance.MaintenanceDeviceListActivityModel;
import com.rallato.rallato.Model.Maintenance.MaintenanceDeviceMaintenanceList;
import com.rallato.rallato.Model.Maintenance.MaintenanceList;
import com.rallato.rallato.Model.ModelList;
import com.rallato.rallato.Model.Notification;
import com.rallato.rallato.Model.NotificationList;
import com.rallato.rallato.Model.Position;
import com.rallato.rallato.Model.Report.DeviceEvent;
import com.rallato.rallato.Model.Report.Route;
import com.rallato.rallato.Model.Report.Stops;
import com.rallato.rallato.Model.Report.Summary;
import com.rallato.rallato.Model.Report.Trip;
import com.rallato.rallato.Model.SetNotification;
import com.rallato.rallato.Model.UpdateNotification;
import com.rallato.rallato.Model.User;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface WebService {

    // Positions of a device
    @GET("/api/positions")
    @Headers("Accept: application/json")
    Call<List<Position>> getPositions(@Query("deviceId") long deviceid, @Query("id") long positionid);

    // Device list
    @GET("/api/devices")
    Call<List<Device>> getDevices();

    // Command types available for a device
    @GET("/api/commands/types")
    Call<List<CommandType>> getCommandTypes(@Query("deviceId") long deviceId);

    // Session login for user authentication
    @FormUrlEncoded
    @POST("/api/session")
    Call<User> addSession(@Field("email") String email, @Field("password") String password);

    // Send a command to a device
    @POST("/api/commands/send")
    Call<Command> sendCommand(@Body Command command);

    // Get the command list available from the website
    @GET("/vts/commandList.json")
    @Headers("Accept: application/json")
    Call<ArrayList<ModelList>> getLastCommandList();

    /**
     * Unlike getPositions, this call sends no deviceId or id, so the request is the bare path and
     * the server's default selection applies.
     */
    @GET("/api/positions")
    @Headers("Accept: application/json")
    Call<List<Position>> getLastPositions();

    // Get the list of events
    @GET("/api/reports/events")
    @Headers("Accept: application/json")
    Call<List<DeviceEvent>> getEvent(@Query("deviceId")long[] deviceId,
                                     @Query("from") String startEpochTime,
                                     @Query("to") String endEpochTime);

    // Get the list of trip data
    @GET("/api/reports/trips")
    @Headers("Accept: application/json")
    Call<List<Trip>> getTrip(@Query("deviceId")long deviceId,
                            @Query("from") String startEpochTime,
                            @Query("to") String endEpochTime);

    // Get the list of summary
    @GET("/api/reports/summary")
    @Headers("Accept: application/json")
    Call<List<Summary>> getSummary(@Query("deviceId")long deviceId,
                                   @Query("from") String startEpochTime,
                                   @Query("to") String endEpochTime);

    // Get the list of routes
    @GET("/api/reports/route")
    @Headers("Accept: application/json")
    Call<List<Route>> getRoute(@Query("deviceId")long deviceId,
                                   @Query("from") String startEpochTime,
                                   @Query("to") String endEpochTime);
    // Get the list of stops
    @GET("/api/reports/stops")
    @Headers("Accept: application/json")
    Call<List<Stops>> getStops(@Query("deviceId")long deviceId,
                               @Query("from") String startEpochTime,
                               @Query("to") String endEpochTime);
    // Set a user notification
    @Headers("Content-Type: application/json")
    @POST("/api/users/notifications")
    Call<SetNotification> setNotification(@Query("id") long id,
                                          @Query("type") String type,
                                          @Query("userId") long userId,
                                          @Query("web") boolean web);

    // Get the device list for activity
    @GET("/api/devices")
    Call<List<DeviceList>> getDevicesList();

    // Get the device list for activity
    @GET("/api/devices")
    Call<List<DeviceListActivityModel>> getDevicesListActivity();

    // Update a user
    @PUT("/api/users/{id}")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<ResponseBody> updateUser(@Path("id") long id, @Body RequestBody body);

    // Get the notification list
    @GET("/api/notifications")
    Call<List<NotificationList>> getNotificationList();

    // Update a notification
    @PUT("/api/notifications/{id}")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<ResponseBody> updateNotification(@Path("id") long id, @Body UpdateNotification body);

    // Get the user notifications
    @GET("/api/users/notifications")
    Call<List<Notification>> getNotification();

    // Update a device
    @PUT("/api/devices/{id}")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<ResponseBody> updateDevice(@Path("id") long id, @Body DeviceUpdate body);

    // Get the geo list from the website
    @GET("/api/geofences")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<List<GeoList>> getGeofences();

    // Create a geofence
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("/api/geofences")
    Call<createGeoModel> createGeo(@Body createGeoModel geo);

    // Update a geofence
    @PUT("/api/geofences/{id}")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<ResponseBody> updateGeoFence(@Path("id") long id,@Body updateGeoModel body);

    // Delete a geofence
    @DELETE("/api/geofences/{id}")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<ResponseBody> deleteGeoFence(@Path("id") long id);

    // Remove a permission linking a device to a geofence or a maintenance entry
    @HTTP(method = "DELETE", path = "/api/permissions", hasBody = true)
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<ResponseBody> removePermission(@Body RequestBody body);

    // Get geofences attached to a device
    @GET("/api/geofences")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<List<GeoDeviceAttachedList>> getDeviceAttachedGeofences(@Query("deviceId") Long deviceid);

    // Get all geofences
    @GET("/api/geofences")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<List<GeoDeviceGeoList>> getDeviceGetGeofences();

    // Get the device list for geofences
    @GET("/api/devices")
    Call<List<GeoDeviceListActivityModel>> getGeoDevicesListActivity();

    // Assign device to geofence
    @POST("/api/permissions")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<RequestBody> assignGeo(@Body RequestBody body);

    // Get list of devices for maintenance
    @GET("/api/devices")
    Call<List<MaintenanceDeviceListActivityModel>> getMaintenanceDevicesListActivity();

    // Assign device to maintenance
    @POST("/api/permissions")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<RequestBody> assignMaintenance(@Body RequestBody body);

    // Get list of maintenance
    @GET("/api/maintenance")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<List<MaintenanceList>> getMaintenance();

    // Create a maintenance
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("/api/maintenance")
    Call<CreateMaintenanceList> createMaintenance(@Body CreateMaintenanceList maintenance);

    // Delete a maintenance
    @DELETE("/api/maintenance/{id}")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<ResponseBody> deleteMaintenance(@Path("id") long id);

    // Get maintenance attached to a device
    @GET("/api/maintenance")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<List<MaintenanceDeviceAttachList>> getDeviceAttachedMaintenance(@Query("deviceId") Long deviceid);

    // Get all maintenance
    @GET("/api/maintenance")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<List<MaintenanceDeviceMaintenanceList>> getDeviceGetMaintenance();

}
