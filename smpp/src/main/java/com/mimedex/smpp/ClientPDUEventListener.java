/*
 * Callback interface through which listeners receive SentPDUEvent notifications about sent PDUs.
 */
package com.mimedex.smpp;

import java.util.EventListener;

public interface ClientPDUEventListener extends EventListener {

    public void handleEvent(SentPDUEvent event);
}
