package com.welrador.forknewbeta;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int fork_exo_control_border=0x7f060064;

    public static int fork_exo_control_border_focus=0x7f060065;

    public static int fork_exo_icon_tint=0x7f060066;

    public static int fork_exo_overlay_accent=0x7f060067;

    public static int fork_exo_overlay_accent_focus=0x7f060068;

    public static int fork_exo_overlay_item_pressed=0x7f060069;

    public static int fork_exo_overlay_item_selected=0x7f06006a;

    public static int fork_exo_overlay_panel=0x7f06006b;

    public static int fork_exo_overlay_panel_stroke=0x7f06006c;

    public static int fork_exo_overlay_scrim=0x7f06006d;

    public static int fork_exo_overlay_text=0x7f06006e;

    public static int fork_exo_overlay_text_muted=0x7f06006f;

    public static int fork_exo_overlay_title=0x7f060070;

    public static int fork_exo_quality_text=0x7f060071;

    public static int ic_launcher_background=0x7f060074;
  }

  public static final class dimen {
    private dimen() {}

    public static int apk_update_button_spacing=0x7f070051;

    public static int apk_update_dialog_min_width=0x7f070052;

    public static int fork_exo_control_border_width=0x7f0700b8;

    public static int fork_exo_embedded_subtitle_bottom_margin=0x7f0700b9;

    public static int fork_exo_header_top_end_gap=0x7f0700ba;

    public static int fork_exo_overlay_button_min_height=0x7f0700bb;

    public static int fork_exo_overlay_button_text_size=0x7f0700bc;

    public static int fork_exo_overlay_corner=0x7f0700bd;

    public static int fork_exo_overlay_dialog_padding_h=0x7f0700be;

    public static int fork_exo_overlay_item_corner=0x7f0700bf;

    public static int fork_exo_overlay_item_min_height=0x7f0700c0;

    public static int fork_exo_overlay_item_text_size=0x7f0700c1;

    public static int fork_exo_overlay_item_value_size=0x7f0700c2;

    public static int fork_exo_overlay_list_max_height=0x7f0700c3;

    public static int fork_exo_overlay_panel_margin_v=0x7f0700c4;

    public static int fork_exo_overlay_panel_max_width=0x7f0700c5;

    public static int fork_exo_overlay_panel_min_width=0x7f0700c6;

    public static int fork_exo_overlay_panel_padding_h=0x7f0700c7;

    public static int fork_exo_overlay_panel_padding_v=0x7f0700c8;

    public static int fork_exo_overlay_panel_width=0x7f0700c9;

    public static int fork_exo_overlay_title_size=0x7f0700ca;

    public static int fork_exo_panel_bottom_margin=0x7f0700cb;

    public static int fork_exo_settings_item_margin_v=0x7f0700cc;

    public static int fork_exo_settings_item_padding_h=0x7f0700cd;

    public static int fork_exo_settings_item_padding_v=0x7f0700ce;
  }

  public static final class drawable {
    private drawable() {}

    public static int fork_exo_bottom_panel_bg=0x7f0800d7;

    public static int fork_exo_btn_circle_focus=0x7f0800d8;

    public static int fork_exo_btn_focus=0x7f0800d9;

    public static int fork_exo_btn_quality_focus=0x7f0800da;

    public static int fork_exo_cache_dot=0x7f0800db;

    public static int fork_exo_cache_dot_active=0x7f0800dc;

    public static int fork_exo_cache_dot_green=0x7f0800dd;

    public static int fork_exo_cache_dot_red=0x7f0800de;

    public static int fork_exo_cache_dot_yellow=0x7f0800df;

    public static int fork_exo_controls_bar_bg=0x7f0800e0;

    public static int fork_exo_gesture_hint_bg=0x7f0800e1;

    public static int fork_exo_header_text_bg=0x7f0800e2;

    public static int fork_exo_overlay_button_primary=0x7f0800e3;

    public static int fork_exo_overlay_button_secondary=0x7f0800e4;

    public static int fork_exo_overlay_panel_bg=0x7f0800e5;

    public static int fork_exo_panel_pill_bg=0x7f0800e6;

    public static int fork_exo_paused_circle_bg=0x7f0800e7;

    public static int fork_exo_playlist_item_current=0x7f0800e8;

    public static int fork_exo_resolution_bg=0x7f0800e9;

    public static int fork_exo_settings_item_bg=0x7f0800ea;

    public static int fork_exo_timeline_frame=0x7f0800eb;

    public static int fork_exo_timeline_progress=0x7f0800ec;

    public static int fork_exo_timeline_progress_focus=0x7f0800ed;

    public static int fork_exo_timeline_thumb=0x7f0800ee;

    public static int fork_exo_timeline_thumb_focus=0x7f0800ef;

    public static int ic_fork_exo_aspect_ratio=0x7f0800f9;

    public static int ic_fork_exo_audio=0x7f0800fa;

    public static int ic_fork_exo_brightness=0x7f0800fb;

    public static int ic_fork_exo_close=0x7f0800fc;

    public static int ic_fork_exo_fullscreen=0x7f0800fd;

    public static int ic_fork_exo_next=0x7f0800fe;

    public static int ic_fork_exo_pause=0x7f0800ff;

    public static int ic_fork_exo_play=0x7f080100;

    public static int ic_fork_exo_playlist=0x7f080101;

    public static int ic_fork_exo_prev=0x7f080102;

    public static int ic_fork_exo_rnext=0x7f080103;

    public static int ic_fork_exo_rprev=0x7f080104;

    public static int ic_fork_exo_settings=0x7f080105;

    public static int ic_fork_exo_subs=0x7f080106;

    public static int ic_fork_exo_tend=0x7f080107;

    public static int ic_fork_exo_tstart=0x7f080108;

    public static int ic_fork_exo_volume=0x7f080109;

    public static int ic_launcher_background=0x7f08010b;

    public static int round_close_24=0x7f08015d;
  }

  public static final class id {
    private id() {}

    public static int apk_update_btn_install=0x7f0a0051;

    public static int apk_update_btn_later=0x7f0a0052;

    public static int apk_update_btn_never=0x7f0a0053;

    public static int apk_update_message=0x7f0a0054;

    public static int apk_update_ready_btn_delete=0x7f0a0055;

    public static int apk_update_ready_btn_install=0x7f0a0056;

    public static int apk_update_ready_btn_later=0x7f0a0057;

    public static int apk_update_ready_message=0x7f0a0058;

    public static int fork_exo_bottom_chrome=0x7f0a0105;

    public static int fork_exo_btn_aspect=0x7f0a0106;

    public static int fork_exo_btn_audio=0x7f0a0107;

    public static int fork_exo_btn_close=0x7f0a0108;

    public static int fork_exo_btn_ext_subs=0x7f0a0109;

    public static int fork_exo_btn_fullscreen=0x7f0a010a;

    public static int fork_exo_btn_next=0x7f0a010b;

    public static int fork_exo_btn_play=0x7f0a010c;

    public static int fork_exo_btn_playlist=0x7f0a010d;

    public static int fork_exo_btn_prev=0x7f0a010e;

    public static int fork_exo_btn_quality=0x7f0a010f;

    public static int fork_exo_btn_restore=0x7f0a0110;

    public static int fork_exo_btn_rnext=0x7f0a0111;

    public static int fork_exo_btn_rprev=0x7f0a0112;

    public static int fork_exo_btn_settings=0x7f0a0113;

    public static int fork_exo_btn_subs=0x7f0a0114;

    public static int fork_exo_btn_tend=0x7f0a0115;

    public static int fork_exo_btn_tstart=0x7f0a0116;

    public static int fork_exo_btn_volume=0x7f0a0117;

    public static int fork_exo_center=0x7f0a0118;

    public static int fork_exo_clock=0x7f0a0119;

    public static int fork_exo_controls_row=0x7f0a011a;

    public static int fork_exo_description=0x7f0a011b;

    public static int fork_exo_description_scroll=0x7f0a011c;

    public static int fork_exo_dialog_close=0x7f0a011d;

    public static int fork_exo_embedded_subtitles=0x7f0a011e;

    public static int fork_exo_epg_next=0x7f0a011f;

    public static int fork_exo_epg_program=0x7f0a0120;

    public static int fork_exo_error_message=0x7f0a0121;

    public static int fork_exo_error_ok=0x7f0a0122;

    public static int fork_exo_gesture_hint=0x7f0a0123;

    public static int fork_exo_gesture_icon=0x7f0a0124;

    public static int fork_exo_gesture_value=0x7f0a0125;

    public static int fork_exo_header=0x7f0a0126;

    public static int fork_exo_header_main=0x7f0a0127;

    public static int fork_exo_header_text_block=0x7f0a0128;

    public static int fork_exo_info_right=0x7f0a0129;

    public static int fork_exo_info_values=0x7f0a012a;

    public static int fork_exo_iptv_bar=0x7f0a012b;

    public static int fork_exo_iptv_line1_channel=0x7f0a012c;

    public static int fork_exo_iptv_line2_current=0x7f0a012d;

    public static int fork_exo_iptv_line3_next=0x7f0a012e;

    public static int fork_exo_iptv_resolution=0x7f0a012f;

    public static int fork_exo_left=0x7f0a0130;

    public static int fork_exo_loading_overlay=0x7f0a0131;

    public static int fork_exo_mov_badge=0x7f0a0132;

    public static int fork_exo_mov_title=0x7f0a0133;

    public static int fork_exo_overlay_buttons=0x7f0a0134;

    public static int fork_exo_overlay_cancel=0x7f0a0135;

    public static int fork_exo_overlay_content=0x7f0a0136;

    public static int fork_exo_overlay_panel=0x7f0a0137;

    public static int fork_exo_overlay_root=0x7f0a0138;

    public static int fork_exo_overlay_save=0x7f0a0139;

    public static int fork_exo_overlay_title=0x7f0a013a;

    public static int fork_exo_panel_hide_seek=0x7f0a013b;

    public static int fork_exo_panel_hide_value=0x7f0a013c;

    public static int fork_exo_panel_meta=0x7f0a013d;

    public static int fork_exo_panel_resolution=0x7f0a013e;

    public static int fork_exo_panel_root=0x7f0a013f;

    public static int fork_exo_paused_overlay=0x7f0a0140;

    public static int fork_exo_pieces=0x7f0a0141;

    public static int fork_exo_playlist_progress=0x7f0a0142;

    public static int fork_exo_playlist_title=0x7f0a0143;

    public static int fork_exo_resolution=0x7f0a0144;

    public static int fork_exo_right=0x7f0a0145;

    public static int fork_exo_seek_hint=0x7f0a0146;

    public static int fork_exo_seek_hint_delta=0x7f0a0147;

    public static int fork_exo_seek_hint_time=0x7f0a0148;

    public static int fork_exo_settings_item_title=0x7f0a0149;

    public static int fork_exo_settings_item_value=0x7f0a014a;

    public static int fork_exo_speed_info=0x7f0a014b;

    public static int fork_exo_speed_seek=0x7f0a014c;

    public static int fork_exo_speed_value=0x7f0a014d;

    public static int fork_exo_stat=0x7f0a014e;

    public static int fork_exo_stream_url=0x7f0a014f;

    public static int fork_exo_subtitle_overlay=0x7f0a0150;

    public static int fork_exo_time_end=0x7f0a0151;

    public static int fork_exo_time_now=0x7f0a0152;

    public static int fork_exo_timeline=0x7f0a0153;

    public static int fork_exo_title=0x7f0a0154;

    public static int fork_exo_top_end=0x7f0a0155;

    public static int fork_exo_touch_overlay=0x7f0a0156;

    public static int fork_exo_volume_seek=0x7f0a0157;

    public static int fork_exo_volume_value=0x7f0a0158;

    public static int fork_player_view=0x7f0a0159;

    public static int webView=0x7f0a028c;
  }

  public static final class layout {
    private layout() {}

    public static int activity_fork_native_player=0x7f0d001c;

    public static int activity_main=0x7f0d001d;

    public static int dialog_apk_update=0x7f0d002e;

    public static int dialog_apk_update_ready=0x7f0d002f;

    public static int fork_exo_error_dialog=0x7f0d003a;

    public static int fork_exo_gesture_hint=0x7f0d003b;

    public static int fork_exo_overlay_choice_item=0x7f0d003c;

    public static int fork_exo_panel_hide_dialog=0x7f0d003d;

    public static int fork_exo_player_overlay=0x7f0d003e;

    public static int fork_exo_player_panel=0x7f0d003f;

    public static int fork_exo_playlist_item=0x7f0d0040;

    public static int fork_exo_seek_hint=0x7f0d0041;

    public static int fork_exo_settings_item=0x7f0d0042;

    public static int fork_exo_speed_dialog=0x7f0d0043;

    public static int fork_exo_volume_dialog=0x7f0d0044;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher_foreground=0x7f0f0000;

    public static int ic_launcher_round=0x7f0f0001;
  }

  public static final class string {
    private string() {}

    public static int apk_update_download_complete=0x7f11001c;

    public static int apk_update_download_failed=0x7f11001d;

    public static int apk_update_download_started=0x7f11001e;

    public static int apk_update_install=0x7f11001f;

    public static int apk_update_install_failed=0x7f110020;

    public static int apk_update_install_not_needed=0x7f110021;

    public static int apk_update_install_signature_mismatch=0x7f110022;

    public static int apk_update_later=0x7f110023;

    public static int apk_update_message=0x7f110024;

    public static int apk_update_never=0x7f110025;

    public static int apk_update_ready_delete=0x7f110026;

    public static int apk_update_ready_install=0x7f110027;

    public static int apk_update_ready_later=0x7f110028;

    public static int apk_update_ready_message=0x7f110029;

    public static int apk_update_ready_title=0x7f11002a;

    public static int apk_update_title=0x7f11002b;

    public static int app_name=0x7f11002c;

    public static int cancel=0x7f11003b;

    public static int fork_exo_audio=0x7f110079;

    public static int fork_exo_audio_decoder_retry=0x7f11007a;

    public static int fork_exo_audio_disabled_fallback=0x7f11007b;

    public static int fork_exo_close=0x7f11007c;

    public static int fork_exo_connected_seeds=0x7f11007d;

    public static int fork_exo_decoder=0x7f11007e;

    public static int fork_exo_decoder_hardware=0x7f11007f;

    public static int fork_exo_decoder_hw_plus=0x7f110080;

    public static int fork_exo_decoder_software=0x7f110081;

    public static int fork_exo_decoder_software_retry=0x7f110082;

    public static int fork_exo_dialog_close=0x7f110083;

    public static int fork_exo_epg_archive=0x7f110084;

    public static int fork_exo_epg_next=0x7f110085;

    public static int fork_exo_epg_no_info=0x7f110086;

    public static int fork_exo_episode_switch_failed=0x7f110087;

    public static int fork_exo_episode_switch_loading=0x7f110088;

    public static int fork_exo_ffmpeg_decoder_retry=0x7f110089;

    public static int fork_exo_fullscreen=0x7f11008a;

    public static int fork_exo_next=0x7f11008b;

    public static int fork_exo_no_tracks=0x7f11008c;

    public static int fork_exo_off=0x7f11008d;

    public static int fork_exo_on=0x7f11008e;

    public static int fork_exo_panel_hide=0x7f11008f;

    public static int fork_exo_panel_hide_max=0x7f110090;

    public static int fork_exo_panel_hide_min=0x7f110091;

    public static int fork_exo_panel_hide_value=0x7f110092;

    public static int fork_exo_play=0x7f110093;

    public static int fork_exo_playback_error_bad_url=0x7f110094;

    public static int fork_exo_playback_error_codec=0x7f110095;

    public static int fork_exo_playback_error_network=0x7f110096;

    public static int fork_exo_playback_error_title=0x7f110097;

    public static int fork_exo_playback_error_unsupported_format=0x7f110098;

    public static int fork_exo_playback_error_url=0x7f110099;

    public static int fork_exo_playback_mode=0x7f11009a;

    public static int fork_exo_playback_off=0x7f11009b;

    public static int fork_exo_playback_repeat_all=0x7f11009c;

    public static int fork_exo_playback_repeat_one=0x7f11009d;

    public static int fork_exo_playback_sequential=0x7f11009e;

    public static int fork_exo_playlist=0x7f11009f;

    public static int fork_exo_prev=0x7f1100a0;

    public static int fork_exo_quality_4k=0x7f1100a1;

    public static int fork_exo_quality_auto=0x7f1100a2;

    public static int fork_exo_quality_fhd=0x7f1100a3;

    public static int fork_exo_quality_hd=0x7f1100a4;

    public static int fork_exo_quality_px=0x7f1100a5;

    public static int fork_exo_quality_sd=0x7f1100a6;

    public static int fork_exo_restore=0x7f1100a7;

    public static int fork_exo_rnext=0x7f1100a8;

    public static int fork_exo_rprev=0x7f1100a9;

    public static int fork_exo_samsung_hw_audio_fallback=0x7f1100aa;

    public static int fork_exo_scale=0x7f1100ab;

    public static int fork_exo_scale_auto=0x7f1100ac;

    public static int fork_exo_scale_fill=0x7f1100ad;

    public static int fork_exo_scale_fit=0x7f1100ae;

    public static int fork_exo_scale_fixed_height=0x7f1100af;

    public static int fork_exo_scale_fixed_width=0x7f1100b0;

    public static int fork_exo_scale_toast=0x7f1100b1;

    public static int fork_exo_scale_zoom=0x7f1100b2;

    public static int fork_exo_seek_seconds=0x7f1100b3;

    public static int fork_exo_settings=0x7f1100b4;

    public static int fork_exo_speed=0x7f1100b5;

    public static int fork_exo_speed_kbps=0x7f1100b6;

    public static int fork_exo_speed_max=0x7f1100b7;

    public static int fork_exo_speed_mbps=0x7f1100b8;

    public static int fork_exo_speed_min=0x7f1100b9;

    public static int fork_exo_speed_unknown=0x7f1100ba;

    public static int fork_exo_stat_placeholder=0x7f1100bb;

    public static int fork_exo_stream_quality=0x7f1100bc;

    public static int fork_exo_stream_reconnect=0x7f1100bd;

    public static int fork_exo_stream_reconnect_attempt=0x7f1100be;

    public static int fork_exo_stream_reconnect_stall=0x7f1100bf;

    public static int fork_exo_stream_url_fallback=0x7f1100c0;

    public static int fork_exo_subs=0x7f1100c1;

    public static int fork_exo_subs_embedded=0x7f1100c2;

    public static int fork_exo_subs_external=0x7f1100c3;

    public static int fork_exo_subs_off=0x7f1100c4;

    public static int fork_exo_tend=0x7f1100c5;

    public static int fork_exo_track_default=0x7f1100c6;

    public static int fork_exo_tstart=0x7f1100c7;

    public static int fork_exo_video=0x7f1100c8;

    public static int fork_exo_video_decoder_retry=0x7f1100c9;

    public static int fork_exo_video_quality_fallback=0x7f1100ca;

    public static int fork_exo_volume=0x7f1100cb;

    public static int fork_exo_volume_normalize=0x7f1100cc;

    public static int fork_exo_volume_percent=0x7f1100cd;

    public static int fork_exo_waiting_url=0x7f1100ce;

    public static int fork_torrserve_notification_stop=0x7f1100cf;

    public static int fork_torrserve_notification_text=0x7f1100d0;

    public static int fork_torrserve_notification_title=0x7f1100d1;

    public static int invalid_url=0x7f1100d4;

    public static int no_launch_player=0x7f11013a;

    public static int save=0x7f110140;

    public static int search_hint=0x7f110141;

    public static int search_settings_description=0x7f110143;

    public static int tv_discovery_later=0x7f11014a;

    public static int tv_discovery_message=0x7f11014b;

    public static int tv_discovery_setup=0x7f11014c;

    public static int tv_discovery_title=0x7f11014d;
  }

  public static final class style {
    private style() {}

    public static int ApkUpdateDialogButton=0x7f12000b;

    public static int ForkExoOverlayButtonPrimary=0x7f120143;

    public static int ForkExoOverlayButtonSecondary=0x7f120144;

    public static int Theme_ForkNewBeta=0x7f12024a;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths=0x7f140000;

    public static int network_security_config=0x7f140001;

    public static int searchable=0x7f140002;
  }
}
