/*
 * Holds build-time feature switches as public static final constants on top of the inherited base
 * Config, so code branching on them sees fixed values that the compiler can fold away.
 */
package com.solvarex.sportsrep;

@SuppressWarnings("SimplifiableIfStatement")
public final class Config extends android.ext.util.Config {

	public static final boolean APPS = true;
	public static final boolean BILLING = true;
	public static final boolean FEEDBACK = true;
	public static final boolean SOHU = false;
	public static final boolean RATE = true;
	public static final boolean HELPSHIFT = true;
	public static final boolean ACCOUNT = true;
	public static final boolean SHARE = true;
	public static final boolean DIGEST = true;
	public static final boolean PROVIDERS = true;
	public static final boolean REGIONS = true;
	public static final boolean MARKET = true;
	/**
	 * Only SOHU and PREMIUM are switched off in this set.
	 */
	public static final boolean PREMIUM = false;

	/**
	 * Left null here; any reader must handle the missing value.
	 */
	public static final String REFERER = null;

}
