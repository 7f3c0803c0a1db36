/*
 * Lets an implementation be handed a default port through one setter.
 */
package com.evdero.common.dto;

public interface RemoteMode {

    void setDefaultPort(int defaultPort);

}
