package in.ralrovex.member;

public final class R {
    private R() {}

    public static final class color {
        public static int border_subtle = 2130903042;
        public static int card_background = 2130903049;
        public static int emerald_active = 2130903050;
        public static int gold_light = 2130903051;
        public static int gold_primary = 2130903052;
        public static int ic_launcher_background = 2130903053;
        public static int ivory_background = 2130903054;
        public static int navy_dark = 2130903055;
        public static int navy_light = 2130903056;
        public static int sos_red = 2130903059;
        public static int text_primary = 2130903060;
        public static int text_secondary = 2130903061;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131034118;
        public static int ic_launcher_foreground = 2131034119;
        public static int sunshine_emblem = 2131034133;
        public static int sunshine_logo = 2131034134;
        public static int app_logo = 2131034135;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131361793;
        public static int app_short_name = 2131361794;
        public static int care_desk_number = 2131361802;
        public static int forgot_password_url = 2131361812;
        public static int helpline_display = 2131361813;
        public static int helpline_number = 2131361814;
        public static int privacy_policy_url = 2131361876;
        public static int website_renewal_url = 2131361889;

        private string() {}
    }

    public static final class style {
        public static int Theme_SunshineMemberApp = 2131427338;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_foreground = 2131296257;
        public static int ic_launcher_round = 2131296258;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131558400;
        public static int network_security_config = 2131558402;

        private xml() {}
    }
}
