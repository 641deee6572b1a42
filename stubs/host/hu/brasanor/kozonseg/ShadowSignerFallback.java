// Stand-in for a part of the device's package manager that Robolectric lacks: the signers of a
// parsed APK. Robolectric's SigningInfo answers only signers set on it by hand; with none set, this
// gives the ones the framework read from the APK's signature.
package hu.brasanor.kozonseg;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(SigningInfo.class)
public class ShadowSignerFallback extends ShadowSigningInfo {
    @RealObject private SigningInfo info;

    @Implementation
    @Override
    protected Signature[] getApkContentsSigners() {
        Signature[] set = super.getApkContentsSigners();
        return set != null ? set : info.getSigningDetails().getSignatures();
    }
}
