/*
 * Holds a device location as coarse coordinates plus postal code, city, region and country, each
 * with a capitalized JSON key. Every construction queries the platform location service and
 * geocoder straight away. The fields stay null unless an application context exists and fine
 * location permission is granted.
 */
package com.obleno.core.analytics.internal.model.request

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager

import com.ad.core.AdSDK
import com.ad.core.utils.common.PermissionUtils
import com.ad.core.utils.common.extension.limitToDecimals

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class EndpointLocation {
   @JvmField
   @Json(name = "Latitude")
   var latitude: Double? = null

   @JvmField
   @Json(name = "Longitude")
   var longitude: Double? = null

   @JvmField
   @Json(name = "PostalCode")
   var postalCode: String? = null

   @JvmField
   @Json(name = "City")
   var city: String? = null

   @JvmField
   @Json(name = "Region")
   var region: String? = null

   @JvmField
   @Json(name = "Country")
   var country: String? = null

   // Fills in a coarse location from the most accurate last-known fix, if permission allows.
   init {
      fillFromLastKnownLocation()
   }

   /**
    * Each early return leaves every field null. Because the catch discards any exception, a
    * failure partway through keeps whatever was already assigned.
    */
   private fun fillFromLastKnownLocation() {
      try {
         val context = AdSDK.applicationContext ?: return
         if (PermissionUtils.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
         }
         val locationManager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
         var location: Location? = null
         // getProviders(true) lists only enabled providers; one with no cached fix returns null
         // and is skipped.
         val locationProviders: List<String> = locationManager.getProviders(true)
         locationProviders.forEach { provider ->
            val lastKnownLocation: Location? = locationManager.getLastKnownLocation(provider)
            if (lastKnownLocation != null) {
               // Accuracy is a radius, so the smaller value wins. With fixes of 20 and 65, the 20
               // is kept; on a tie, the fix from the earlier provider stays.
               location = if (location == null || lastKnownLocation.accuracy < location!!.accuracy) {
                  lastKnownLocation
               } else {
                  location
               }
            }
         }
         location?.let {
            // The stored coordinates pass through limitToDecimals(1), but the geocoder call below
            // uses the unrounded values.
            latitude = it.latitude.limitToDecimals(1)
            longitude = it.longitude.limitToDecimals(1)
            // This blocking call asks for at most one address. If it throws, latitude and
            // longitude are already set but the four address fields stay null.
            val addresses: List<Address>? = Geocoder(context).getFromLocation(it.latitude, it.longitude, 1)
            postalCode = addresses?.firstOrNull()?.postalCode
            city = addresses?.firstOrNull()?.locality
            region = addresses?.firstOrNull()?.adminArea
            country = addresses?.firstOrNull()?.countryCode
         }
      } catch (e: Exception) {
      }
   }
}
