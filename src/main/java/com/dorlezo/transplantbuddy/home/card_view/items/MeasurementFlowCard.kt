/*
 * Card kind with no fields or behaviour of its own, told apart only by its class.
 */
package com.dorlezo.transplantbuddy.home.card_view.items

class MeasurementFlowCard : HomeCardItem
