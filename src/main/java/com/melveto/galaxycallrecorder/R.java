package com.melveto.galaxycallrecorder;

public final class R {

    public static final class array {
        public static final int audio_encoder = 2131165186;
        public static final int audio_encoder_values = 2131165187;
        public static final int audio_source = 2131165188;
        public static final int audio_source_values = 2131165189;
        public static final int delete_records = 2131165190;
        public static final int delete_records_values = 2131165191;
        public static final int output_format = 2131165184;
        public static final int output_format_values = 2131165185;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int error_background = 2131034117;
        public static final int error_text_background = 2131034115;
        public static final int error_text_color = 2131034116;
        public static final int main_background = 2131034113;
        public static final int text_color = 2131034114;
        public static final int transparent = 2131034112;
    }

    public static final class drawable {
        public static final int border_shape = 2130837504;
        public static final int dark_background = 2130837505;
        public static final int ic_action_search = 2130837506;
        public static final int ic_arrow_left1 = 2130837507;
        public static final int ic_arrow_right1 = 2130837508;
        public static final int ic_call_recording_white = 2130837509;
        public static final int ic_contact_picture = 2130837510;
        public static final int ic_cross = 2130837511;
        public static final int ic_in_call = 2130837512;
        public static final int ic_launcher = 2130837513;
        public static final int ic_out_call = 2130837514;
        public static final int ic_phone_circle = 2130837515;
        public static final int ic_play_sound = 2130837516;
        public static final int records_list_selector_background = 2130837517;
    }

    public static final class id {
        public static final int LinearLayout1 = 2131361800;
        public static final int adView = 2131361801;
        public static final int button_layout = 2131361796;
        public static final int buttons_layout = 2131361794;
        public static final int contactImage = 2131361805;
        public static final int deleteButton = 2131361799;
        public static final int directionImage = 2131361808;
        public static final int empty = 2131361803;
        public static final int error_message = 2131361793;
        public static final int error_position_count = 2131361795;
        public static final int errorsView = 2131361802;
        public static final int groupView = 2131361811;
        public static final int lengthView = 2131361809;
        public static final int menu_delete_selected = 2131361812;
        public static final int menu_exit = 2131361814;
        public static final int menu_settings = 2131361813;
        public static final int nextButton = 2131361798;
        public static final int outerLayout = 2131361804;
        public static final int outer_layout = 2131361792;
        public static final int phoneView = 2131361806;
        public static final int playButton = 2131361810;
        public static final int previousButton = 2131361797;
        public static final int timeView = 2131361807;
    }

    public static final class layout {
        public static final int error_view_layout = 2130903040;
        public static final int expandable_list_records_view = 2130903041;
        public static final int record_list_item = 2130903042;
        public static final int records_group_list_item = 2130903043;
        public static final int simple_list_records_view = 2130903044;
    }

    public static final class menu {
        public static final int activity_main = 2131296256;
    }

    public static final class string {
        public static final int app_name = 2131099649;
        public static final int audio_encoder = 2131099699;
        public static final int audio_output_file_format = 2131099697;
        public static final int audio_source = 2131099701;
        public static final int bluetooth_device_connected = 2131099711;
        public static final int call_recorder_notification = 2131099688;
        public static final int contact_id_field = 2131099663;
        public static final int database_version = 2131099648;
        public static final int days_ago = 2131099681;
        public static final int defines_the_audio_encoder_to_be_used_for_recording = 2131099698;
        public static final int defines_the_audio_source_to_be_used_for_recording_ = 2131099700;
        public static final int defines_the_format_of_the_output_file_produced_during_recording_ = 2131099696;
        public static final int defines_the_interval_between_anwsering_a_call_and_start_of_recording_in_seconds_ = 2131099702;
        public static final int defines_the_maximum_age_of_records_to_delete_records_after_the_specified_time_ = 2131099704;
        public static final int defines_the_minimum_time_length_in_seconds_for_records_to_be_saved_ = 2131099706;
        public static final int delete_message = 2131099665;
        public static final int direction_field = 2131099658;
        public static final int disable_the_failed_recording_notification = 2131099724;
        public static final int disable_the_ongoing_notification = 2131099718;
        public static final int disable_the_recording_progress_notification = 2131099720;
        public static final int disable_the_success_recording_notification = 2131099722;
        public static final int enable_or_disable_recording_calls = 2131099694;
        public static final int enable_or_disable_recording_calls_when_a_bluetooth_device_connected = 2131099710;
        public static final int enable_or_disable_recording_calls_when_a_headphones_on = 2131099708;
        public static final int enable_or_disable_recording_of_incoming_calls = 2131099712;
        public static final int enable_or_disable_recording_of_outgoing_calls = 2131099714;
        public static final int enable_recording_calls = 2131099695;
        public static final int error_could_not_create_file = 2131099672;
        public static final int error_mediarecorder = 2131099671;
        public static final int error_not_writable = 2131099669;
        public static final int error_prepare_mediarecorder = 2131099673;
        public static final int error_record_length = 2131099678;
        public static final int error_reset_settings = 2131099675;
        public static final int error_sdcard_notready = 2131099668;
        public static final int error_set_audiosource = 2131099676;
        public static final int error_set_output_format = 2131099667;
        public static final int error_start_recording = 2131099674;
        public static final int error_stop_recording = 2131099677;
        public static final int error_wrong_delay_interval = 2131099670;
        public static final int exit_menuitem = 2131099657;
        public static final int failed_recording = 2131099725;
        public static final int filepath_field = 2131099662;
        public static final int group_field = 2131099664;
        public static final int headphones_on = 2131099709;
        public static final int incoming_calls = 2131099713;
        public static final int length_field = 2131099661;
        public static final int menu_delete_selected = 2131099651;
        public static final int menu_settings = 2131099650;
        public static final int months_ago = 2131099685;
        public static final int no_records = 2131099666;
        public static final int notrecorded_message = 2131099656;
        public static final int one_month_ago = 2131099684;
        public static final int one_week_ago = 2131099682;
        public static final int one_year_ago = 2131099686;
        public static final int ongoing = 2131099719;
        public static final int outgoing_calls = 2131099715;
        public static final int phone_field = 2131099659;
        public static final int recorded_message = 2131099655;
        public static final int recording_delay = 2131099703;
        public static final int recording_message = 2131099654;
        public static final int recording_progress = 2131099721;
        public static final int records_age = 2131099705;
        public static final int records_min_size = 2131099707;
        public static final int settings_title_auto_control = 2131099692;
        public static final int settings_title_disable_call_recording_when = 2131099691;
        public static final int settings_title_disable_notifications = 2131099693;
        public static final int settings_title_recording = 2131099689;
        public static final int settings_title_records = 2131099690;
        public static final int success_recording = 2131099723;
        public static final int time_field = 2131099660;
        public static final int title_activity_main = 2131099652;
        public static final int today = 2131099679;
        public static final int turn_the_speaker_on = 2131099717;
        public static final int turning_on_the_built_in_speaker_when_answering_a_call = 2131099716;
        public static final int weeks_ago = 2131099683;
        public static final int working_service_message = 2131099653;
        public static final int years_ago = 2131099687;
        public static final int yesterday = 2131099680;
    }

    public static final class style {
        public static final int AppTheme = 2131230720;
        public static final int textRecordBaseStyle = 2131230721;
    }

    public static final class xml {
        public static final int preferences = 2130968576;
    }
}
