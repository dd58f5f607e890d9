/*
 * Stand-in for the map renderer of the Google Play services app, which these machines lack.
 * Robolectric shadows (registered in src/test/resources/robolectric.properties) give
 * SupportMapFragment a GoogleMap whose delegate only keeps what the app sets on it: the location
 * layer, the map type, the camera and the markers. Nothing is drawn.
 */
package playservices;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Gives Robolectric tests a SupportMapFragment whose map records, in one MapState, the location
 * layer, map type, camera and markers the app sets, instead of drawing anything.
 */
public final class MapsStandIn {
   private MapsStandIn() {
   }

   /** What the app has set on one map. */
   public static final class MapState implements InvocationHandler {
      public static final float MAX_ZOOM = 21.0F;
      public boolean myLocationEnabled;
      public int mapType = GoogleMap.MAP_TYPE_NORMAL;
      public CameraPosition camera;
      public final List<MarkerOptions> markers = new ArrayList<>();

      @Override
      public Object invoke(Object proxy, Method method, Object[] args) {
         switch (method.getName()) {
            case "setMyLocationEnabled":
               myLocationEnabled = (Boolean) args[0];
               return null;
            case "setMapType":
               mapType = (Integer) args[0];
               return null;
            // The maximum zoom is fixed at 21 in this stub, unlike Google Maps, where it depends
            // on the map type and location.
            case "getMaxZoomLevel":
               return MAX_ZOOM;
            // The camera takes the new position at once; nothing is animated.
            case "animateCamera":
               camera = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
               return null;
            case "addMarker":
               markers.add((MarkerOptions) args[0]);
               return null;
            default:
               throw new UnsupportedOperationException("The map stand-in has no " + method.getName());
         }
      }
   }

   @Implements(SupportMapFragment.class)
   public static class ShadowSupportMapFragment {
      public final MapState state = new MapState();

      @Implementation
      protected void getMapAsync(OnMapReadyCallback callback) {
         IGoogleMapDelegate delegate = (IGoogleMapDelegate) Proxy.newProxyInstance(
            IGoogleMapDelegate.class.getClassLoader(), new Class<?>[]{IGoogleMapDelegate.class}, state);
         GoogleMap map = new GoogleMap(delegate);
         new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
      }
   }

   @Implements(CameraUpdateFactory.class)
   public static class ShadowCameraUpdateFactory {
      @Implementation
      protected static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
         return ReflectionHelpers.callConstructor(CameraUpdate.class,
            ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(cameraPosition)));
      }
   }

   @Implements(BitmapDescriptorFactory.class)
   public static class ShadowBitmapDescriptorFactory {
      /** The descriptor holds the hue, as a Float. */
      @Implementation
      protected static BitmapDescriptor defaultMarker(float hue) {
         return new BitmapDescriptor(ObjectWrapper.wrap(hue));
      }
   }
}
