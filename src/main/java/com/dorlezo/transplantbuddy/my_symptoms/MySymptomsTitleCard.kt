/*
 * Holds the single title string shown by a title card row.
 */
package com.dorlezo.transplantbuddy.my_symptoms

class MySymptomsTitleCard(var title: String): MySymptomsCardItem {

}
