package com.google.android.gms.plus;

public final class R
{

    public static final class attr
    {

        public static final int buttonSize = 2130772276;
        public static final int circleCrop = 2130772243;
        public static final int colorScheme = 2130772277;
        public static final int imageAspectRatio = 2130772242;
        public static final int imageAspectRatioAdjust = 2130772241;
        public static final int scopeUris = 2130772278;

        public attr()
        {
        }
    }

    public static final class color
    {

        public static final int common_action_bar_splitter = 2131689532;
        public static final int common_google_signin_btn_text_dark = 2131689688;
        public static final int common_google_signin_btn_text_dark_default = 2131689533;
        public static final int common_google_signin_btn_text_dark_disabled = 2131689534;
        public static final int common_google_signin_btn_text_dark_focused = 2131689535;
        public static final int common_google_signin_btn_text_dark_pressed = 2131689536;
        public static final int common_google_signin_btn_text_light = 2131689689;
        public static final int common_google_signin_btn_text_light_default = 2131689537;
        public static final int common_google_signin_btn_text_light_disabled = 2131689538;
        public static final int common_google_signin_btn_text_light_focused = 2131689539;
        public static final int common_google_signin_btn_text_light_pressed = 2131689540;
        public static final int common_plus_signin_btn_text_dark = 2131689690;
        public static final int common_plus_signin_btn_text_dark_default = 2131689541;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131689542;
        public static final int common_plus_signin_btn_text_dark_focused = 2131689543;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131689544;
        public static final int common_plus_signin_btn_text_light = 2131689691;
        public static final int common_plus_signin_btn_text_light_default = 2131689545;
        public static final int common_plus_signin_btn_text_light_disabled = 2131689546;
        public static final int common_plus_signin_btn_text_light_focused = 2131689547;
        public static final int common_plus_signin_btn_text_light_pressed = 2131689548;

        public color()
        {
        }
    }

    public static final class dimen
    {

        public dimen()
        {
        }
    }

    public static final class drawable
    {

        public static final int common_full_open_on_phone = 2130837618;
        public static final int common_google_signin_btn_icon_dark = 2130837619;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837620;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837621;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837622;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837623;
        public static final int common_google_signin_btn_icon_light = 2130837624;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837625;
        public static final int common_google_signin_btn_icon_light_focused = 2130837626;
        public static final int common_google_signin_btn_icon_light_normal = 2130837627;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837628;
        public static final int common_google_signin_btn_text_dark = 2130837629;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837630;
        public static final int common_google_signin_btn_text_dark_focused = 2130837631;
        public static final int common_google_signin_btn_text_dark_normal = 2130837632;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837633;
        public static final int common_google_signin_btn_text_light = 2130837634;
        public static final int common_google_signin_btn_text_light_disabled = 2130837635;
        public static final int common_google_signin_btn_text_light_focused = 2130837636;
        public static final int common_google_signin_btn_text_light_normal = 2130837637;
        public static final int common_google_signin_btn_text_light_pressed = 2130837638;
        public static final int common_ic_googleplayservices = 2130837639;
        public static final int common_plus_signin_btn_icon_dark = 2130837640;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837641;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837642;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837643;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837644;
        public static final int common_plus_signin_btn_icon_light = 2130837645;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837646;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837647;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837648;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837649;
        public static final int common_plus_signin_btn_text_dark = 2130837650;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837651;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837652;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837653;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837654;
        public static final int common_plus_signin_btn_text_light = 2130837655;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837656;
        public static final int common_plus_signin_btn_text_light_focused = 2130837657;
        public static final int common_plus_signin_btn_text_light_normal = 2130837658;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837659;
        public static final int ic_plusone_medium_off_client = 2130837692;
        public static final int ic_plusone_small_off_client = 2130837693;
        public static final int ic_plusone_standard_off_client = 2130837694;
        public static final int ic_plusone_tall_off_client = 2130837695;

        public drawable()
        {
        }
    }

    public static final class id
    {

        public static final int adjust_height = 2131755134;
        public static final int adjust_width = 2131755135;
        public static final int auto = 2131755142;
        public static final int dark = 2131755143;
        public static final int icon_only = 2131755139;
        public static final int light = 2131755144;
        public static final int none = 2131755091;
        public static final int normal = 2131755087;
        public static final int standard = 2131755140;
        public static final int wide = 2131755141;
        public static final int wrap_content = 2131755101;

        public id()
        {
        }
    }

    public static final class integer
    {

        public static final int google_play_services_version = 2131623947;

        public integer()
        {
        }
    }

    public static final class layout
    {

        public layout()
        {
        }
    }

    public static final class raw
    {

        public static final int gtm_analytics = 2131165184;

        public raw()
        {
        }
    }

    public static final class string
    {

        public static final int auth_google_play_services_client_facebook_display_name = 2131231166;
        public static final int auth_google_play_services_client_google_display_name = 2131231167;
        public static final int common_google_play_services_api_unavailable_text = 2131230755;
        public static final int common_google_play_services_enable_button = 2131230756;
        public static final int common_google_play_services_enable_text = 2131230757;
        public static final int common_google_play_services_enable_title = 2131230758;
        public static final int common_google_play_services_install_button = 2131230759;
        public static final int common_google_play_services_install_text_phone = 2131230760;
        public static final int common_google_play_services_install_text_tablet = 2131230761;
        public static final int common_google_play_services_install_title = 2131230762;
        public static final int common_google_play_services_invalid_account_text = 2131230763;
        public static final int common_google_play_services_invalid_account_title = 2131230764;
        public static final int common_google_play_services_network_error_text = 2131230765;
        public static final int common_google_play_services_network_error_title = 2131230766;
        public static final int common_google_play_services_notification_ticker = 2131230767;
        public static final int common_google_play_services_restricted_profile_text = 2131230768;
        public static final int common_google_play_services_restricted_profile_title = 2131230769;
        public static final int common_google_play_services_sign_in_failed_text = 2131230770;
        public static final int common_google_play_services_sign_in_failed_title = 2131230771;
        public static final int common_google_play_services_unknown_issue = 2131230772;
        public static final int common_google_play_services_unsupported_text = 2131230773;
        public static final int common_google_play_services_unsupported_title = 2131230774;
        public static final int common_google_play_services_update_button = 2131230775;
        public static final int common_google_play_services_update_text = 2131230776;
        public static final int common_google_play_services_update_title = 2131230777;
        public static final int common_google_play_services_updating_text = 2131230778;
        public static final int common_google_play_services_updating_title = 2131230779;
        public static final int common_google_play_services_wear_update_text = 2131230780;
        public static final int common_open_on_phone = 2131230781;
        public static final int common_signin_button_text = 2131230782;
        public static final int common_signin_button_text_long = 2131230783;

        public string()
        {
        }
    }

    public static final class style
    {

        public style()
        {
        }
    }

    public static final class styleable
    {

        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int LoadingImageView[] = {
            2130772241, 2130772242, 2130772243
        };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int SignInButton[] = {
            2130772276, 2130772277, 2130772278
        };

        public styleable()
        {
        }
    }


    public R()
    {
    }
}
