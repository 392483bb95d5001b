/*
 * Gender choice holding a string value; MALE and FEMALE supply codes that the constructor does not
 * enforce.
 */
package com.dorlezo.transplantbuddy.api.models.choices;

public class Gender extends Choice<String>{
    public static final String MALE = "m";
    public static final String FEMALE = "f";

    public Gender(String value, String displayName) {
        super(value, displayName);
    }
}
