/*
 * Uses every default of the base router unchanged.
 */
package com.dorlezo.transplantbuddy.utils.routing

class FlavourBasedActivityRouter : BaseFlavourBasedActivityRouter()
