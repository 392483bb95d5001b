/*
 * An injection type with a nullable id and name, both defaulting to null.
 */
package com.dorlezo.transplantbuddy.api.models

import com.google.gson.annotations.SerializedName

class InjectionType (@SerializedName("id") var id: Int? = null, @SerializedName("name") var name: String? = null)
