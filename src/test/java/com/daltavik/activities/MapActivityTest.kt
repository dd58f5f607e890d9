/*
 * Drives the map screen under Robolectric, with positions served through LocationManager's shadow
 * and addresses from a geocoder shadow fed per test. Each test sets the permissions, the GPS
 * provider and an optional last known position, starts the activity and idles the main looper so
 * posted location results run. It then reads the map fragment's shadow state and the address
 * label. The cases cover the permission request and its answers, the wait for one fix, the
 * settings resolution, sharing and the back button.
 */
package com.daltavik.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.whotrackmyphonemhk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import playservices.MapsStandIn
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MapActivityTest.ShadowFedGeocoder::class])
class MapActivityTest {
	/** Robolectric's own Geocoder shadow keeps its addresses per instance, out of a test's reach. */
	@Implements(Geocoder::class)
	class ShadowFedGeocoder {
		/**
		 * Returns the companion's list whatever the coordinates, cut to maxResults.
		 */
		@Implementation
		fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = addresses.take(maxResults)

		companion object {
			// Static, so it outlives each test; feedAddressAndGps resets it before every one.
			var addresses = listOf<Address>()
		}
	}

	private val app = RuntimeEnvironment.getApplication()
	private val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
	private val position = Location(LocationManager.GPS_PROVIDER).apply {
		latitude = 59.9139
		longitude = 10.7522
	}
	private val fine = Manifest.permission.ACCESS_FINE_LOCATION
	private val coarse = Manifest.permission.ACCESS_COARSE_LOCATION

	@Before
	fun feedAddressAndGps() {
		ShadowFedGeocoder.addresses = listOf(Address(Locale.US).apply { setAddressLine(0, "Karl Johans gate 1, Oslo") })
		// The location settings check, as shadowed for these tests, passes only while the GPS
		// provider is on, so the provider is on by default.
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
	}

	private fun idle() = shadowOf(Looper.getMainLooper()).idle()

	private fun start(): MapActivity {
		val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MapActivity::class.java)
		// Idling right after setup runs the results the start posted, such as the last location.
		return Robolectric.buildActivity(MapActivity::class.java, launch).setup().get().also { idle() }
	}

	private fun mapState(activity: MapActivity) =
		Shadow.extract<MapsStandIn.ShadowSupportMapFragment>(activity.supportFragmentManager.findFragmentById(R.id.map)).state

	private fun assertShowsPosition(activity: MapActivity) {
		val map = mapState(activity)
		val here = LatLng(59.9139, 10.7522)
		assertTrue(map.myLocationEnabled)
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType)
		assertEquals(here, map.camera.target)
		// Zoom is 0.9 times the maximum with the fraction dropped; a maximum of 21 would give
		// 18.9, kept as 18.0.
		assertEquals((MapsStandIn.MapState.MAX_ZOOM * 0.9).toInt().toFloat(), map.camera.zoom)
		// single() also proves the screen placed one marker, not one per update.
		assertEquals(here, map.markers.single().position)
		assertEquals(330f, ObjectWrapper.unwrap<Float>(map.markers.single().icon!!.zza()))
		assertEquals("Karl Johans gate 1, Oslo", activity.requireViewById<TextView>(R.id.address_text).text.toString())
	}

	@Test
	fun showsLastKnownLocationWithItsAddress() {
		shadowOf(app).grantPermissions(fine, coarse)
		locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, position)
		assertShowsPosition(start())
	}

	@Test
	fun asksForLocationPermissionAndGoesOnOnlyWhenGranted() {
		locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, position)
		val denied = start()
		// With nothing granted, the screen asks for fine and coarse location together, in that
		// order.
		val request = shadowOf(denied).lastRequestedPermission
		assertEquals(listOf(fine, coarse), request.requestedPermissions.toList())
		val refusal = intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
		denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refusal)
		// An empty answer must also leave the map without a position.
		denied.onRequestPermissionsResult(request.requestCode, arrayOf(), intArrayOf())
		idle()
		assertTrue(mapState(denied).markers.isEmpty())

		val granted = start()
		// Granted before the answer arrives, so a permission check made after it also passes.
		shadowOf(app).grantPermissions(fine, coarse)
		val asked = shadowOf(granted).lastRequestedPermission
		val grant = intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)
		granted.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grant)
		idle()
		assertShowsPosition(granted)

		// Coarse stays granted from the step before and only fine is taken away, so the new screen
		// asks again.
		shadowOf(app).denyPermissions(fine)
		val approximate = start()
		// Approximate location alone is enough for the position to be shown.
		val coarseOnly = intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
		val askedAgain = shadowOf(approximate).lastRequestedPermission
		approximate.onRequestPermissionsResult(askedAgain.requestCode, askedAgain.requestedPermissions, coarseOnly)
		idle()
		assertShowsPosition(approximate)
	}

	@Test
	fun waitsForOneFreshUpdateWhenThereIsNoLastLocation() {
		shadowOf(app).grantPermissions(fine, coarse)
		val activity = start()
		assertTrue(mapState(activity).markers.isEmpty())
		locationManager.simulateLocation(position)
		idle()
		assertShowsPosition(activity)
		// After the one fix the screen removed its update request, so no listener stays on the GPS
		// provider.
		assertTrue(locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
	}

	@Test
	fun resolvesLocationSettingsBeforeLocating() {
		shadowOf(app).grantPermissions(fine, coarse)
		// With GPS off, the settings check fails with a resolution, which the screen starts for a
		// result.
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
		locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, position)
		val activity = start()
		val resolution = shadowOf(activity).lastIntentSenderRequest
		shadowOf(activity).callOnActivityResult(resolution.requestCode, Activity.RESULT_CANCELED, null)
		idle()
		assertTrue(mapState(activity).markers.isEmpty())

		// Turned on before the OK result, so the location read that follows finds the provider
		// enabled.
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
		shadowOf(activity).callOnActivityResult(resolution.requestCode, Activity.RESULT_OK, null)
		idle()
		assertShowsPosition(activity)
	}

	@Test
	fun sharesPositionAsMapsLinkThroughChooser() {
		shadowOf(app).grantPermissions(fine, coarse)
		locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, position)
		val activity = start()
		val share = activity.requireViewById<View>(R.id.share_button)
		assertEquals(View.VISIBLE, share.visibility)
		share.performClick()

		val chooser = shadowOf(activity).nextStartedActivity
		assertEquals(Intent.ACTION_CHOOSER, chooser.action)
		assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString())
		// The chooser wraps the plain-text SEND intent, whose text is a maps link carrying the
		// position as latitude,longitude.
		val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
		assertEquals(Intent.ACTION_SEND, send.action)
		assertEquals("text/plain", send.type)
		assertEquals("http://maps.google.com/maps?saddr=59.9139,10.7522", send.getStringExtra(Intent.EXTRA_TEXT))
		assertEquals("Location shared", ShadowLog.getLogsForTag("UsageSettingsHelper").last().msg)
	}

	@Test
	fun navigationButtonClosesScreen() {
		val activity = start()
		// The first ImageButton child is the navigation icon; the share button is a Button and
		// never matches.
		val toolbar = activity.requireViewById<Toolbar>(R.id.toolbar_layout)
		(0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
		assertTrue(activity.isFinishing)
	}
}
