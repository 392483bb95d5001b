/*
 * Holds a longitude and latitude as mutable strings, not numbers.
 */
package com.dorlezo.transplantbuddy.api.models.location

class Geoposition(
    var longitude: String,
    var latitude: String
)
