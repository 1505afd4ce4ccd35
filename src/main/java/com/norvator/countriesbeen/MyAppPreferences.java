/*
 * Holds string constants only. The key text, not the constant name, is what the preferences file
 * stores, so renaming a constant is harmless. Changing a key's string leaves the flag saved under
 * the old key unread, and that flag reads as unset.
 */
package com.norvator.countriesbeen;

/**
 * Keys of the boolean flags kept in the package-named SharedPreferences file.
 */
public class MyAppPreferences {
    public static final String GUEST_LOGIN_DO_NOT_ASK = "guest_login_do_not_ask";
    public static final String MAIN_MAP_CLICKED_BEFORE = "main_map_clicked_before";
    public static final String CHANGED_UNION_DATA_LIST_MAIN = "changed_union_data_list_main";
    public static final String CHANGED_UNION_DATA_LIST_ADD_COUNTRIES = "changed_union_data_list_add_countries";
    public static final String DID_LOGOUT = "did_logout";
    public static final String INFO_SWIPE_SHOWCASE_SHOWED = "info_swipe_showcase_showed";
    public static final String INFO_SHOWCASE_SHOWED = "info_showcase_showed";
    public static final String STATES_REMOVE_SHOWCASE_SHOWED = "states_remove_showcase_showed";
    public static final String STATES_DOWNLOAD_SHOWCASE_SHOWED = "states_download_showcase_showed";
}
