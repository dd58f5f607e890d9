/*
 * Stand-in for the fused location provider and the location settings check of the Google Play
 * services app, which these machines lack. Robolectric shadows (registered in
 * src/test/resources/robolectric.properties) serve the play-services-location clients from
 * Android's LocationManager and its GPS provider.
 */
package playservices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class LocationStandIn {
   private LocationStandIn() {
   }

   private static LocationManager locationManager() {
      return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
   }

   @Implements(FusedLocationProviderClient.class)
   public static class ShadowFusedLocationProviderClient {
      private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

      @Implementation
      protected Task<Location> getLastLocation() {
         // Only the GPS provider's last location is read here, while the real client fuses several
         // sources.
         return Tasks.forResult(locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER));
      }

      @Implementation
      protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
         LocationListener listener = location ->
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
         listeners.put(callback, listener);
         // Only the GPS provider and the interval are used here; the real client also applies the
         // request's priority.
         locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0.0F, listener, looper);
         return Tasks.forResult(null);
      }

      @Implementation
      protected Task<Void> removeLocationUpdates(LocationCallback callback) {
         LocationListener listener = listeners.remove(callback);
         if (listener != null) {
            locationManager().removeUpdates(listener);
         }
         return Tasks.forResult(null);
      }
   }

   @Implements(SettingsClient.class)
   public static class ShadowSettingsClient {
      /** Passes when the GPS provider is on; otherwise fails with a resolution that opens its settings. */
      @Implementation
      protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
         // Here only the GPS provider is checked and the request is ignored, while the real client
         // checks the settings the request names.
         if (locationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Tasks.forResult(new LocationSettingsResponse());
         }
         PendingIntent resolution = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
         return Tasks.forException(new ResolvableApiException(
            new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is off", resolution)));
      }
   }
}
