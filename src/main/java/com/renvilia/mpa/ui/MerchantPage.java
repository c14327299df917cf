/*
 * Declares no members and gains only what the two implemented interfaces declare.
 */
package com.renvilia.mpa.ui;

import com.renvilia.mpa.app.Constants;
import com.renvilia.mpa.app.KeyConstants;

public class MerchantPage implements Constants, KeyConstants {

}
