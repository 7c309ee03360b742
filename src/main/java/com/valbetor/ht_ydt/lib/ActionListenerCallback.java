package com.valbetor.ht_ydt.lib;

/**
 * Callback for a server action: one method for a response, one for a connection failure.
 */
public interface ActionListenerCallback {

    /**
     * on success!
     *
     * @param webResponse server response
     */
    void onActionSuccess(String webResponse) throws Exception;

    /**
     * on failed to connect server
     *
     * @param t is throwable
     */
    void onActionFailure(Throwable t);

}
