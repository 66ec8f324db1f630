package com.obleno.core.analytics.internal.model.request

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

   private fun fillFromLastKnownLocation() {
      try {
         val contextLocal = AdSDK.applicationContext ?: return
         if (PermissionUtils.checkSelfPermission(contextLocal, "android.permission.ACCESS_FINE_LOCATION") != 0) {
            return
         }
         val locationManager: LocationManager = contextLocal.getSystemService("location") as? LocationManager ?: return
         var location: Location? = null
         val locationProviders: List<String> = locationManager.getProviders(true)
         locationProviders.forEach { it ->
            val locationLet: Location? = locationManager.getLastKnownLocation(it)
            if (locationLet != null) {
               location = if (location == null || locationLet.accuracy < location!!.accuracy) {
                  locationLet
               } else {
                  location
               }
            }
         }
         location?.let {
            this@EndpointLocation.latitude = (location!!.latitude).limitToDecimals(1)
            this@EndpointLocation.longitude = (location!!.longitude).limitToDecimals(1)
            val addresses: List<Address>? = Geocoder(contextLocal).getFromLocation(it.latitude, it.longitude, 1)
            this@EndpointLocation.postalCode = addresses?.firstOrNull()?.postalCode
            this@EndpointLocation.city = addresses?.firstOrNull()?.locality
            this@EndpointLocation.region = addresses?.firstOrNull()?.adminArea
            this@EndpointLocation.country = addresses?.firstOrNull()?.countryCode
         }
      } catch (e: Exception) {
      }
   }
}
