// Stand-in for the licensing library's LicenseValidator, written from the CM's calls. No licence
// server can be reached here, so it always refuses: no key, setting, date or class makes it pass.
package com.sitraka.dratafen.licensing;

import com.sitraka.licensing.LicenseProperties;
import com.sitraka.licensing.client.LicenseManager;

/**
 * Checks for a licence of a product, and always finds none.
 */
public class LicenseValidator {

    private final String mProduct;
    private String mErrorMessage;

    /**
     * @param product the licensed product name
     * @param home the product's home folder
     * @param licenseFile a licence file, or null
     * @param useServer whether a licence server is asked
     * @param quiet whether messages are held back
     * @param logErrors whether errors are logged
     */
    public LicenseValidator(String product, String home, String licenseFile,
        boolean useServer, boolean quiet, boolean logErrors) {
        mProduct = product;
    }

    /** @return null: no licence is ever found here */
    public LicenseProperties checkForValidProduct() {
        mErrorMessage = "No licence server can be reached here for " + mProduct
            + "; the licence stand-in always refuses.";
        return null;
    }

    public void clearErrorMessages() {
        mErrorMessage = null;
    }

    public boolean hasErrorMessage() {
        return mErrorMessage != null;
    }

    public String getFullErrorMessage() {
        return mErrorMessage;
    }

    /** @return null, since no licence was taken */
    public LicenseManager queryLicenseManager() {
        return null;
    }

    /** Nothing to delete: the stand-in writes no log file. */
    public void deleteLogFile() {
    }
}
