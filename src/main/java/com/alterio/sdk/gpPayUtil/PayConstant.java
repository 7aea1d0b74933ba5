/*
 * Holds thirteen string key constants, and each value is its constant's name in lower case.
 */
package com.alterio.sdk.gpPayUtil;

public class PayConstant {

    public static final String MOL_APPCODE_KEY = "mol_appcode_key";
    public static final String MOL_NAME_KEY = "mol_name_key";
    public static final String MOL_REFERENCEID_KEY = "mol_referenceid_key";
    public static final String MOL_PRICE_KEY = "mol_price_key";
    public static final String MOL_GAMECOIN_KEY = "mol_gamecoin_key";
    public static final String ACCOUNT_ID_KEY = "account_id_key";
    public static final String SERVER_ID_KEY = "server_id_key";
    public static final String CHANNEL_KEY = "channel_key";
    public static final String USERINFO_KEY = "userinfo_key";

    /**
     * A new key here must get a value unlike every other in this class; following the
     * lower-case-name pattern keeps that true, since all constant names differ.
     */
    public static final String GAME_CODE_KEY = "game_code_key";
    public static final String SANDBOX_KEY = "sandbox_key";
    public static final String EXTRA_DATE_KEY = "extra_date_key";
    public static final String CONTEXT_KEY = "context_key";
}
