/*
 * Holds the server base URL, taken from URIConstantsPS.ALERTY_URL.
 */
package com.sytaren.alerty;

import com.sytaren.alerty.comm.URIConstantsPS;

public class VariantConstants {

    public static final String SERVER_URL = URIConstantsPS.ALERTY_URL;
}
