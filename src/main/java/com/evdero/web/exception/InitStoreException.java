/*
 * Checked exception whose message comes from ResourceBundleHolder.tr with the fixed key
 * InitStoreFailed.
 */
package com.evdero.web.exception;

import com.evdero.common.ResourceBundleHolder;

public class InitStoreException extends Exception {
    public InitStoreException() {
        super(ResourceBundleHolder.tr("InitStoreFailed"));
    }
}
