package com.google.android.material.datepicker;

import android.app.Application;

import s1pass.ApduProcessor;

/**
 * The mobile card's session, made by S1MobileCardService with the Application and 1: it holds the
 * reader exchange's ApduProcessor in b.
 */
public class c {
    public final Object b = new ApduProcessor();

    public c(Application application, int version) {
    }
}
