/*
 * Mutable holder for one contact's id, name, mobile number and photo, kept as both a URI and a
 * bitmap.
 */
package com.sytaren.alerty.comm;

import android.graphics.Bitmap;
import android.net.Uri;

public class ContactModel {
    public String id;
    public String name;
    public String mobileNumber;
    public Uri photoURI;
    public Bitmap photo;
}
