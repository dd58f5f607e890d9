/*
 * Shows the device's current position on a satellite map, along with its street address and a
 * share button that sends the coordinates as a maps link. Once the map fragment reports ready, the
 * flow runs in a fixed order. It checks or requests the location permissions, then verifies the
 * device location settings, offering the system dialog when the problem is resolvable. It then
 * reads the last known location and falls back to a single fresh update when none is cached. Each
 * fix is handled the same way: the coordinates are stored as strings for sharing, the camera zooms
 * to a rose marker, and a geocoder fills the address text.
 */
package com.daltavik.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.whotrackmyphonemhk.R;

import java.util.List;

import base.BaseActivity;
import databinding.ActivityMapBinding;
import helpers.UsageSettingsHelper;
import permissions.PermissionHelper;

public final class MapActivity extends BaseActivity implements OnMapReadyCallback {
   /**
    * Request codes that tell the permission result apart from the settings-resolution result when
    * each comes back to this activity.
    */
   private final int permissionRequestCode = 100;
   private final int resolutionRequestCode = 101;
   /**
    * Assigned only in onMapReady, just before the location flow starts.
    */
   private GoogleMap map;
   private FusedLocationProviderClient fusedLocationClient;
   private LocationCallback locationCallback;
   private SettingsClient settingsClient;
   private LocationSettingsRequest locationSettingsRequest;
   private LocationRequest locationRequest;
   /**
    * Decimal text of the latest fix, read by the share button; both keep their initial values
    * until a fix is drawn.
    */
   private String latitude = "";
   private String longitude = "";
   private ActivityMapBinding binding;

   /**
    * The prompt is skipped only when both permissions are already held; if either is missing, both
    * are requested again and the answer arrives in onRequestPermissionsResult under code 100.
    */
   private final void requestLocationPermission() {
      if (PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) && PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
         this.checkLocationSettings();
      } else {
         String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
         ActivityCompat.requestPermissions(
            this, permissions, this.permissionRequestCode
         );
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Only an accepted settings resolution resumes the flow; a declined one leaves the map
      // without a location.
      if (resultCode == RESULT_OK) {
         if (requestCode == this.resolutionRequestCode) {
            this.requestLocation();
         }
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.binding = ActivityMapBinding.inflate(this.getLayoutInflater());
      this.setContentView(this.binding.getRoot());
      this.setSupportActionBar(this.binding.toolbarLayout.toolbar);
      ActionBar supportActionBar = this.getSupportActionBar();
      if (supportActionBar != null) {
         supportActionBar.setDisplayShowTitleEnabled(false);
      }

      this.binding.toolbarLayout.toolbar.setTitle(this.getString(R.string.my_location));
      this.binding.toolbarLayout.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View it) {
            MapActivity.this.navigateBack();
         }
      });
      // getMapAsync later calls onMapReady, which is what starts the permission and location flow,
      // so no location is asked for before the map exists.
      SupportMapFragment mapFragment = (SupportMapFragment) this.getSupportFragmentManager()
         .findFragmentById(R.id.map);
      mapFragment.getMapAsync(this);
      this.binding.toolbarLayout.shareButton.setVisibility(View.VISIBLE);
      this.binding.toolbarLayout.shareButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View it) {
            // Reads the coordinates at tap time, so it shares whatever the latest drawn fix stored
            // rather than the values present when the listener was set.
            String uri = "http://maps.google.com/maps?saddr=" + MapActivity.this.latitude + "," + MapActivity.this.longitude;
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, uri);
            MapActivity.this.startActivity(Intent.createChooser(share, "Share via"));
            // Recorded as soon as the chooser is started, whether or not the user picks a target.
            UsageSettingsHelper.INSTANCE.onLocationShared();
         }
      });
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // A live request still waiting for its first fix is dropped with the screen.
      if (this.fusedLocationClient != null && this.locationCallback != null) {
         this.fusedLocationClient.removeLocationUpdates(this.locationCallback);
      }
   }

   @Override
   public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults
   ) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // Results for any other request code are left to the superclass call above.
      if (requestCode == this.permissionRequestCode) {
         this.handlePermissionResult(grantResults);
      }
   }

   private final void handlePermissionResult(int[] grantResults) {
      // An empty result array, as when the permission request is interrupted, ends the flow here
      // without touching settings.
      if (grantResults.length != 0) {
         // Fine location, or coarse alone when only an approximate location is granted, is enough.
         if (grantResults[0] == PackageManager.PERMISSION_GRANTED
            || grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            this.checkLocationSettings();
         }
      }
   }

   @SuppressLint({"MissingPermission"})
   private final void requestLocation() {
      // Each call builds a new client and callback that replace the stored ones, so onDestroy can
      // remove only the most recent callback.
      this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
      this.locationCallback = new LocationCallback() {
         @Override
         @SuppressLint({"MissingPermission"})
         public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // The callback removes itself on its first result, which turns the repeating request
            // into a one-shot fix.
            LocationCallback callback = MapActivity.this.locationCallback;
            if (callback != null) {
               MapActivity.this.fusedLocationClient.removeLocationUpdates(callback);
            }

            try {
               if (MapActivity.this.map != null) {
                  // Returning here also skips the geocoding below. When the map is null, the
                  // marker is skipped but the address is still looked up.
                  if (!PermissionHelper.hasPermission(MapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) && !PermissionHelper.hasPermission(MapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                     return;
                  }

                  MapActivity.this.map.setMyLocationEnabled(true);
                  MapActivity.this.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                  MapActivity.this.latitude = String.valueOf(locationResult.getLastLocation().getLatitude());
                  MapActivity.this.longitude = String.valueOf(locationResult.getLastLocation().getLongitude());
                  LatLng latLng = new LatLng(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude());
                  MarkerOptions markerOptions = new MarkerOptions().position(latLng);
                  markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE));
                  // The zoom is 90% of the map's maximum, truncated to a whole level: a maximum of
                  // 21 gives 18.9, which becomes 18.
                  CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)
                     .zoom((int) (MapActivity.this.map.getMaxZoomLevel() * 0.9)).build();
                  MapActivity.this.map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                  MapActivity.this.map.addMarker(markerOptions);
               }

               Geocoder geocoder = new Geocoder(MapActivity.this);
               // Asks for at most one address; with an empty list the loop never runs and the
               // address text keeps its previous content.
               List<Address> addresses = geocoder.getFromLocation(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude(), 1);
               for (Address address : addresses) {
                  MapActivity.this.binding.addressText.setText(addresses.get(0).getAddressLine(0));
               }
            } catch (Exception exception) {
               // Geocoder I/O errors and any failure while drawing are only logged, so the screen
               // stays as far as it had got.
               exception.printStackTrace();
            }
         }
      };
      // Checked again because this method is also reached from onActivityResult. With neither
      // permission held, no location is read and the callback is never registered.
      if (!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) && !PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
         return;
      }

      // The cached location avoids waiting for a fix, but it can be null when the device has none
      // yet, which leads to the fallback update request using the stored request and callback.
      Task<Location> task = this.fusedLocationClient.getLastLocation();
      task.addOnSuccessListener(new OnSuccessListener<Location>() {
         @Override
         public void onSuccess(Location location) {
            if (location != null) {
               try {
                  if (MapActivity.this.map != null) {
                     MapActivity.this.map.setMyLocationEnabled(true);
                     MapActivity.this.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                     MapActivity.this.latitude = String.valueOf(location.getLatitude());
                     MapActivity.this.longitude = String.valueOf(location.getLongitude());
                     LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                     MarkerOptions markerOptions = new MarkerOptions().position(latLng);
                     markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE));
                     CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)
                        .zoom((int) (MapActivity.this.map.getMaxZoomLevel() * 0.9)).build();
                     MapActivity.this.map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                     MapActivity.this.map.addMarker(markerOptions);
                  }

                  Geocoder geocoder = new Geocoder(MapActivity.this);
                  List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                  for (Address address : addresses) {
                     MapActivity.this.binding.addressText.setText(addresses.get(0).getAddressLine(0));
                  }
               } catch (Exception exception) {
                  exception.printStackTrace();
               }
            } else {
               // No last known location yet, so ask for a fresh update
               MapActivity.this.fusedLocationClient.requestLocationUpdates(
                  MapActivity.this.locationRequest, MapActivity.this.locationCallback, Looper.myLooper()
               );
            }
         }
      });
   }

   private final void checkLocationSettings() {
      this.settingsClient = LocationServices.getSettingsClient(this);
      // Kept in a field because requestLocation reuses it for the fallback update. This method
      // must therefore run before requestLocation, which holds for both callers: the settings
      // success listener and the resolution result.
      this.locationRequest = LocationRequest.create();
      this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
      // Updates are wanted every 10 s but may arrive as often as every 2 s; only the first one is
      // used.
      this.locationRequest.setInterval(10000L);
      this.locationRequest.setFastestInterval(2000L);
      LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
         .addLocationRequest(this.locationRequest);
      this.locationSettingsRequest = builder.build();
      // Asks whether the current device settings can serve a high-accuracy request. The listeners
      // are registered against this activity, so they are dropped when it stops.
      Task<LocationSettingsResponse> task = this.settingsClient.checkLocationSettings(this.locationSettingsRequest);
      task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
         @Override
         public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
            MapActivity.this.requestLocation();
         }
      })
         .addOnFailureListener(this, new OnFailureListener() {
            @Override
            public final void onFailure(Exception e) {
               // RESOLUTION_REQUIRED is the only failure the user can fix through a system dialog.
               // Any other failure ends the flow silently.
               if (((ApiException) e).getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                  try {
                     ResolvableApiException resolvable = (ResolvableApiException) e;
                     // The dialog's outcome returns through onActivityResult under code 101.
                     resolvable.startResolutionForResult(MapActivity.this, MapActivity.this.resolutionRequestCode);
                  } catch (IntentSender.SendIntentException sendException) {
                     sendException.printStackTrace();
                  }
               }
            }
         });
   }

   @Override
   public void onMapReady(GoogleMap googleMap) {
      // Stored before the flow begins so the drawing code in requestLocation finds the map set.
      this.map = googleMap;
      this.requestLocationPermission();
   }
}
