package com.sytaren.alerty;

public class VariantConstants {

    /**
     * Base address for the web service calls.
     */
    public static final String SERVER_URL = "https://portal.vendor.example";
}
