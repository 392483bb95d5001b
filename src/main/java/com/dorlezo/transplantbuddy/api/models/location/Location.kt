/*
 * Wraps one Geoposition and holds no other location data.
 */
package com.dorlezo.transplantbuddy.api.models.location

class Location(
    val geoposition: Geoposition)
