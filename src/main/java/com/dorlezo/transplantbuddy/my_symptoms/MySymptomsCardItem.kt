/*
 * Common type for anything the symptoms adapter can show as a card.
 */
package com.dorlezo.transplantbuddy.my_symptoms

interface MySymptomsCardItem {}
