/*
 * Declares a class whose only member is a private logging tag.
 */
package com.telsano.neurotecfleet;

public class NueroFleetBioUtil {
    private static final String TAG = NueroFleetBioUtil.class.getSimpleName();
}
