package ua.com.galraria.gpstrackeronline.global;

/**
 * The app's constants: the log tag, the API key, the site address and the backend's route names.
 * Each request goes to domain + "?loc=" + its route name.
 */
public class GlobalVar {
    /**
     * Tag for log output.
     */
    public static final String TAG = "GPSOnline";

    // The site and backend address; the Java system property gpstracker.domain points it elsewhere.
    public static final String domain = System.getProperty("gpstracker.domain", "https://tracker-service.example/");
    // The reverse geocoder's address; the Java system property gpstracker.geocoder points it elsewhere.
    public static final String geocoder = System.getProperty("gpstracker.geocoder", "https://geocode.tracker-service.example/");
    public static final String key_api = "gpsonline-android";

    // Not a route of its own: the site opens the account page for the token that follows it.
    public static final String e_api_user_auth_token = "user_auth_token&token=";

    /**
     * Sign-in, registration and password recovery routes.
     */
    public static final String e_api_auth = "auth";
    public static final String e_api_register = "register";
    public static final String e_api_register_confirm = "register_confirm";
    public static final String e_api_change_pass_init = "change_pass_init";
    public static final String e_api_repair_pass = "repair_pass";
    public static final String e_api_repair_pass_confirm = "repair_pass_confirm";

    /**
     * Reading routes for user and tracker settings, tracker data, history, mileage, commands,
     * payments and the help desk.
     */
    public static final String e_api_get_user_settings = "get_user_settings";
    public static final String e_api_get_tracker_settings = "get_tracker_settings";
    public static final String e_api_get_tracker_data_light = "get_tracker_data_light";
    public static final String e_api_get_tracker_data_detail = "get_tracker_data_detail";
    public static final String e_api_get_tracker_history = "get_tracker_history";
    public static final String e_api_get_mileage = "get_mileage";
    public static final String e_api_get_com_list = "get_com_list";
    public static final String e_api_send_com = "send_com";
    public static final String e_api_get_liqpay_link = "get_liqpay_link";
    public static final String e_api_user_payments_history = "user_payments_history";
    public static final String e_api_add_helpdesk = "add_helpdesk";

    /**
     * Account-changing routes. Each "_confirm" name stands beside the route whose name it extends.
     */
    public static final String e_api_get_timezones = "get_timezones";
    public static final String e_api_update_user_params = "update_user_params";
    public static final String e_api_change_login = "change_login";
    public static final String e_api_change_login_confirm = "change_login_confirm";
    public static final String e_api_change_command_pass = "change_command_pass";
    public static final String e_api_change_command_pass_confirm = "change_command_pass_confirm";
    public static final String e_api_change_phone_number = "change_phone_number";
    public static final String e_api_change_phone_number_confirm = "change_phone_number_confirm";
    public static final String e_api_change_pass = "change_pass";

    /**
     * Routes for listing, adding, updating, deleting, enabling and disabling trackers, and for the
     * lists of models and images.
     */
    public static final String e_api_get_user_trackers = "get_user_trackers";
    public static final String e_api_get_trackers_models = "get_trackers_models";
    public static final String e_api_get_trackers_images = "get_trackers_images";
    public static final String e_api_add_tracker = "add_tracker";
    public static final String e_api_update_tracker = "update_tracker";
    public static final String e_api_del_tracker = "del_tracker";
    public static final String e_api_get_tracker_disable = "get_tracker_disable";
    public static final String e_api_get_tracker_enable = "get_tracker_enable";

    /**
     * The notifications list route.
     */
    public static final String e_api_msg_list = "msg_list";

    /**
     * Routes for listing, adding, updating and deleting notes, and for the social user list.
     */
    public static final String e_api_note_list = "note_list";
    public static final String e_api_get_social_users = "get_social_users";
    public static final String e_api_note_add = "note_add";
    public static final String e_api_note_update = "note_update";
    public static final String e_api_note_del = "note_del";
}
