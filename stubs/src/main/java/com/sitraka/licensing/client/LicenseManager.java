// Stand-in for the licensing library's LicenseManager, written from the CM's calls. The licence
// stand-in never takes a licence, so none of these is ever made.
package com.sitraka.licensing.client;

public final class LicenseManager {

    private LicenseManager() {
    }

    public void returnLicense() {
        throw new IllegalStateException("no licence is taken here");
    }
}
