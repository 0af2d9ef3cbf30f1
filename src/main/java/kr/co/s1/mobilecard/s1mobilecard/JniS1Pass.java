/*
 * Java binding to the native JniS1Pass library, which each constructor call loads; a link failure
 * is caught inside the constructor.
 */
package kr.co.s1.mobilecard.s1mobilecard;

/**
 * S1Pass Jni 메소드 인터페이스
 */
public class JniS1Pass {

    public JniS1Pass() {
        try {
            System.loadLibrary("JniS1Pass");
        } catch (UnsatisfiedLinkError error) {
            error.toString();
        }
    }

    public native int loadKeyFile(String keyData);

    public native int getError();

    public native byte[] makeCommandAPDU(byte[] cmdAPDU, String siteKey, String cardNum);
}
