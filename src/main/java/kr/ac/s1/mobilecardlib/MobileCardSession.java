package kr.ac.s1.mobilecardlib;

import android.app.Application;

import s1pass.ApduProcessor;

/**
 * The mobile card's session, made by S1MobileCardService with the Application and 1: it holds the
 * reader exchange's ApduProcessor.
 */
public class MobileCardSession {
    public final ApduProcessor processor = new ApduProcessor();

    public MobileCardSession(Application application, int version) {
    }
}
