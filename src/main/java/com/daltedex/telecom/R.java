package com.daltedex.telecom;

/**
 * Wrapper for {@link com.daltedex.cootekcrane.R}.
 */
public final class R {

    public static final class xml {
        public static int global_tracker = com.daltedex.cootekcrane.R.xml.global_tracker;
    }

    public static final class styleable {
        public static int[] LoadingImageView = com.daltedex.cootekcrane.R.styleable.LoadingImageView;
        public static int LoadingImageView_circleCrop = com.daltedex.cootekcrane.R.styleable.LoadingImageView_circleCrop;
        public static int LoadingImageView_imageAspectRatio = com.daltedex.cootekcrane.R.styleable.LoadingImageView_imageAspectRatio;
        public static int LoadingImageView_imageAspectRatioAdjust = com.daltedex.cootekcrane.R.styleable.LoadingImageView_imageAspectRatioAdjust;
        public static int[] SignInButton = com.daltedex.cootekcrane.R.styleable.SignInButton;
        public static int SignInButton_buttonSize = com.daltedex.cootekcrane.R.styleable.SignInButton_buttonSize;
        public static int SignInButton_colorScheme = com.daltedex.cootekcrane.R.styleable.SignInButton_colorScheme;
        public static int SignInButton_scopeUris = com.daltedex.cootekcrane.R.styleable.SignInButton_scopeUris;
    }

    public static final class string {
        public static int app_name = com.daltedex.cootekcrane.R.string.app_name;
        public static int auth_google_play_services_client_facebook_display_name = com.daltedex.cootekcrane.R.string.auth_google_play_services_client_facebook_display_name;
        public static int auth_google_play_services_client_google_display_name = com.daltedex.cootekcrane.R.string.auth_google_play_services_client_google_display_name;
        public static int bibi_app_name = com.daltedex.cootekcrane.R.string.bibi_app_name;
        public static int common_google_play_services_api_unavailable_text = com.daltedex.cootekcrane.R.string.common_google_play_services_api_unavailable_text;
        public static int common_google_play_services_enable_button = com.daltedex.cootekcrane.R.string.common_google_play_services_enable_button;
        public static int common_google_play_services_enable_text = com.daltedex.cootekcrane.R.string.common_google_play_services_enable_text;
        public static int common_google_play_services_enable_title = com.daltedex.cootekcrane.R.string.common_google_play_services_enable_title;
        public static int common_google_play_services_install_button = com.daltedex.cootekcrane.R.string.common_google_play_services_install_button;
        public static int common_google_play_services_install_text_phone = com.daltedex.cootekcrane.R.string.common_google_play_services_install_text_phone;
        public static int common_google_play_services_install_text_tablet = com.daltedex.cootekcrane.R.string.common_google_play_services_install_text_tablet;
        public static int common_google_play_services_install_title = com.daltedex.cootekcrane.R.string.common_google_play_services_install_title;
        public static int common_google_play_services_invalid_account_text = com.daltedex.cootekcrane.R.string.common_google_play_services_invalid_account_text;
        public static int common_google_play_services_invalid_account_title = com.daltedex.cootekcrane.R.string.common_google_play_services_invalid_account_title;
        public static int common_google_play_services_network_error_text = com.daltedex.cootekcrane.R.string.common_google_play_services_network_error_text;
        public static int common_google_play_services_network_error_title = com.daltedex.cootekcrane.R.string.common_google_play_services_network_error_title;
        public static int common_google_play_services_notification_ticker = com.daltedex.cootekcrane.R.string.common_google_play_services_notification_ticker;
        public static int common_google_play_services_restricted_profile_text = com.daltedex.cootekcrane.R.string.common_google_play_services_restricted_profile_text;
        public static int common_google_play_services_restricted_profile_title = com.daltedex.cootekcrane.R.string.common_google_play_services_restricted_profile_title;
        public static int common_google_play_services_sign_in_failed_text = com.daltedex.cootekcrane.R.string.common_google_play_services_sign_in_failed_text;
        public static int common_google_play_services_sign_in_failed_title = com.daltedex.cootekcrane.R.string.common_google_play_services_sign_in_failed_title;
        public static int common_google_play_services_unknown_issue = com.daltedex.cootekcrane.R.string.common_google_play_services_unknown_issue;
        public static int common_google_play_services_unsupported_text = com.daltedex.cootekcrane.R.string.common_google_play_services_unsupported_text;
        public static int common_google_play_services_unsupported_title = com.daltedex.cootekcrane.R.string.common_google_play_services_unsupported_title;
        public static int common_google_play_services_update_button = com.daltedex.cootekcrane.R.string.common_google_play_services_update_button;
        public static int common_google_play_services_update_text = com.daltedex.cootekcrane.R.string.common_google_play_services_update_text;
        public static int common_google_play_services_update_title = com.daltedex.cootekcrane.R.string.common_google_play_services_update_title;
        public static int common_google_play_services_updating_text = com.daltedex.cootekcrane.R.string.common_google_play_services_updating_text;
        public static int common_google_play_services_updating_title = com.daltedex.cootekcrane.R.string.common_google_play_services_updating_title;
        public static int common_google_play_services_wear_update_text = com.daltedex.cootekcrane.R.string.common_google_play_services_wear_update_text;
        public static int common_open_on_phone = com.daltedex.cootekcrane.R.string.common_open_on_phone;
        public static int common_signin_button_text = com.daltedex.cootekcrane.R.string.common_signin_button_text;
        public static int common_signin_button_text_long = com.daltedex.cootekcrane.R.string.common_signin_button_text_long;
        public static int ga_trackingId = com.daltedex.cootekcrane.R.string.ga_trackingId;
        public static int gcm_defaultSenderId = com.daltedex.cootekcrane.R.string.gcm_defaultSenderId;
        public static int google_app_id = com.daltedex.cootekcrane.R.string.google_app_id;
    }

    public static final class integer {
        public static int google_play_services_version = com.daltedex.cootekcrane.R.integer.google_play_services_version;
    }

    public static final class id {
        public static int adjust_height = com.daltedex.cootekcrane.R.id.adjust_height;
        public static int adjust_width = com.daltedex.cootekcrane.R.id.adjust_width;
        public static int auto = com.daltedex.cootekcrane.R.id.auto;
        public static int dark = com.daltedex.cootekcrane.R.id.dark;
        public static int icon_only = com.daltedex.cootekcrane.R.id.icon_only;
        public static int light = com.daltedex.cootekcrane.R.id.light;
        public static int none = com.daltedex.cootekcrane.R.id.none;
        public static int standard = com.daltedex.cootekcrane.R.id.standard;
        public static int wide = com.daltedex.cootekcrane.R.id.wide;
    }

    public static final class drawable {
        public static int common_full_open_on_phone = com.daltedex.cootekcrane.R.drawable.common_full_open_on_phone;
        public static int common_google_signin_btn_icon_dark = com.daltedex.cootekcrane.R.drawable.common_google_signin_btn_icon_dark;
        public static int common_google_signin_btn_icon_dark_disabled = com.daltedex.cootekcrane.R.drawable.common_google_signin_btn_icon_dark_disabled;
        public static int common_google_signin_btn_icon_dark_focused = com.daltedex.cootekcrane.R.drawable.common_google_signin_btn_icon_dark_focused;
        public static int common_google_signin_btn_icon_dark_normal = com.daltedex.cootekcrane.R.drawable.common_google_signin_btn_icon_dark_normal;
        public static int common_google_signin_btn_icon_dark_pressed = com.daltedex.cootekcrane.R.drawable.common_google_signin_btn_icon_dark_pressed;
        public static int common_google_signin_btn_icon_light = com.daltedex.cootekcrane.R.drawable.common_google_signin_btn_icon_light;
        public static int common_google_signin_btn_icon_light_disabled = com.daltedex.cootekcrane.R.drawable.common_google_signin_btn_icon_light_disabled;
        public static int common_google_signin_btn_icon_light_focused = com.daltedex.cootekcrane.R.drawable.common_google_signin_btn_icon_light_focused;
        public static int common_google_signin_btn_icon_light_normal = com.daltedex.cootekcrane.R.drawable.common_google_signin_btn_icon_light_normal;
        public static int common_google_signin_btn_icon_light_pressed = com.daltedex.cootekcrane.R.drawable.common_google_signin_btn_icon_light_pressed;
        public static int common_google_signin_btn_text_dark = com.daltedex.cootekcrane.R.drawable.common_google_signin_btn_text_dark;
        public static int common_google_signin_btn_text_dark_disabled = com.daltedex.cootekcrane.R.drawable.common_google_signin_btn_text_dark_disabled;
        public static int common_google_signin_btn_text_dark_focused = com.daltedex.cootekcrane.R.drawable.common_google_signin_btn_text_dark_focused;
        public static int common_google_signin_btn_text_dark_normal = com.daltedex.cootekcrane.R.drawable.common_google_signin_btn_text_dark_normal;
        public static int common_google_signin_btn_text_dark_pressed = com.daltedex.cootekcrane.R.drawable.common_google_signin_btn_text_dark_pressed;
        public static int common_google_signin_btn_text_light = com.daltedex.cootekcrane.R.drawable.common_google_signin_btn_text_light;
        public static int common_google_signin_btn_text_light_disabled = com.daltedex.cootekcrane.R.drawable.common_google_signin_btn_text_light_disabled;
        public static int common_google_signin_btn_text_light_focused = com.daltedex.cootekcrane.R.drawable.common_google_signin_btn_text_light_focused;
        public static int common_google_signin_btn_text_light_normal = com.daltedex.cootekcrane.R.drawable.common_google_signin_btn_text_light_normal;
        public static int common_google_signin_btn_text_light_pressed = com.daltedex.cootekcrane.R.drawable.common_google_signin_btn_text_light_pressed;
        public static int common_ic_googleplayservices = com.daltedex.cootekcrane.R.drawable.common_ic_googleplayservices;
        public static int common_plus_signin_btn_icon_dark = com.daltedex.cootekcrane.R.drawable.common_plus_signin_btn_icon_dark;
        public static int common_plus_signin_btn_icon_dark_disabled = com.daltedex.cootekcrane.R.drawable.common_plus_signin_btn_icon_dark_disabled;
        public static int common_plus_signin_btn_icon_dark_focused = com.daltedex.cootekcrane.R.drawable.common_plus_signin_btn_icon_dark_focused;
        public static int common_plus_signin_btn_icon_dark_normal = com.daltedex.cootekcrane.R.drawable.common_plus_signin_btn_icon_dark_normal;
        public static int common_plus_signin_btn_icon_dark_pressed = com.daltedex.cootekcrane.R.drawable.common_plus_signin_btn_icon_dark_pressed;
        public static int common_plus_signin_btn_icon_light = com.daltedex.cootekcrane.R.drawable.common_plus_signin_btn_icon_light;
        public static int common_plus_signin_btn_icon_light_disabled = com.daltedex.cootekcrane.R.drawable.common_plus_signin_btn_icon_light_disabled;
        public static int common_plus_signin_btn_icon_light_focused = com.daltedex.cootekcrane.R.drawable.common_plus_signin_btn_icon_light_focused;
        public static int common_plus_signin_btn_icon_light_normal = com.daltedex.cootekcrane.R.drawable.common_plus_signin_btn_icon_light_normal;
        public static int common_plus_signin_btn_icon_light_pressed = com.daltedex.cootekcrane.R.drawable.common_plus_signin_btn_icon_light_pressed;
        public static int common_plus_signin_btn_text_dark = com.daltedex.cootekcrane.R.drawable.common_plus_signin_btn_text_dark;
        public static int common_plus_signin_btn_text_dark_disabled = com.daltedex.cootekcrane.R.drawable.common_plus_signin_btn_text_dark_disabled;
        public static int common_plus_signin_btn_text_dark_focused = com.daltedex.cootekcrane.R.drawable.common_plus_signin_btn_text_dark_focused;
        public static int common_plus_signin_btn_text_dark_normal = com.daltedex.cootekcrane.R.drawable.common_plus_signin_btn_text_dark_normal;
        public static int common_plus_signin_btn_text_dark_pressed = com.daltedex.cootekcrane.R.drawable.common_plus_signin_btn_text_dark_pressed;
        public static int common_plus_signin_btn_text_light = com.daltedex.cootekcrane.R.drawable.common_plus_signin_btn_text_light;
        public static int common_plus_signin_btn_text_light_disabled = com.daltedex.cootekcrane.R.drawable.common_plus_signin_btn_text_light_disabled;
        public static int common_plus_signin_btn_text_light_focused = com.daltedex.cootekcrane.R.drawable.common_plus_signin_btn_text_light_focused;
        public static int common_plus_signin_btn_text_light_normal = com.daltedex.cootekcrane.R.drawable.common_plus_signin_btn_text_light_normal;
        public static int common_plus_signin_btn_text_light_pressed = com.daltedex.cootekcrane.R.drawable.common_plus_signin_btn_text_light_pressed;
    }

    public static final class color {
        public static int common_action_bar_splitter = com.daltedex.cootekcrane.R.color.common_action_bar_splitter;
        public static int common_google_signin_btn_text_dark = com.daltedex.cootekcrane.R.color.common_google_signin_btn_text_dark;
        public static int common_google_signin_btn_text_dark_default = com.daltedex.cootekcrane.R.color.common_google_signin_btn_text_dark_default;
        public static int common_google_signin_btn_text_dark_disabled = com.daltedex.cootekcrane.R.color.common_google_signin_btn_text_dark_disabled;
        public static int common_google_signin_btn_text_dark_focused = com.daltedex.cootekcrane.R.color.common_google_signin_btn_text_dark_focused;
        public static int common_google_signin_btn_text_dark_pressed = com.daltedex.cootekcrane.R.color.common_google_signin_btn_text_dark_pressed;
        public static int common_google_signin_btn_text_light = com.daltedex.cootekcrane.R.color.common_google_signin_btn_text_light;
        public static int common_google_signin_btn_text_light_default = com.daltedex.cootekcrane.R.color.common_google_signin_btn_text_light_default;
        public static int common_google_signin_btn_text_light_disabled = com.daltedex.cootekcrane.R.color.common_google_signin_btn_text_light_disabled;
        public static int common_google_signin_btn_text_light_focused = com.daltedex.cootekcrane.R.color.common_google_signin_btn_text_light_focused;
        public static int common_google_signin_btn_text_light_pressed = com.daltedex.cootekcrane.R.color.common_google_signin_btn_text_light_pressed;
        public static int common_plus_signin_btn_text_dark = com.daltedex.cootekcrane.R.color.common_plus_signin_btn_text_dark;
        public static int common_plus_signin_btn_text_dark_default = com.daltedex.cootekcrane.R.color.common_plus_signin_btn_text_dark_default;
        public static int common_plus_signin_btn_text_dark_disabled = com.daltedex.cootekcrane.R.color.common_plus_signin_btn_text_dark_disabled;
        public static int common_plus_signin_btn_text_dark_focused = com.daltedex.cootekcrane.R.color.common_plus_signin_btn_text_dark_focused;
        public static int common_plus_signin_btn_text_dark_pressed = com.daltedex.cootekcrane.R.color.common_plus_signin_btn_text_dark_pressed;
        public static int common_plus_signin_btn_text_light = com.daltedex.cootekcrane.R.color.common_plus_signin_btn_text_light;
        public static int common_plus_signin_btn_text_light_default = com.daltedex.cootekcrane.R.color.common_plus_signin_btn_text_light_default;
        public static int common_plus_signin_btn_text_light_disabled = com.daltedex.cootekcrane.R.color.common_plus_signin_btn_text_light_disabled;
        public static int common_plus_signin_btn_text_light_focused = com.daltedex.cootekcrane.R.color.common_plus_signin_btn_text_light_focused;
        public static int common_plus_signin_btn_text_light_pressed = com.daltedex.cootekcrane.R.color.common_plus_signin_btn_text_light_pressed;
    }

    public static final class attr {
        public static int buttonSize = com.daltedex.cootekcrane.R.attr.buttonSize;
        public static int circleCrop = com.daltedex.cootekcrane.R.attr.circleCrop;
        public static int colorScheme = com.daltedex.cootekcrane.R.attr.colorScheme;
        public static int imageAspectRatio = com.daltedex.cootekcrane.R.attr.imageAspectRatio;
        public static int imageAspectRatioAdjust = com.daltedex.cootekcrane.R.attr.imageAspectRatioAdjust;
        public static int scopeUris = com.daltedex.cootekcrane.R.attr.scopeUris;
    }
}
