package kr.ac.bravitix.host;

import android.media.MediaDrm;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's DRM module, which Robolectric lacks (named in robolectric.properties):
 * MediaDrm answers "deviceUniqueId" with one stable id for this device, 32 bytes made from its
 * build fingerprint.
 */
@Implements(MediaDrm.class)
public class ShadowWidevineMediaDrm {
    @Implementation
    protected byte[] getPropertyByteArray(String propertyName) {
        if (!"deviceUniqueId".equals(propertyName)) {
            return null;
        }
        try {
            return MessageDigest.getInstance("SHA-256").digest(("widevine:" + Build.FINGERPRINT).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
