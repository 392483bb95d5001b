/*
 * Lists drawable resource IDs, mostly inline images, in a package-private array that code in the
 * same package can read.
 */
package com.dorlezo.transplantbuddy.utils;

import com.dorlezo.transplantbuddy.R;

public class IgnoredDrawables  {
    int[] ignoredDrawables = { 
    		R.drawable.body_inline,
    		R.drawable.grapefruit,
    		R.drawable.kidney_inline,
    		R.drawable.mycolat_inline,
    		R.drawable.prednisolone_inline,
    		R.drawable.prograf_inline,
    		R.drawable.ranitidine_inline,
    		R.drawable.septrin_inline,
    		R.drawable.stomach_inline,
    		R.drawable.valcyte_inline,
    };
}
