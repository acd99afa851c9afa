package com.us.api;

public final class R {
	private R() {
	}

	public static final class attr {
		public static final int gifMoviewViewStyle = 2130771987;
		public static final int gif = 2130771986;
		public static final int paused = 2130771999;
		public static final int height_aspect = 2130771988;
		public static final int height_aspect_view = 2130771989;
		public static final int width_aspect = 2130772003;
		public static final int width_aspect_view = 2130772004;

		private attr() {
		}
	}

	public static final class color {
		public static final int black_a10_color = 2130837515;
		public static final int common_ad_gray_bg = 2130837522;
		public static final int common_ad_black_bg = 2130837520;
		public static final int normal_color = 2130837536;
		public static final int biz_audio_progress_first = 2130837513;
		public static final int default_bg = 2130837534;
		public static final int biz_audio_progress_bg = 2130837512;
		public static final int select_color = 2130837541;
		public static final int common_ad_default_bg = 2130837521;
		public static final int biz_audio_progress_second = 2130837514;
		public static final int divider_color = 2130837535;

		private color() {
		}
	}

	public static final class dimen {
		public static final int media_controller_button_height = 2130903056;
		public static final int media_controller_seekbar_height = 2130903058;
		public static final int media_controller_view_height = 2130903062;
		public static final int media_controller_seekbar_width = 2130903059;
		public static final int media_controller_bottom_margin = 2130903055;
		public static final int media_controller_button_width = 2130903057;
		public static final int media_controller_text_size = 2130903060;
		public static final int media_controller_top_margin = 2130903061;
		public static final int activity_vertical_margin = 2130903041;
		public static final int activity_horizontal_margin = 2130903040;

		private dimen() {
		}
	}

	public static final class drawable {
		public static final int cm_vast = 2130968629;
		public static final int cm_video_cm_tag = 2130968641;
		public static final int del = 2130968666;
		public static final int broswer_close_icon = 2130968606;
		public static final int title_btn_bg = 2130968702;
		public static final int rating_btn_hightlight_press = 2130968698;
		public static final int browser_close = 2130968608;
		public static final int pause = 2130968694;
		public static final int cm_loading_pbar = 2130968626;
		public static final int cm_splash_bg = 2130968628;
		public static final int cm_ads_tag = 2130968619;
		public static final int vast_play = 2130968710;
		public static final int splash_skip_bg = 2130968699;
		public static final int main_menu_btn_normal = 2130968678;
		public static final int btn_count_down_style = 2130968614;
		public static final int icon_commom_default_bg = 2130968674;
		public static final int us_news_back_s = 2130968705;
		public static final int gift_box = 2130968667;
		public static final int cm_vast_video_download = 2130968640;
		public static final int browser_right_arrow = 2130968611;
		public static final int brand_replay = 2130968600;
		public static final int brand_vc_button_bg = 2130968601;
		public static final int common_rating_none_star = 2130968665;
		public static final int app_wall_rating_none_star = 2130968594;
		public static final int cm_vast_close_incentive = 2130968631;
		public static final int app_wall_rating_half_star_small = 2130968593;
		public static final int browser_refresh = 2130968610;
		public static final int brand_vc_progress_bar = 2130968602;
		public static final int vast_progress_style = 2130968711;
		public static final int cm_vast_ico_gp = 2130968634;
		public static final int cm_banner_ico = 2130968621;
		public static final int close_button_normal = 2130968617;
		public static final int play = 2130968696;
		public static final int brand_volume_on = 2130968604;
		public static final int cm_vast_pic_star = 2130968639;
		public static final int cm_vast_download_bg_incentive = 2130968633;
		public static final int vast_close = 2130968706;
		public static final int cm_vast_ico_install = 2130968635;
		public static final int gift_box_tips_bg = 2130968669;
		public static final int ic_china_ad = 2130968673;
		public static final int vast_volume_off_incentive = 2130968714;
		public static final int main_menu_btn_press = 2130968679;
		public static final int splash_spread_sign_en = 2130968701;
		public static final int cm_vast_close = 2130968630;
		public static final int iab_close_icon = 2130968672;
		public static final int nc_icon_network_error = 2130968681;
		public static final int clean_title_background_img = 2130968616;
		public static final int video_cta_selector = 2130968719;
		public static final int gift_box_red_point = 2130968668;
		public static final int vast_volume_off = 2130968713;
		public static final int ad_btn_bg = 2130968586;
		public static final int brand_watch_button_bg = 2130968605;
		public static final int vast_install = 2130968709;
		public static final int iv_close_icon = 2130968676;
		public static final int load_more_arrow_icon = 2130968677;
		public static final int vast_volume_on_incentive = 2130968716;
		public static final int vast_volume_on = 2130968715;
		public static final int image_default_icon = 2130968675;
		public static final int cm_market_top_gp = 2130968627;
		public static final int rating_btn_hightlight_normal = 2130968697;
		public static final int app_wall_rating_full_star = 2130968590;
		public static final int cm_banner_ico_mid = 2130968622;
		public static final int close_button_pressed = 2130968618;
		public static final int cm_ads_tag_incentive = 2130968620;
		public static final int ad_btn_pressed = 2130968588;
		public static final int browser_unleft_arrow = 2130968612;
		public static final int app_wall_rating_none_star_small = 2130968595;
		public static final int common_rating_half_star = 2130968664;
		public static final int cm_vast_ico_renew = 2130968636;
		public static final int app_wall_rating_full_star_small = 2130968591;
		public static final int brand_volume_off = 2130968603;
		public static final int splash_spread_sign_cn = 2130968700;
		public static final int app_wall_rating_half_star = 2130968592;
		public static final int cm_btn_calltoaction_bg_rect = 2130968624;
		public static final int brand_back_bg_s = 2130968599;
		public static final int cm_vast_ico_users = 2130968637;
		public static final int ad_btn_normal = 2130968587;
		public static final int common_ad_default_icon = 2130968642;
		public static final int vast_watchagain = 2130968717;
		public static final int app_wall_rating_bar_selector_small = 2130968589;
		public static final int cm_btn_calltoaction_bg = 2130968623;
		public static final int vast_shrink = 2130968712;
		public static final int common_rating_full_star = 2130968663;
		public static final int vast_watchagain_incentive = 2130968718;
		public static final int cm_vast_img_ads = 2130968638;
		public static final int browser_background = 2130968607;
		public static final int common_rating_bar_selector = 2130968662;
		public static final int cm_interstital_body_bg = 2130968625;
		public static final int browser_left_arrow = 2130968609;
		public static final int browser_unright_arrow = 2130968613;
		public static final int btnstyle = 2130968615;
		public static final int cm_vast_download_bg = 2130968632;
		public static final int pick_loading_circle = 2130968695;
		public static final int title_left_btn_pressed_bg = 2130968703;
		public static final int vast_fullview_close = 2130968707;
		public static final int vast_fullview_close_incentive = 2130968708;
		public static final int web_progress_bar_style = 2130968720;

		private drawable() {
		}
	}

	public static final class id {
		public static final int vast_install = 2131034265;
		public static final int web_view_layout = 2131034287;
		public static final int iv_replay = 2131034195;
		public static final int video_cta = 2131034280;
		public static final int app_download_info = 2131034121;
		public static final int rl_time_layout = 2131034233;
		public static final int cm_icon = 2131034164;
		public static final int cover_top = 2131034168;
		public static final int btn_calltoaction = 2131034151;
		public static final int vertical_image_container = 2131034276;
		public static final int webview = 2131034288;
		public static final int wait_progressbar = 2131034286;
		public static final int iv_cover_image = 2131034192;
		public static final int background_image_overlay = 2131034124;
		public static final int ac_container = 2131034112;
		public static final int rl_wifi_tag = 2131034234;
		public static final int native_title = 2131034218;
		public static final int mp4_viewer = 2131034211;
		public static final int tv_btn = 2131034251;
		public static final int background_image_view = 2131034125;
		public static final int vast_img_close_portrait = 2131034261;
		public static final int root_scan = 2131034236;
		public static final int jump_to_main = 2131034196;
		public static final int panel_ll = 2131034225;
		public static final int vast_small_ad = 2131034267;
		public static final int video_full_screen = 2131034282;
		public static final int number = 2131034224;
		public static final int vast_wifi_tag = 2131034275;
		public static final int tv_title = 2131034254;
		public static final int button_mute_unmute = 2131034153;
		public static final int cover_image_container = 2131034167;
		public static final int vast_video_view_container = 2131034273;
		public static final int loading_cicle = 2131034209;
		public static final int tv_download_num = 2131034253;
		public static final int full_screen_brand_root_view = 2131034177;
		public static final int brand_vc_replay_layout = 2131034143;
		public static final int rl_contentview = 2131034231;
		public static final int vast_img_close_landscape = 2131034260;
		public static final int vast_time_sec_tag = 2131034272;
		public static final int browser_close = 2131034150;
		public static final int close_layout = 2131034163;
		public static final int button_learn_more = 2131034152;
		public static final int main_container = 2131034210;
		public static final int item_rating = 2131034190;
		public static final int learn_more_portrait = 2131034200;
		public static final int native_des = 2131034214;
		public static final int brand_vc_sponsored_view = 2131034144;
		public static final int vast_small_view_root = 2131034270;
		public static final int full_screen_root_view = 2131034178;
		public static final int progressbar_Horizontal = 2131034227;
		public static final int brand_vc_progress_bar = 2131034141;
		public static final int iv_close = 2131034191;
		public static final int tv_description = 2131034252;
		public static final int common_ad_container = 2131034165;
		public static final int tv_title_layout = 2131034255;
		public static final int feed_item_image_view = 2131034171;
		public static final int wifi_time_divider_line = 2131034292;
		public static final int brand_replay_layout = 2131034132;
		public static final int seconds_view = 2131034238;
		public static final int iv_icon = 2131034193;
		public static final int sponsored_seconds_layout = 2131034239;
		public static final int img_layer = 2131034185;
		public static final int mp4player_container = 2131034212;
		public static final int brand_news_webview = 2131034130;
		public static final int include_layout = 2131034187;
		public static final int learn_more = 2131034197;
		public static final int ll_ad_container = 2131034207;
		public static final int ll_parentGroup = 2131034208;
		public static final int us_video_rootview = 2131034256;
		public static final int video_full_screen_progress = 2131034283;
		public static final int vast_time_sec = 2131034271;
		public static final int rl_parent = 2131034232;
		public static final int learn_more_full = 2131034198;
		public static final int learn_more_landscape = 2131034199;
		public static final int img_mainbackground = 2131034186;
		public static final int brand_vc_button_learn_more = 2131034134;
		public static final int video_desc = 2131034281;
		public static final int video_title = 2131034285;
		public static final int vast_detail = 2131034259;
		public static final int brand_vc_button_seconds = 2131034136;
		public static final int sponsored_view = 2131034240;
		public static final int native_icon_image = 2131034215;
		public static final int brand_replay_text = 2131034133;
		public static final int video_container = 2131034279;
		public static final int brand_vc_replay_button = 2131034142;
		public static final int video_icon_image = 2131034284;
		public static final int vertical_line = 2131034277;
		public static final int native_main_image = 2131034216;
		public static final int brand_back = 2131034128;
		public static final int brand_image_root_view = 2131034129;
		public static final int button_skip = 2131034155;
		public static final int webview_url = 2131034290;
		public static final int native_outer_view = 2131034217;
		public static final int iv_icon_layout = 2131034194;
		public static final int common_ad_root = 2131034166;
		public static final int webview_title = 2131034289;
		public static final int brand_vc_mp4_viewer_cover = 2131034139;
		public static final int brand_replay_button = 2131034131;
		public static final int brand_vc_button_mute_unmute = 2131034135;
		public static final int brand_vc_mp4_viewer = 2131034137;
		public static final int brand_vc_mp4_viewer_container = 2131034138;
		public static final int brand_vc_mp4_viewer_shadow = 2131034140;
		public static final int button_seconds = 2131034154;
		public static final int close_button = 2131034162;
		public static final int framelayout = 2131034176;
		public static final int full_screen_video_container = 2131034179;
		public static final int img_icon = 2131034184;
		public static final int ll_ad_body_inner = 2131034206;
		public static final int native_cta = 2131034213;
		public static final int progress_layout = 2131034226;
		public static final int root_parent = 2131034235;
		public static final int root_view = 2131034237;
		public static final int vast_ad = 2131034257;
		public static final int vast_ads_cm = 2131034258;
		public static final int vast_img_volume = 2131034262;
		public static final int vast_img_volume_landscape = 2131034263;
		public static final int vast_img_volume_portrait = 2131034264;
		public static final int vast_rootView = 2131034266;
		public static final int vast_small_aspect_ratio = 2131034268;
		public static final int vast_small_view_close = 2131034269;
		public static final int vast_watch_again = 2131034274;
		public static final int vertical_video_root_view = 2131034278;

		private id() {
		}
	}

	public static final class layout {
		public static final int cm_vast_ad_layout = 2131165230;
		public static final int brand_video_detail_view_s = 2131165217;
		public static final int cm_splash_time = 2131165229;
		public static final int activity_iab_interstitial = 2131165188;
		public static final int cm_banner_smail = 2131165227;
		public static final int brand_stream_vertical_video = 2131165207;
		public static final int brand_sponsored_seconds_small = 2131165204;
		public static final int activity_brand_detail_video_s = 2131165186;
		public static final int brand_mute_unmute_small = 2131165195;
		public static final int brand_vc_replay_layout = 2131165211;
		public static final int cm_picks_loading = 2131165228;
		public static final int brand_image_top_layout_s = 2131165191;
		public static final int cm_activity_brand_incentive_video = 2131165221;
		public static final int common_ad_layout = 2131165233;
		public static final int brand_vc_mute_unmute = 2131165209;
		public static final int cm_activity_new_screen_video = 2131165223;
		public static final int brand_splash_image_video = 2131165201;
		public static final int cm_vast_small_view = 2131165232;
		public static final int brand_learn_more = 2131165192;
		public static final int cm_banner_mid = 2131165226;
		public static final int brand_learn_more_small = 2131165193;
		public static final int brand_stream_horizontal_video = 2131165205;
		public static final int cm_activity_video_detail = 2131165225;
		public static final int brand_replay_small = 2131165197;
		public static final int cm_vast_ad_layout_incentive = 2131165231;
		public static final int brand_feed_back_small = 2131165190;
		public static final int cm_activity_picks_interstitial = 2131165224;
		public static final int brand_vc_learn_more = 2131165208;
		public static final int activity_brand_detail_image_s = 2131165185;
		public static final int brand_vc_video = 2131165215;
		public static final int brand_stream_vertical_image = 2131165206;
		public static final int brand_sponsored_seconds = 2131165203;
		public static final int brand_video_top_layout_s = 2131165218;
		public static final int common_video_ad_layout = 2131165235;
		public static final int brand_feed_back_s = 2131165189;
		public static final int common_native_ad_layout = 2131165234;
		public static final int brand_mute_unmute = 2131165194;
		public static final int activity_app_web = 2131165184;
		public static final int activity_brand_feeditem_video_s = 2131165187;
		public static final int brand_splash_image = 2131165200;
		public static final int common_video_default = 2131165236;
		public static final int brand_vc_video_landscape = 2131165216;
		public static final int brand_skip = 2131165198;
		public static final int brand_skip_small = 2131165199;
		public static final int brand_vc_skip = 2131165213;
		public static final int brand_vc_sponsored = 2131165214;
		public static final int brand_replay = 2131165196;
		public static final int brand_splash_video = 2131165202;
		public static final int brand_vc_progress_bar = 2131165210;
		public static final int brand_vc_seconds = 2131165212;
		public static final int cm_activity_incentive_video = 2131165222;

		private layout() {
		}
	}

	public static final class string {
		public static final int vast_time_sec_tag = 2131296319;
		public static final int vast_detail_text = 2131296315;
		public static final int gps_prompt_title = 2131296300;
		public static final int banner_btn_text = 2131296259;
		public static final int video_title_text = 2131296325;
		public static final int common_ad_learn_more = 2131296267;
		public static final int interstitial_default_button_text = 2131296301;
		public static final int native_sponsored_text = 2131296304;
		public static final int vast_model_title = 2131296317;
		public static final int vast_wifi_text_incentive = 2131296323;
		public static final int vast_watch_text_incentive = 2131296321;
		public static final int cancel = 2131296266;
		public static final int down_now = 2131296289;
		public static final int download = 2131296290;
		public static final int brand_learn_more_text = 2131296260;
		public static final int brand_sponsored_iab_text = 2131296264;
		public static final int brand_sponsored_text = 2131296265;
		public static final int brand_spnosored_seconds = 2131296263;
		public static final int vast_detail_text_incentive = 2131296316;
		public static final int downloading = 2131296291;
		public static final int learn_more_text = 2131296302;
		public static final int vast_watch_text = 2131296320;
		public static final int brand_skip_text = 2131296262;
		public static final int downloading_minu_toast = 2131296292;
		public static final int vast_wifi_text = 2131296322;
		public static final int gps_prompt_context = 2131296299;
		public static final int open_now = 2131296305;
		public static final int vast_model_title_incentive = 2131296318;
		public static final int video_des_text = 2131296324;
		public static final int learn_more_text_incentive = 2131296303;
		public static final int brand_replay_text = 2131296261;
		public static final int content_description_delete = 2131296286;
		public static final int content_description_pause = 2131296287;

		private string() {
		}
	}

	public static final class style {
		public static final int video_load_more_btn_style_incentive = 2131361808;
		public static final int video_load_more_btn_style = 2131361807;
		public static final int common_rating_style = 2131361806;
		public static final int cm_interstital = 2131361803;
		public static final int app_wall_common_rating_style_small = 2131361802;
		public static final int Widget_GifMoviewView = 2131361800;

		private style() {
		}
	}

	public static final class styleable {
		public static final int[] CustomTheme = {2130771987};
		public static final int CustomTheme_gifMoviewViewStyle = 0;
		public static final int[] DynamicImageView = {2130771988, 2130772003};
		public static final int DynamicImageView_height_aspect = 0;
		public static final int DynamicImageView_width_aspect = 1;
		public static final int[] DynamicImageView_incentive = {2130771989, 2130772004};
		public static final int DynamicImageView_incentive_height_aspect_view = 0;
		public static final int DynamicImageView_incentive_width_aspect_view = 1;
		public static final int[] GifMoviewView = {2130771986, 2130771999};
		public static final int GifMoviewView_gif = 0;
		public static final int GifMoviewView_paused = 1;

		private styleable() {
		}
	}
}
