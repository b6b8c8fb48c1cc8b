// Stand-in for the licensing library's LicenseProperties, written from the CM's calls. The licence
// stand-in never grants a licence, so none of these is ever made.
package com.sitraka.licensing;

public final class LicenseProperties {

    private LicenseProperties() {
    }

    public String getSerialNumber() {
        throw new IllegalStateException("no licence is granted here");
    }
}
