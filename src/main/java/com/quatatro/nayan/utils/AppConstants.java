package com.quatatro.nayan.utils;

import java.util.regex.Pattern;

public class AppConstants {

    /**
     * An Indian registration number: state letters, district digits, an optional series and a
     * four-digit number, for example "KA01AB1234" or "DL3C1234". A "*" placeholder fails.
     */
    public static final Pattern VEHICLE_NUMBER_PATTERN = Pattern.compile("[A-Z]{2}[0-9]{1,2}[A-Z]{0,3}[0-9]{4}");
}
