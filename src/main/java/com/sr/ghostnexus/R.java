package com.sr.ghostnexus;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int accent_color = 2131099673;
        public static int background_primary = 2131099682;
        public static int background_secondary = 2131099683;
        public static int black = 2131099684;
        public static int ic_launcher_background = 2131099755;
        public static int nav_icon_selector = 2131100380;
        public static int nav_item_background_selector = 2131100381;
        public static int nav_text_selector = 2131100382;
        public static int neon_green = 2131100383;
        public static int switch_thumb_neon = 2131100406;
        public static int switch_track_neon = 2131100409;
        public static int tab_button_selector = 2131100410;
        public static int tab_text_selector = 2131100411;
        public static int text_disabled = 2131100412;
        public static int text_primary = 2131100413;
        public static int text_secondary = 2131100414;
        public static int white = 2131100419;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int avatar_circle_bg = 2131230840;
        public static int bg_badge = 2131230843;
        public static int bg_bubble_me = 2131230844;
        public static int bg_bubble_other = 2131230845;
        public static int bg_input_border = 2131230846;
        public static int circle_background = 2131230855;
        public static int circle_bg = 2131230856;
        public static int ic_arrow_back = 2131230941;
        public static int ic_arrow_down = 2131230943;
        public static int ic_arrow_forward = 2131230945;
        public static int ic_avatar_placeholder = 2131230946;
        public static int ic_back = 2131230947;
        public static int ic_battery = 2131230948;
        public static int ic_chat = 2131230955;
        public static int ic_chat_header = 2131230956;
        public static int ic_computer = 2131230959;
        public static int ic_contacts = 2131230960;
        public static int ic_copy = 2131230961;
        public static int ic_globe = 2131230962;
        public static int ic_globe_white = 2131230963;
        public static int ic_home = 2131230964;
        public static int ic_key = 2131230965;
        public static int ic_launcher_background = 2131230967;
        public static int ic_launcher_foreground = 2131230968;
        public static int ic_magnify = 2131230972;
        public static int ic_notepad = 2131230977;
        public static int ic_notification = 2131230978;
        public static int ic_person = 2131230979;
        public static int ic_person_add = 2131230980;
        public static int ic_privacy = 2131230981;
        public static int ic_refresh = 2131230982;
        public static int ic_settings = 2131230984;
        public static int ic_speed = 2131230985;
        public static int ic_tools = 2131230986;
        public static int ic_vpn = 2131230987;
        public static int ic_wallet = 2131230988;
        public static int ic_wifi = 2131230989;
        public static int neon_border = 2131231050;
        public static int neon_input_border = 2131231051;
        public static int rounded_background = 2131231066;
        public static int rounded_bg = 2131231067;
        public static int rounded_input_background = 2131231068;
        public static int search_box_background = 2131231069;
        public static int splash_logo = 2131231070;
        public static int tab_button_selector = 2131231071;
        public static int tab_text_selector = 2131231072;
    }

    public static final class id {
        private id() {
        }

        public static int accessibilityListContainer = 2131361807;
        public static int actionBattery = 2131361842;
        public static int actionSettings = 2131361845;
        public static int actionTools = 2131361846;
        public static int actionWallet = 2131361848;
        public static int action_add_to_contacts = 2131361849;
        public static int action_mainFragment_to_homeFragment = 2131361861;
        public static int action_mainFragment_to_sheltrWalletFragment = 2131361862;
        public static int action_mainFragment_to_toolsFragment = 2131361863;
        public static int action_mainFragment_to_vpnFragment = 2131361864;
        public static int action_splashFragment_to_mainFragment = 2131361870;
        public static int autoConnectSwitch = 2131361893;
        public static int autoReconnectSwitch = 2131361894;
        public static int backButton = 2131361895;
        public static int backgroundServiceSwitch = 2131361896;
        public static int backgroundView = 2131361897;
        public static int band24 = 2131361898;
        public static int band5 = 2131361899;
        public static int band6 = 2131361900;
        public static int bandSummary = 2131361901;
        public static int bandToggle = 2131361902;
        public static int bandwidthChart = 2131361903;
        public static int bandwidthRateText = 2131361904;
        public static int batteryCurrentLine = 2131361907;
        public static int batteryEstimateLine = 2131361908;
        public static int batteryHeader = 2131361909;
        public static int batteryHealthLine = 2131361910;
        public static int batteryRateLine = 2131361911;
        public static int batterySessionLine = 2131361912;
        public static int batterySubheader = 2131361913;
        public static int batteryTechLine = 2131361914;
        public static int batteryVitalsLine = 2131361915;
        public static int blockchainCard = 2131361919;
        public static int blockchainStatsWebView = 2131361920;
        public static int blockerNote = 2131361921;
        public static int blockerProviderRow = 2131361922;
        public static int blockerProviderValue = 2131361923;
        public static int blockerSwitch = 2131361924;
        public static int bottomNav = 2131361927;
        public static int bssidInfo = 2131361932;
        public static int chainBlocks = 2131361946;
        public static int chainStaked = 2131361947;
        public static int chainStatsList = 2131361948;
        public static int chainSupply = 2131361949;
        public static int chainTitle = 2131361950;
        public static int chainUpdated = 2131361951;
        public static int channelInfo = 2131361953;
        public static int checkAccessibilityServices = 2131361954;
        public static int checkAdbNetwork = 2131361955;
        public static int checkAutoTime = 2131361956;
        public static int checkBiometric = 2131361957;
        public static int checkBluetooth = 2131361958;
        public static int checkDebuggerAttached = 2131361959;
        public static int checkDeveloperOptions = 2131361960;
        public static int checkDeviceSecure = 2131361961;
        public static int checkLocationServices = 2131361962;
        public static int checkMockLocationApp = 2131361963;
        public static int checkNfc = 2131361964;
        public static int checkNotificationListeners = 2131361965;
        public static int checkOverlayRisk = 2131361966;
        public static int checkPrivateDns = 2131361967;
        public static int checkRootRisk = 2131361968;
        public static int checkScreenTimeout = 2131361969;
        public static int checkSecurityPatch = 2131361970;
        public static int checkSelinux = 2131361971;
        public static int checkUnknownApps = 2131361972;
        public static int checkUsbDebugging = 2131361973;
        public static int checkVpnConnected = 2131361974;
        public static int checkWifiScanning = 2131361975;
        public static int clearTunnelsButton = 2131361980;
        public static int comingSoonLabel = 2131361987;
        public static int connectedIndicator = 2131361991;
        public static int copyButton = 2131362000;
        public static int currentNetworkName = 2131362004;
        public static int currentNetworkSecurity = 2131362005;
        public static int currentNetworkStrength = 2131362006;
        public static int customDnsInput = 2131362009;
        public static int customDnsLayout = 2131362010;
        public static int customDnsSwitch = 2131362011;
        public static int customPortsInput = 2131362013;
        public static int deviceHostname = 2131362027;
        public static int deviceIcon = 2131362028;
        public static int deviceInfoRecyclerView = 2131362029;
        public static int deviceIp = 2131362030;
        public static int deviceStatus = 2131362031;
        public static int devicesRecyclerView = 2131362032;
        public static int disconnectButton = 2131362040;
        public static int excludeSimilar = 2131362065;
        public static int faceLandmarksFragment = 2131362118;
        public static int fastConnectButton = 2131362120;
        public static int fragmentContainer = 2131362137;
        public static int frequencyInfo = 2131362139;
        public static int generateButton = 2131362142;
        public static int generatedPassword = 2131362143;
        public static int ghostSecretWebView = 2131362144;
        public static int groupBand = 2131362150;
        public static int groupCount = 2131362151;
        public static int groupExpand = 2131362152;
        public static int groupSignal = 2131362153;
        public static int groupSsid = 2131362154;
        public static int homeContent = 2131362164;
        public static int homeFragment = 2131362165;
        public static int homeScroll = 2131362166;
        public static int homeTitle = 2131362167;
        public static int importConfigButton = 2131362178;
        public static int includeLowercase = 2131362179;
        public static int includeNumbers = 2131362180;
        public static int includeSymbols = 2131362181;
        public static int includeUppercase = 2131362182;
        public static int infoContainer = 2131362186;
        public static int infoLabel = 2131362187;
        public static int infoValue = 2131362188;
        public static int killSwitchStatus = 2131362197;
        public static int killSwitchToggle = 2131362198;
        public static int latencyStatusText = 2131362200;
        public static int lengthSlider = 2131362205;
        public static int lengthValue = 2131362206;
        public static int mainFragment = 2131362215;
        public static int messageInput = 2131362244;
        public static int motdBanner = 2131362253;
        public static int nav_graph = 2131362280;
        public static int nav_home = 2131362281;
        public static int nav_settings = 2131362283;
        public static int nav_tools = 2131362284;
        public static int nav_vpn = 2131362285;
        public static int nav_wallet = 2131362286;
        public static int networkInfo = 2131362294;
        public static int networkSsid = 2131362295;
        public static int notificationListContainer = 2131362304;
        public static int openDeveloperSettingsButton = 2131362312;
        public static int openLocationSettingsButton = 2131362313;
        public static int openNetworkSettingsButton = 2131362314;
        public static int openPrivacySettingsButton = 2131362315;
        public static int openPrivateDnsButton = 2131362316;
        public static int openSecuritySettingsButton = 2131362317;
        public static int openVpnSettingsButton = 2131362318;
        public static int portNumber = 2131362349;
        public static int portStatus = 2131362350;
        public static int privacyLastScanLine = 2131362357;
        public static int privacyScoreLine = 2131362358;
        public static int privacySummaryLine = 2131362359;
        public static int progressBar = 2131362360;
        public static int recyclerView = 2131362366;
        public static int refreshPrivacyChecksButton = 2131362368;
        public static int responseTime = 2131362370;
        public static int resultsRecyclerView = 2131362371;
        public static int scanButton = 2131362384;
        public static int scanCommonButton = 2131362385;
        public static int scanCustomButton = 2131362386;
        public static int scanStatus = 2131362387;
        public static int sectionTitle = 2131362404;
        public static int securityIcon = 2131362405;
        public static int securityType = 2131362406;
        public static int sendButton = 2131362412;
        public static int serviceIcon = 2131362413;
        public static int serviceName = 2131362414;
        public static int settingsTitle = 2131362415;
        public static int sheltrWalletFragment = 2131362418;
        public static int shuffleIntervalRow = 2131362423;
        public static int shuffleIntervalValue = 2131362424;
        public static int shuffleNote = 2131362425;
        public static int shuffleToggle = 2131362426;
        public static int shuffleWarningButton = 2131362427;
        public static int shuffleWarningContainer = 2131362428;
        public static int shuffleWarningText = 2131362429;
        public static int signalQuality = 2131362430;
        public static int signalStrength = 2131362431;
        public static int spectrumView = 2131362445;
        public static int splashFragment = 2131362448;
        public static int splashImage = 2131362449;
        public static int stakePie = 2131362459;
        public static int strengthIndicator = 2131362469;
        public static int targetInput = 2131362490;
        public static int threeJsWebcamFragment = 2131362508;
        public static int toolDescription = 2131362514;
        public static int toolIcon = 2131362515;
        public static int toolTitle = 2131362516;
        public static int toolsFragment = 2131362517;
        public static int toolsRecyclerView = 2131362518;
        public static int totalTrafficText = 2131362521;
        public static int tunnelFavoriteButton = 2131362531;
        public static int tunnelName = 2131362532;
        public static int tunnelRecycler = 2131362533;
        public static int tunnelShuffleButton = 2131362534;
        public static int tunnelToggle = 2131362535;
        public static int vpnFragment = 2131362551;
        public static int vpnSecurityTitle = 2131362552;
        public static int vpnStatusCard = 2131362553;
        public static int vpnStatusLine = 2131362554;
        public static int vpnStatusTitle = 2131362555;
        public static int vpnStatusTraffic = 2131362556;
        public static int vpnSubtitle = 2131362557;
        public static int vpnTitle = 2131362558;
        public static int vpnWarningsContainer = 2131362559;
        public static int vpnWarningsText = 2131362560;
        public static int vpnWarningsTitle = 2131362561;
        public static int webView = 2131362562;
        public static int wifiListRecycler = 2131362565;
        public static int workProfileHelpButton = 2131362569;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_encrypted_chat = 2131558428;
        public static int activity_group_chat = 2131558429;
        public static int activity_splash = 2131558430;
        public static int fragment_battery = 2131558459;
        public static int fragment_device_info = 2131558460;
        public static int fragment_ghost_blockchain_stats = 2131558461;
        public static int fragment_ghost_secret = 2131558462;
        public static int fragment_home = 2131558463;
        public static int fragment_network_scanner = 2131558464;
        public static int fragment_password_generator = 2131558465;
        public static int fragment_port_scanner = 2131558466;
        public static int fragment_privacy = 2131558467;
        public static int fragment_settings = 2131558468;
        public static int fragment_tools = 2131558469;
        public static int fragment_vpn = 2131558470;
        public static int fragment_wallet = 2131558471;
        public static int fragment_wifi_analyzer = 2131558472;
        public static int item_device_info = 2131558476;
        public static int item_device_info_detail = 2131558477;
        public static int item_device_info_section = 2131558478;
        public static int item_network_device = 2131558479;
        public static int item_port_scan_result = 2131558480;
        public static int item_tool = 2131558481;
        public static int item_vpn_tunnel = 2131558482;
        public static int item_wifi_group = 2131558483;
        public static int item_wifi_network = 2131558484;
    }

    public static final class menu {
        private menu() {
        }

        public static int bottom_nav_menu = 2131689472;
        public static int dm_menu = 2131689473;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;
    }

    public static final class navigation {
        private navigation() {
        }

        public static int nav_graph = 2131820544;
    }

    public static final class raw {
        private raw() {
        }

        public static int background = 2131951616;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2132017180;
    }

    public static final class style {
        private style() {
        }

        public static int Base_Theme_GhostEncryptedChat = 2132082777;
        public static int BottomNavigationViewStyle = 2132082978;
        public static int BottomNavigationView_ActiveIndicator = 2132082977;
        public static int TextAppearance_BottomNavigationView_Active = 2132083209;
        public static int TextAppearance_BottomNavigationView_Inactive = 2132083210;
        public static int Theme_GhostEncryptedChat = 2132083316;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2132213760;
        public static int data_extraction_rules = 2132213761;
        public static int file_paths = 2132213762;
        public static int network_security_config = 2132213763;
    }
}
