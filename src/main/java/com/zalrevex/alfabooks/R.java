package com.zalrevex.alfabooks;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int animate_card_enter = 2130771980;
        public static final int animate_card_exit = 2130771981;
        public static final int animate_diagonal_right_enter = 2130771982;
        public static final int animate_diagonal_right_exit = 2130771983;
        public static final int animate_fade_enter = 2130771984;
        public static final int animate_fade_exit = 2130771985;
        public static final int animate_in_out_enter = 2130771986;
        public static final int animate_in_out_exit = 2130771987;
        public static final int animate_shrink_enter = 2130771988;
        public static final int animate_shrink_exit = 2130771989;
        public static final int animate_slide_down_enter = 2130771990;
        public static final int animate_slide_down_exit = 2130771991;
        public static final int animate_slide_in_left = 2130771992;
        public static final int animate_slide_left_enter = 2130771993;
        public static final int animate_slide_left_exit = 2130771994;
        public static final int animate_slide_out_right = 2130771995;
        public static final int animate_slide_up_enter = 2130771996;
        public static final int animate_slide_up_exit = 2130771997;
        public static final int animate_spin_enter = 2130771998;
        public static final int animate_spin_exit = 2130771999;
        public static final int animate_split_enter = 2130772000;
        public static final int animate_split_exit = 2130772001;
        public static final int animate_swipe_left_enter = 2130772002;
        public static final int animate_swipe_left_exit = 2130772003;
        public static final int animate_swipe_right_enter = 2130772004;
        public static final int animate_swipe_right_exit = 2130772005;
        public static final int animate_up_down = 2130772006;
        public static final int animate_windmill_enter = 2130772007;
        public static final int animate_windmill_exit = 2130772008;
        public static final int animate_zoom_enter = 2130772009;
        public static final int animate_zoom_exit = 2130772010;
        public static final int blink = 2130772013;
        public static final int bounce_animation = 2130772016;
        public static final int shake_player = 2130772051;

        private anim() {
        }
    }

    public static final class color {
        public static final int black = 2131099707;
        public static final int buttongreen = 2131099728;
        public static final int darkgrey = 2131099767;
        public static final int greenclicked = 2131099822;
        public static final int grey = 2131099823;
        public static final int ic_books_icon_background = 2131099826;
        public static final int ic_books_mini_background = 2131099827;
        public static final int ic_launcher_background = 2131099828;
        public static final int myyellow = 2131100560;
        public static final int singlefiles = 2131100588;
        public static final int white = 2131100614;

        private color() {
        }
    }

    public static final class drawable {
        public static final int aliasicon = 2131230853;
        public static final int bt_mono = 2131231054;
        public static final int button_background = 2131231064;
        public static final int cast_button_black = 2131231071;
        public static final int cast_button_black_full = 2131231072;
        public static final int cast_button_white = 2131231073;
        public static final int cast_button_white_full = 2131231074;
        public static final int circle_button_sound_notif_shape = 2131231125;
        public static final int detail_to_down = 2131231150;
        public static final int downloaded = 2131231151;
        public static final int downloaded_online = 2131231152;
        public static final int draw_icon = 2131231153;
        public static final int draw_icon_blue = 2131231154;
        public static final int drop = 2131231155;
        public static final int editaddress = 2131231156;
        public static final int extra_settings = 2131231252;
        public static final int folder_icon = 2131231253;
        public static final int folders_notice = 2131231254;
        public static final int found_list_icon = 2131231255;
        public static final int goto_player = 2131231258;
        public static final int gradient_back = 2131231259;
        public static final int green_button = 2131231260;
        public static final int hladacik = 2131231261;
        public static final int ic_books_mini2 = 2131231267;
        public static final int ic_close_white = 2131231277;
        public static final int ic_launcher = 2131231313;
        public static final int ic_launcher_background = 2131231314;
        public static final int ic_launcher_foreground = 2131231315;
        public static final int ic_music_player = 2131231461;
        public static final int ic_pause_white = 2131231462;
        public static final int ic_play_arrow_white = 2131231463;
        public static final int ic_point = 2131231464;
        public static final int ic_point_b = 2131231465;
        public static final int library = 2131231495;
        public static final int library_no_txt = 2131231496;
        public static final int library_no_txt_grey = 2131231497;
        public static final int list_background = 2131231498;
        public static final int logged_off = 2131231499;
        public static final int logged_on = 2131231500;
        public static final int logout = 2131231501;
        public static final int message = 2131231677;
        public static final int mybook_link = 2131231756;
        public static final int mybookb = 2131231757;
        public static final int mybookw = 2131231758;
        public static final int nas = 2131231759;
        public static final int next = 2131231761;
        public static final int next10 = 2131231762;
        public static final int next10w = 2131231763;
        public static final int next2 = 2131231764;
        public static final int next30 = 2131231765;
        public static final int next30w = 2131231766;
        public static final int next_w = 2131231767;
        public static final int next_w2 = 2131231768;
        public static final int ok_icon = 2131231784;
        public static final int pause = 2131231785;
        public static final int pause_w = 2131231786;
        public static final int pending_images = 2131231787;
        public static final int phone = 2131231788;
        public static final int play = 2131231789;
        public static final int play_w = 2131231790;
        public static final int popup_icon = 2131231807;
        public static final int prev = 2131231809;
        public static final int prev10 = 2131231810;
        public static final int prev10w = 2131231811;
        public static final int prev2 = 2131231812;
        public static final int prev30 = 2131231813;
        public static final int prev30w = 2131231814;
        public static final int prev_back = 2131231815;
        public static final int prev_w = 2131231816;
        public static final int prev_w2 = 2131231817;
        public static final int rapalogo = 2131231861;
        public static final int rapanui = 2131231862;
        public static final int rounded_blue_border = 2131231867;
        public static final int rounded_grey2_border = 2131231868;
        public static final int rounded_grey_border = 2131231869;
        public static final int sample = 2131231870;
        public static final int sample_sharp = 2131231871;
        public static final int save_icon = 2131231872;
        public static final int save_icon_green = 2131231873;
        public static final int screenlock_off = 2131231874;
        public static final int screenlock_on = 2131231875;
        public static final int selected_background = 2131231876;
        public static final int selected_background_alt = 2131231877;
        public static final int selected_background_alt_clicked = 2131231878;
        public static final int selected_background_clicked = 2131231879;
        public static final int settings_icon = 2131231880;
        public static final int shrink_down_icon = 2131231881;
        public static final int shrink_down_icon_w = 2131231882;
        public static final int shrink_up_icon = 2131231883;
        public static final int singlefile = 2131231884;
        public static final int sleepmode = 2131231885;
        public static final int top_white_border = 2131231913;
        public static final int tts_clicked = 2131232007;
        public static final int tts_silent = 2131232008;
        public static final int update = 2131232009;
        public static final int update_library = 2131232010;
        public static final int waiting_white = 2131232011;
        public static final int waitingx = 2131232012;
        public static final int waitingx_blue = 2131232013;

        private drawable() {
        }
    }

    public static final class font {
        public static final int alfa = 2131296256;
        public static final int description = 2131296257;

        private font() {
        }
    }

    public static final class id {
        public static final int actfile = 2131361841;
        public static final int actual_path = 2131361866;
        public static final int alfabooks = 2131361885;
        public static final int alfabooks_dev = 2131361886;
        public static final int arena2 = 2131361923;
        public static final int audio_name = 2131361927;
        public static final int audio_poster = 2131361928;
        public static final int audio_poster_card = 2131361929;
        public static final int audiobook_name = 2131361930;
        public static final int back_folder = 2131361936;
        public static final int background = 2131361937;
        public static final int bin = 2131362000;
        public static final int book_offline = 2131362009;
        public static final int bookpath = 2131362010;
        public static final int bt_download = 2131362021;
        public static final int bt_mono = 2131362022;
        public static final int buf_text = 2131362030;
        public static final int buffering = 2131362031;
        public static final int button0 = 2131362033;
        public static final int button1 = 2131362034;
        public static final int button2 = 2131362035;
        public static final int button3 = 2131362036;
        public static final int cancel_button = 2131362050;
        public static final int cancel_digits = 2131362051;
        public static final int cancel_listbooks = 2131362052;
        public static final int cancel_question = 2131362053;
        public static final int cardView = 2131362054;
        public static final int castDeviceName = 2131362056;
        public static final int chapters = 2131362079;
        public static final int checkBox_fnish_chapter = 2131362080;
        public static final int checkBox_https = 2131362081;
        public static final int checkBox_port = 2131362082;
        public static final int checkBox_trusted = 2131362083;
        public static final int confirm = 2131362101;
        public static final int confirm_link = 2131362103;
        public static final int confirm_sleep = 2131362104;
        public static final int confirm_speed = 2131362105;
        public static final int contribute = 2131362116;
        public static final int count_books = 2131362120;
        public static final int credentials1 = 2131362123;
        public static final int credentials2 = 2131362124;
        public static final int credentials3 = 2131362125;
        public static final int credentials4 = 2131362126;
        public static final int description = 2131362140;
        public static final int detail_author = 2131362147;
        public static final int detail_desc = 2131362148;
        public static final int detail_link = 2131362149;
        public static final int detail_poster = 2131362150;
        public static final int detail_poster_card = 2131362151;
        public static final int detail_title = 2131362152;
        public static final int digits = 2131362154;
        public static final int edit_address = 2131362177;
        public static final int edit_base_folder = 2131362178;
        public static final int edit_book = 2131362179;
        public static final int edit_login = 2131362180;
        public static final int edit_message = 2131362181;
        public static final int edit_password = 2131362182;
        public static final int edit_poster = 2131362183;
        public static final int edit_searchit = 2131362185;
        public static final int extra = 2131362254;
        public static final int filebar = 2131362257;
        public static final int folders = 2131362274;
        public static final int folders_saved = 2131362275;
        public static final int folders_selectable = 2131362276;
        public static final int frame = 2131362279;
        public static final int goto_player = 2131362287;
        public static final int hidden_text = 2131362295;
        public static final int icon = 2131362305;
        public static final int icon_card = 2131362307;
        public static final int idbook = 2131362314;
        public static final int image_view_expanded = 2131362321;
        public static final int library = 2131362573;
        public static final int library_selection_actuals = 2131362574;
        public static final int library_selection_finished = 2131362575;
        public static final int library_selection_new = 2131362576;
        public static final int lin1 = 2131362578;
        public static final int lin2 = 2131362579;
        public static final int lin3 = 2131362580;
        public static final int lin4 = 2131362581;
        public static final int lin5 = 2131362582;
        public static final int lin_base_folder = 2131362583;
        public static final int lin_bottom = 2131362584;
        public static final int lin_contributions = 2131362585;
        public static final int lin_dialog = 2131362586;
        public static final int lin_extra_settings = 2131362587;
        public static final int lin_link = 2131362588;
        public static final int lin_option_synology_phone = 2131362589;
        public static final int lin_path = 2131362590;
        public static final int lin_radiobuttons = 2131362591;
        public static final int lin_saved_folders = 2131362592;
        public static final int lin_searcher = 2131362593;
        public static final int lin_selection_read = 2131362594;
        public static final int lin_synology_buttons = 2131362595;
        public static final int lin_synology_login = 2131362596;
        public static final int linearLayout = 2131362601;
        public static final int link_book = 2131362602;
        public static final int list_bookfiles = 2131362605;
        public static final int list_found = 2131362606;
        public static final int listdown = 2131362608;
        public static final int login_icon = 2131362614;
        public static final int logout = 2131362615;
        public static final int maintitle = 2131362617;
        public static final int media_route_button = 2131362833;
        public static final int media_route_button_fake = 2131362834;
        public static final int media_route_menu_item = 2131362835;
        public static final int message = 2131362836;
        public static final int my_table = 2131362935;
        public static final int mybook_details = 2131362936;
        public static final int mybookpath = 2131362937;
        public static final int mylink = 2131362938;
        public static final int mytext = 2131362939;
        public static final int name = 2131362940;
        public static final int next = 2131362968;
        public static final int next10 = 2131362969;
        public static final int next30 = 2131362970;
        public static final int notice_reading = 2131362976;
        public static final int notification_background = 2131362977;
        public static final int notification_next = 2131362980;
        public static final int notification_play_pause = 2131362981;
        public static final int notification_prev = 2131362982;
        public static final int numberPicker = 2131362984;
        public static final int number_found = 2131362985;
        public static final int option_phone = 2131363007;
        public static final int option_phone_text = 2131363008;
        public static final int option_singlefiles = 2131363009;
        public static final int option_synology = 2131363010;
        public static final int option_synology_phone = 2131363011;
        public static final int option_synology_phone_img = 2131363012;
        public static final int option_synology_phone_text = 2131363013;
        public static final int option_synology_text = 2131363014;
        public static final int overlay_icon = 2131363018;
        public static final int overlay_image = 2131363019;
        public static final int pending = 2131363031;
        public static final int pending_buffering = 2131363032;
        public static final int pending_login = 2131363033;
        public static final int pending_progress = 2131363034;
        public static final int pending_progress_settings = 2131363035;
        public static final int percent = 2131363036;
        public static final int percentage_book = 2131363037;
        public static final int play_speed = 2131363039;
        public static final int pop_bt_message = 2131363068;
        public static final int port = 2131363070;
        public static final int position = 2131363071;
        public static final int poster_notification = 2131363073;
        public static final int prev = 2131363075;
        public static final int prev10 = 2131363076;
        public static final int prev30 = 2131363077;
        public static final int privacy_link = 2131363079;
        public static final int privacy_text = 2131363080;
        public static final int product_name = 2131363081;
        public static final int product_price = 2131363082;
        public static final int progress1 = 2131363083;
        public static final int progress_bookicon = 2131363085;
        public static final int question = 2131363090;
        public static final int question_ddns = 2131363091;
        public static final int question_singlefiles = 2131363092;
        public static final int radar = 2131363104;
        public static final int radio_all = 2131363106;
        public static final int radio_error = 2131363107;
        public static final int radio_idea = 2131363108;
        public static final int radio_other = 2131363109;
        public static final int realpath = 2131363112;
        public static final int rel_book_detail = 2131363115;
        public static final int rel_folders = 2131363116;
        public static final int rel_library = 2131363117;
        public static final int rel_player = 2131363118;
        public static final int rel_settings = 2131363119;
        public static final int relativeLayout = 2131363120;
        public static final int save_folder = 2131363140;
        public static final int screenlock = 2131363146;
        public static final int scroll = 2131363147;
        public static final int search_book = 2131363154;
        public static final int search_update = 2131363162;
        public static final int selected_book = 2131363172;
        public static final int selected_poster = 2131363173;
        public static final int send_digits = 2131363175;
        public static final int send_mail = 2131363176;
        public static final int setting_singleFileBooks = 2131363177;
        public static final int settings = 2131363178;
        public static final int sleepMinutes = 2131363195;
        public static final int sleepmode = 2131363196;
        public static final int speaker = 2131363204;
        public static final int starttime = 2131363228;
        public static final int switch_gestPause = 2131363242;
        public static final int switch_move_seconds = 2131363243;
        public static final int switch_read_name_folders = 2131363244;
        public static final int switch_singlefilebooks = 2131363245;
        public static final int switch_sleep = 2131363246;
        public static final int tbl_manual = 2131363272;
        public static final int text = 2131363273;
        public static final int textView = 2131363281;
        public static final int text_books = 2131363282;
        public static final int text_createdlink = 2131363283;
        public static final int text_enter = 2131363284;
        public static final int text_example = 2131363285;
        public static final int text_help_ddns = 2131363286;
        public static final int text_more_info = 2131363291;
        public static final int text_new_update = 2131363292;
        public static final int text_noquickconnect = 2131363293;
        public static final int text_singlefiles = 2131363294;
        public static final int text_sleep_after = 2131363295;
        public static final int text_test = 2131363296;
        public static final int text_view_expanded = 2131363297;
        public static final int text_your_search = 2131363298;
        public static final int textview = 2131363306;
        public static final int tim10 = 2131363313;
        public static final int tim20 = 2131363314;
        public static final int tim30 = 2131363315;
        public static final int tim40 = 2131363316;
        public static final int tim5 = 2131363317;
        public static final int tim50 = 2131363318;
        public static final int tim60 = 2131363319;
        public static final int title = 2131363321;
        public static final int titleOthers = 2131363323;
        public static final int ttlprogress = 2131363344;
        public static final int ttltime = 2131363345;
        public static final int ui_notification_player_button = 2131363357;
        public static final int ui_notification_progress_bar = 2131363358;
        public static final int update_search_again = 2131363363;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_detail = 2131558428;
        public static final int activity_library = 2131558429;
        public static final int activity_main = 2131558430;
        public static final int activity_select_folders = 2131558431;
        public static final int activity_settings = 2131558432;
        public static final int book_icon = 2131558602;
        public static final int book_icon2 = 2131558603;
        public static final int custom_media_notification = 2131558614;
        public static final int extra_settings = 2131558644;
        public static final int leave_message = 2131558649;
        public static final int list_green_back = 2131558650;
        public static final int list_white_text = 2131558651;
        public static final int listfolder_white_text = 2131558652;
        public static final int notification_expanded = 2131558789;
        public static final int policy = 2131558809;
        public static final int popup_bluetooth_option = 2131558810;
        public static final int popup_external_link = 2131558811;
        public static final int popup_folders_question = 2131558812;
        public static final int popup_folders_text_singlefiles = 2131558813;
        public static final int popup_list_bookfiles = 2131558814;
        public static final int popup_otp = 2131558815;
        public static final int popup_playspeed = 2131558816;
        public static final int popup_sleepmode = 2131558817;
        public static final int popup_window = 2131558818;
        public static final int radio_notification = 2131558836;
        public static final int radio_notification_2 = 2131558837;
        public static final int radio_notification_3 = 2131558838;
        public static final int remove_ads_item = 2131558839;
        public static final int text_row_item = 2131558850;

        private layout() {
        }
    }

    public static final class menu {
        public static final int sample_media_router_menu = 2131689476;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int ic_books_mini = 2131755008;
        public static final int ic_books_mini_foreground = 2131755009;
        public static final int ic_books_mini_round = 2131755010;
        public static final int ic_launcher = 2131755011;
        public static final int ic_launcher_foreground = 2131755012;
        public static final int ic_launcher_round = 2131755013;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int radar = 2131886087;

        private raw() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 2132148228;
        public static final int provider_paths = 2132148230;

        private xml() {
        }
    }

    public static final class string {
        public static final int app_name = 2131951645;
        public static final int book_detail_cover_saved = 2131951707;
        public static final int book_detail_own_search = 2131951708;
        public static final int book_detail_summary = 2131951709;
        public static final int cast_app_id = 2131951727;
        public static final int detail_download_it = 2131951803;
        public static final int extra_6digits = 2131951880;
        public static final int extra_after_xminutes = 2131951881;
        public static final int extra_bt_audiomono = 2131951882;
        public static final int extra_bt_download = 2131951883;
        public static final int extra_btoptions = 2131951884;
        public static final int extra_buttons = 2131951885;
        public static final int extra_end_chapter = 2131951886;
        public static final int extra_folder_name = 2131951887;
        public static final int extra_library_akt = 2131951888;
        public static final int extra_library_finished = 2131951889;
        public static final int extra_library_new = 2131951890;
        public static final int extra_mobileface = 2131951891;
        public static final int extra_no_gravity = 2131951892;
        public static final int extra_sleep = 2131951893;
        public static final int extra_sleep_chapter = 2131951894;
        public static final int extra_sleep_minutes = 2131951895;
        public static final int extra_stutter = 2131951896;
        public static final int extra_trusted = 2131951897;
        public static final int fixed_volume_route_name = 2131951903;
        public static final int folders_content = 2131951904;
        public static final int folders_diff_path = 2131951905;
        public static final int folders_no_subfolders = 2131951906;
        public static final int folders_notice = 2131951907;
        public static final int folders_saved_folders = 2131951908;
        public static final int folders_singlefiles_question = 2131951909;
        public static final int folders_singlefiles_switch = 2131951910;
        public static final int leave_5pismen = 2131951917;
        public static final int leave_chyby = 2131951918;
        public static final int leave_jednapolozka = 2131951919;
        public static final int leave_myslienky = 2131951920;
        public static final int leave_odoslanim = 2131951921;
        public static final int leave_ostatne = 2131951922;
        public static final int leave_popis = 2131951923;
        public static final int leave_pozriprivacy = 2131951924;
        public static final int leave_send = 2131951925;
        public static final int leave_spravu = 2131951926;
        public static final int player_buffer = 2131952144;
        public static final int player_chapter = 2131952145;
        public static final int player_chapter2 = 2131952146;
        public static final int player_dont_disturb = 2131952147;
        public static final int player_exit_remote = 2131952148;
        public static final int player_logger = 2131952149;
        public static final int player_login_failed = 2131952150;
        public static final int player_no = 2131952151;
        public static final int player_no_audio = 2131952152;
        public static final int player_run_search_folders = 2131952153;
        public static final int player_speed = 2131952154;
        public static final int player_yes = 2131952155;
        public static final int policy = 2131952157;
        public static final int sample_media_route_provider_service = 2131952168;
        public static final int sample_route_description = 2131952169;
        public static final int settings_address = 2131952175;
        public static final int settings_assign_correctly = 2131952176;
        public static final int settings_audio_folder = 2131952177;
        public static final int settings_books = 2131952178;
        public static final int settings_case_sensitive = 2131952179;
        public static final int settings_change_to = 2131952180;
        public static final int settings_confirm = 2131952181;
        public static final int settings_control_panel = 2131952182;
        public static final int settings_correct_login = 2131952183;
        public static final int settings_credentials_in = 2131952184;
        public static final int settings_credentials_saved = 2131952185;
        public static final int settings_example = 2131952186;
        public static final int settings_extra_adsfree = 2131952187;
        public static final int settings_extra_contribution = 2131952188;
        public static final int settings_extra_morefromsteven = 2131952189;
        public static final int settings_extra_morefromstevenGame = 2131952190;
        public static final int settings_extra_reward = 2131952191;
        public static final int settings_extra_thankyou = 2131952192;
        public static final int settings_folders_dialog = 2131952193;
        public static final int settings_hint_login = 2131952194;
        public static final int settings_hint_pass = 2131952195;
        public static final int settings_hint_path = 2131952196;
        public static final int settings_input_link = 2131952197;
        public static final int settings_library = 2131952198;
        public static final int settings_local_IP = 2131952199;
        public static final int settings_login_success = 2131952200;
        public static final int settings_name = 2131952201;
        public static final int settings_need_help = 2131952202;
        public static final int settings_no_data = 2131952203;
        public static final int settings_no_spaces = 2131952204;
        public static final int settings_password = 2131952205;
        public static final int settings_phone = 2131952206;
        public static final int settings_phone_folder = 2131952207;
        public static final int settings_please_search = 2131952208;
        public static final int settings_quickconnect_no = 2131952209;
        public static final int settings_quickconnect_nogood = 2131952210;
        public static final int settings_quickconnect_ok = 2131952211;
        public static final int settings_read_images = 2131952212;
        public static final int settings_samplebook = 2131952213;
        public static final int settings_save = 2131952214;
        public static final int settings_search_folders = 2131952215;
        public static final int settings_select_book = 2131952216;
        public static final int settings_select_folder = 2131952217;
        public static final int settings_something_wrong = 2131952218;
        public static final int settings_something_wrong_with = 2131952219;
        public static final int settings_something_wrong_with_folder = 2131952220;
        public static final int settings_tablet = 2131952221;
        public static final int settings_testlink = 2131952222;
        public static final int settings_title = 2131952223;
        public static final int settings_wrong_folder = 2131952224;
        public static final int text_value_radio_notification = 2131952237;
        public static final int universal_cancel = 2131952361;
        public static final int variable_volume_basic_route_name = 2131952364;
        public static final int variable_volume_queuing_route_name = 2131952365;
        public static final int variable_volume_session_route_name = 2131952366;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2132017164;
        public static final int CastChooserDialogTheme = 2132017447;
        public static final int CastControllerDialogTheme = 2132017448;
        public static final int DarkAlfaTheme = 2132017453;
        public static final int DarkDialogTheme = 2132017454;
        public static final int LightAlfaTheme = 2132017492;
        public static final int mediaNotificationTitle = 2132018425;

        private style() {
        }
    }
}
