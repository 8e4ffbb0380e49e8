/*
 * Produces a zero-padded four-digit string from 0000 to 9999 using a new Random on each call.
 */
package com.example.selvelin.util;

import java.util.Random;

public class Common {
    public static String randomVal()
    {
        Random random = new Random();
        return String.format("%04d", random.nextInt(10000));
    }

}
