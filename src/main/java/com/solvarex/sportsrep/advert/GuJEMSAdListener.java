/*
 * Combines the SDK's empty, error and success callback interfaces into one type for banners and
 * interstitials.
 */
package com.solvarex.sportsrep.advert;

import de.guj.ems.mobile.sdk.controllers.IOnAdEmptyListener;
import de.guj.ems.mobile.sdk.controllers.IOnAdErrorListener;
import de.guj.ems.mobile.sdk.controllers.IOnAdSuccessListener;

interface GuJEMSAdListener extends IOnAdEmptyListener, IOnAdErrorListener, IOnAdSuccessListener
  {
  }
