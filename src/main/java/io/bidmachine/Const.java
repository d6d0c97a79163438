/*
 * Holds string keys as public constants: a first group with flr, bid and loss-price keys, and a
 * second group naming categorical variables. The class has no methods, so code elsewhere refers to
 * these keys through the constant names.
 */
package io.bidmachine;

public class Const {
	// constants
	public static final String FLR = "flr";
	public static final String HAS_GOOD_BIDS = "has_good_bids";
	public static final String IS_SPEND_NURL = "is_spend_nurl";
	public static final String SPEND_NURL = "spend_nurl";
	public static final String LOSS_PRICE_LURL = "lossPrice_lurl";
	public static final String LOSS_PRICE_LURL_AGGREGATED = "lossPrice_lurl_aggregated";

	// categorical Variables
	public static final String INPUTLANGUAGE = "inputlanguage";
	public static final String MODEL = "model";
	public static final String MAKE = "make";
	public static final String REGION = "region";
	public static final String CITY = "city";
	public static final String COUNTRY = "country";
	public static final String CONTYPE = "contype";
	public static final String APP_IS_GAME = "app_is_game";
}
