package cn.ellevik.reception;

public final class R {
    public static final class drawable {
        public static final int ic_sparkle=0x7f02001b,ic_mic=0x7f020014,ic_thumb=0x7f020020,
            ic_bluetooth=0x7f020004,ic_battery=0x7f020003,ic_settings=0x7f02001a,
            ic_logo_bg=0x7f020010,ic_logo_fg=0x7f020011,ic_back=0x7f020001,
            ic_refresh=0x7f020019,ic_clock=0x7f020009,ic_flag=0x7f02000c,ic_alert=0x7f020000,
            ic_trash=0x7f020021,ic_play=0x7f020018,ic_pause=0x7f020017,ic_stop=0x7f02001c,
            ic_info=0x7f02000d,ic_check=0x7f020007,ic_notify=0x7f020016,ic_download=0x7f02000b,
            ic_chart=0x7f020005,ic_user=0x7f020022,ic_logout=0x7f020012,ic_mark=0x7f020013,
            ic_light=0x7f02000e,ic_storage=0x7f02001d,
            ic_store=0x7f02001e,ic_chevron=0x7f020008,ic_customer=0x7f02000a,ic_chat=0x7f020006,
            ic_more=0x7f020015,ic_list=0x7f02000f,ic_badge=0x7f020002,ic_target=0x7f02001f;
    }
    public static final class mipmap { public static final int ic_launcher=0x7f030000; }
    public static final class color { public static final int paper=0x7f050000,accent=0x7f050001; }
    public static final class style { public static final int AppTheme=0x7f040000; }
    public static final class attr {}
}
