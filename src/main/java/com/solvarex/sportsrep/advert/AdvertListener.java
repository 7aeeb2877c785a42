/*
 * Callback pair through which an ad view reports the single outcome of its request.
 */
package com.solvarex.sportsrep.advert;

public interface AdvertListener
{
    // <-- ########## Events ################# -->
   
    void onSuccess(AdvertView advertView);
    void onFailure(AdvertView advertView);
}
