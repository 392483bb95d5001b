/*
 * Empty marker interface that the home card classes implement, grouping them under one type.
 */
package com.dorlezo.transplantbuddy.home.card_view.items

interface HomeCardItem
