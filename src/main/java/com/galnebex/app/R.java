package com.galnebex.app;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131689500;
        public static int app_name_en = 2131689501;
        public static int wx_app_id = 2131689823;
        // 美颜页
        public static int beauty_title = 2131689638;
        public static int beauty_compare = 2131689635;
        public static int beauty_compare_back = 2131689636;
        public static int beauty_auto = 2131689634;
        public static int beauty_save = 2131689637;
        // 证件照页
        public static int doclib_title = 2131689685;
        public static int doclib_search = 2131689684;
        public static int doclib_privacy = 2131689683;
        // 首页
        public static int hint_open_camera = 2131689695;
        // 通用
        public static int btn_back_capture = 2131689645;
        // 对比
        public static int compare_after = 2131689680;
        public static int compare_before = 2131689681;
        public static int compare_hint = 2131689682;
        // 动态取景教练
        public static int coach_ready = 2131689660;
        public static int coach_adjust = 2131689658;
        public static int coach_thinking = 2131689661;
        public static int coach_pose_ready = 2131689659;
        // 权限
        public static int permission_camera_rationale = 2131689809;
        // 拍摄页
        public static int capture_title = 2131689653;
        // 设置页
        public static int settings_title = 2131689819;
        public static int settings_font = 2131689814;
        public static int settings_font_sub = 2131689815;
        public static int settings_language = 2131689816;
        public static int settings_language_sub = 2131689817;
        public static int settings_restart = 2131689818;
        public static int font_standard = 2131689692;
        public static int font_large = 2131689691;
        public static int font_xlarge = 2131689693;
        public static int lang_system = 2131689699;
        public static int lang_en = 2131689698;
        public static int lang_zh_tw = 2131689701;
        public static int lang_zh_cn = 2131689700;
        // 会员价提示
        public static int member_price_hint = 2131689740;
        public static int pay_api_base = 2131689808;
        public static int auto_004119 = 2131689503;
        public static int auto_0157c3 = 2131689504;
        public static int auto_01c9ea = 2131689505;
        public static int auto_023487 = 2131689506;
        public static int auto_02ac95 = 2131689507;
        public static int auto_03fb50 = 2131689508;
        public static int auto_07b181 = 2131689509;
        public static int auto_07ca81 = 2131689510;
        public static int auto_07f871 = 2131689511;
        public static int auto_08725b = 2131689512;
        public static int auto_0956e8 = 2131689513;
        public static int auto_0acb00 = 2131689514;
        public static int auto_0ae83e = 2131689515;
        public static int auto_0c1f91 = 2131689516;
        public static int auto_0ed65d = 2131689517;
        public static int auto_1650ac = 2131689518;
        public static int auto_16bf95 = 2131689519;
        public static int auto_197d64 = 2131689520;
        public static int auto_19b4f5 = 2131689521;
        public static int auto_1b8104 = 2131689522;
        public static int auto_1ef21b = 2131689523;
        public static int auto_2110f7 = 2131689524;
        public static int auto_270a0f = 2131689525;
        public static int auto_293caf = 2131689526;
        public static int auto_2a90db = 2131689527;
        public static int auto_2c4aa5 = 2131689528;
        public static int auto_2d4c49 = 2131689529;
        public static int auto_3360d5 = 2131689530;
        public static int auto_3395cc = 2131689531;
        public static int auto_370f36 = 2131689532;
        public static int auto_376725 = 2131689533;
        public static int auto_3aed2c = 2131689534;
        public static int auto_3e1e33 = 2131689535;
        public static int auto_3f97ef = 2131689536;
        public static int auto_3fceda = 2131689537;
        public static int auto_402d19 = 2131689538;
        public static int auto_423c91 = 2131689539;
        public static int auto_42be9f = 2131689540;
        public static int auto_42ff98 = 2131689541;
        public static int auto_4450bd = 2131689542;
        public static int auto_45382f = 2131689543;
        public static int auto_478ed7 = 2131689544;
        public static int auto_4c42f8 = 2131689545;
        public static int auto_4e55b0 = 2131689546;
        public static int auto_50979a = 2131689547;
        public static int auto_50e600 = 2131689548;
        public static int auto_52e1af = 2131689549;
        public static int auto_5301c0 = 2131689550;
        public static int auto_55405e = 2131689551;
        public static int auto_56525d = 2131689552;
        public static int auto_58f966 = 2131689553;
        public static int auto_5d9fd0 = 2131689554;
        public static int auto_5f38be = 2131689555;
        public static int auto_5f5626 = 2131689556;
        public static int auto_634b69 = 2131689557;
        public static int auto_63e85d = 2131689558;
        public static int auto_6896e7 = 2131689559;
        public static int auto_69ce45 = 2131689560;
        public static int auto_6db071 = 2131689561;
        public static int auto_6f5759 = 2131689562;
        public static int auto_6f827c = 2131689563;
        public static int auto_70b1b4 = 2131689564;
        public static int auto_71fb04 = 2131689565;
        public static int auto_7216c0 = 2131689566;
        public static int auto_721a68 = 2131689567;
        public static int auto_734c57 = 2131689568;
        public static int auto_745d4f = 2131689569;
        public static int auto_7527da = 2131689570;
        public static int auto_769d88 = 2131689571;
        public static int auto_780f62 = 2131689572;
        public static int auto_79703c = 2131689573;
        public static int auto_79b5a6 = 2131689574;
        public static int auto_7a2821 = 2131689575;
        public static int auto_7d2e5d = 2131689576;
        public static int auto_807d41 = 2131689577;
        public static int auto_812baf = 2131689578;
        public static int auto_81578e = 2131689579;
        public static int auto_845177 = 2131689580;
        public static int auto_899647 = 2131689581;
        public static int auto_8deff2 = 2131689582;
        public static int auto_8e3d02 = 2131689583;
        public static int auto_8fd9cf = 2131689584;
        public static int auto_92b753 = 2131689585;
        public static int auto_9582b7 = 2131689586;
        public static int auto_95e369 = 2131689587;
        public static int auto_95e5a2 = 2131689588;
        public static int auto_992a02 = 2131689589;
        public static int auto_9f0ace = 2131689590;
        public static int auto_a078c4 = 2131689591;
        public static int auto_a08852 = 2131689592;
        public static int auto_a3c86e = 2131689593;
        public static int auto_a4ff74 = 2131689594;
        public static int auto_b01f90 = 2131689595;
        public static int auto_b1c4be = 2131689596;
        public static int auto_b49644 = 2131689597;
        public static int auto_b4e1b5 = 2131689598;
        public static int auto_b53d6d = 2131689599;
        public static int auto_b5d3cd = 2131689600;
        public static int auto_b625af = 2131689601;
        public static int auto_b8cc6c = 2131689602;
        public static int auto_be2525 = 2131689603;
        public static int auto_bf59bd = 2131689604;
        public static int auto_c43af3 = 2131689605;
        public static int auto_c81cea = 2131689606;
        public static int auto_c8cb34 = 2131689607;
        public static int auto_c9a780 = 2131689608;
        public static int auto_c9d989 = 2131689609;
        public static int auto_cb86fb = 2131689610;
        public static int auto_ce03b0 = 2131689611;
        public static int auto_cfd060 = 2131689612;
        public static int auto_d15595 = 2131689613;
        public static int auto_d4d894 = 2131689614;
        public static int auto_d5a73b = 2131689615;
        public static int auto_dcda47 = 2131689616;
        public static int auto_dd6bf8 = 2131689617;
        public static int auto_def9e9 = 2131689618;
        public static int auto_df00d5 = 2131689619;
        public static int auto_e274c7 = 2131689620;
        public static int auto_e3ae2e = 2131689621;
        public static int auto_e9783f = 2131689622;
        public static int auto_ea887b = 2131689623;
        public static int auto_ef24ff = 2131689624;
        public static int auto_ef4834 = 2131689625;
        public static int auto_f19176 = 2131689626;
        public static int auto_f1b8e0 = 2131689627;
        public static int auto_f2dfc7 = 2131689628;
        public static int auto_f3c6fe = 2131689629;
        public static int auto_f405ef = 2131689630;
        public static int auto_f4f853 = 2131689631;
        public static int auto_f5deaa = 2131689632;
        public static int auto_feb45e = 2131689633;

        private string() {}
    }

    public static final class layout {
        public static int activity_main = 2131427359;
        public static int activity_editor = 2131427358;
        public static int activity_compare = 2131427356;
        public static int activity_cutout = 2131427357;
        public static int activity_mine = 2131427360;
        public static int activity_works = 2131427364;
        public static int dialog_example = 2131427381;
        public static int dialog_pose_card = 2131427382;
        public static int dialog_work_upload = 2131427383;
        public static int activity_scan_capture = 2131427361;
        public static int activity_scan_edit = 2131427362;
        public static int activity_scan_export = 2131427363;

        private layout() {}
    }

    public static final class id {
        public static int previewView = 2131231179;
        public static int overlay = 2131231157;
        public static int mirrorPane = 2131231086;
        public static int mirrorOverlay = 2131231085;
        public static int tvMirrorPose = 2131231362;
        public static int tvMirrorInstr = 2131231360;
        public static int tvMirrorReady = 2131231363;
        public static int tvMirrorCoach = 2131231359;
        public static int tvMirrorPhotographer = 2131231361;
        public static int btnMirrorShutter = 2131230855;
        public static int btnMirrorExit = 2131230854;
        public static int guidePane = 2131231014;
        public static int guideOverlay = 2131231013;
        public static int topCapsule = 2131231317;
        public static int btnClose = 2131230831;
        public static int sceneTabRow = 2131231213;
        public static int posePickRow = 2131231174;
        public static int tvVlm = 2131231383;
        public static int btnToggleReview = 2131230881;
        public static int zoomBar = 2131231414;
        public static int tvZoom1 = 2131231386;
        public static int tvZoom2 = 2131231387;
        public static int tvZoom4 = 2131231388;
        public static int tvAvatar = 2131231336;
        public static int btnMember = 2131230852;
        public static int expandPanel = 2131230978;
        public static int actionRow = 2131230770;
        public static int btnGallery = 2131230841;
        public static int btnShutter = 2131230875;
        public static int btnFlip = 2131230840;
        public static int thumbRow = 2131231310;
        public static int tvMember = 2131231356;
        public static int coachBar = 2131230907;
        public static int coachDot = 2131230908;
        public static int tvCoachTip = 2131231341;
        public static int pageView = 2131231161;
        public static int tvPageNo = 2131231369;
        public static int tvStatus = 2131231381;
        public static int grid = 2131231009;
        public static int btnRotate = 2131230873;
        public static int btnCrop = 2131230833;
        public static int btnReset = 2131230871;
        public static int cropRow = 2131230925;
        public static int btnApplyCrop = 2131230827;
        public static int debugPanel = 2131230932;
        public static int tvPerf = 2131231371;
        public static int btnDebug = 2131230834;
        public static int btnSave = 2131230874;
        public static int preview = 2131231178;
        public static int compareView = 2131230911;
        public static int btnImages = 2131230845;
        public static int btnPdf = 2131230863;
        public static int btnLongImg = 2131230851;
        public static int btnWord = 2131230884;
        public static int btnExcel = 2131230837;
        public static int btnDone = 2131230835;
        public static int ocrScroll = 2131231137;
        public static int ivHero = 2131231040;
        public static int tvTitle = 2131231382;
        public static int tvInstruction = 2131231353;
        public static int tvEmpty = 2131231345;
        public static int btnRetake = 2131230872;
        public static int tabRow = 2131231280;
        public static int enhanceView = 2131230972;
        public static int tvAesthetic = 2131231333;
        public static int tvComposition = 2131231342;
        public static int silScroll = 2131231245;
        public static int silStrip = 2131231246;
        public static int btnHomeBack = 2131230843;
        public static int btnToggleCoach = 2131230878;
        public static int btnToggleGrid = 2131230880;
        public static int btnToggleFeedback = 2131230879;
        public static int btnToggleAutoShutter = 2131230877;
        public static int tvCamExt = 2131231338;
        public static int imgFree = 2131231029;
        public static int imgGuided = 2131231030;
        public static int recipeRow = 2131231186;
        public static int tvNotice = 2131231366;
        public static int rowWorks = 2131231206;
        public static int rowColor = 2131231198;
        public static int btnModeWhite = 2131230859;
        public static int btnModeColor = 2131230856;
        public static int btnModeWord = 2131230860;
        public static int btnModePaper = 2131230857;
        public static int rowShots = 2131231204;
        public static int btnIdCard = 2131230844;
        public static int btnCompare = 2131230832;
        public static int btnAuto = 2131230828;
        public static int rowSpec = 2131231205;
        public static int rowInteractions = 2131231199;
        public static int rowOrders = 2131231200;
        public static int rowRepair = 2131231202;
        public static int rowPrivacy = 2131231201;
        public static int rowAgreement = 2131231197;
        public static int rowAbout = 2131231196;
        public static int rowSettings = 2131231203;
        public static int tvAccount = 2131231332;
        public static int tvName = 2131231365;
        public static int tvMemberStatus = 2131231358;
        public static int tvMemberExpire = 2131231357;
        public static int btnRenew = 2131230866;
        public static int etTitle = 2131230976;
        public static int btnStamp = 2131230876;
        public static int featureGrid = 2131230982;
        public static int btnNext = 2131230861;
        public static int filterRow = 2131230991;
        public static int progressAlignment = 2131231181;
        public static int tvFreeScore = 2131231347;
        public static int tvGuidedScore = 2131231351;
        public static int printOptions = 2131231180;
        public static int variantRow = 2131231394;
        public static int overlayView = 2131231158;
        public static int tvHint = 2131231352;
        public static int tvWatermark = 2131231385;
        public static int btnUse = 2131230883;
        public static int tvPageCount = 2131231368;
        public static int ocrList = 2131231136;
        public static int imgPreview = 2131231031;
        public static int tvResult = 2131231375;
        public static int btnGrid = 2131230842;
        public static int btnFlash = 2131230839;
        public static int btnImportImage = 2131230847;
        public static int btnImportDoc = 2131230846;
        public static int btnBack = 2131230829;
        public static int tvLightMeter = 2131231355;
        public static int tvShake = 2131231380;
        public static int boxAdjust = 2131230826;
        public static int seekBright = 2131231231;
        public static int seekContrast = 2131231232;
        public static int seekSat = 2131231234;
        public static int seekOffset = 2131231233;
        public static int seekScale = 2131231235;
        public static int tvLevel = 2131231354;
        public static int tvPosture = 2131231374;
        public static int tvPoseCard = 2131231372;
        public static int tvScene = 2131231379;
        public static int tvAiLabel = 2131231334;
        public static int tvCardPose = 2131231339;
        public static int tvCardTip = 2131231340;
        public static int tvScan = 2131231378;
        public static int tvOcrState = 2131231367;
        public static int tvDeviceMode = 2131231344;
        public static int tvVlmMode = 2131231384;
        public static int tvFileName = 2131231346;
        public static int tvAlignDiff = 2131231335;
        public static int tvDelta = 2131231343;
        public static int tvGuidePose = 2131231349;
        public static int tvGuideInstr = 2131231348;
        public static int reviewPanel = 2131231190;
        public static int tvReviewBody = 2131231376;
        public static int tvReviewScore = 2131231377;
        public static int btnRepairErase = 2131230868;
        public static int btnRepairRestore = 2131230869;
        public static int btnRepairToggle = 2131230870;
        public static int btnRepairDone = 2131230867;
        public static int btnBench = 2131230830;
        public static int btnNextPack = 2131230862;
        public static int btnUpload = 2131230882;
        public static int btnEditCells = 2131230836;
        public static int btnFixReview = 2131230838;
        public static int btnLogout = 2131230850;
        public static int btnInvite = 2131230848;
        public static int btnLogin = 2131230849;
        public static int btnMirror = 2131230853;
        public static int btnModeSign = 2131230858;
        public static int btnPick = 2131230864;
        public static int btnPrev = 2131230865;
        public static int coachRow = 2131230909;
        public static int filmstrip = 2131230990;
        public static int seekBeauty = 2131231230;
        public static int tvBright = 2131231337;
        public static int tvGuideTitle = 2131231350;
        public static int tvModeChip = 2131231364;
        public static int tvPanelHint = 2131231370;
        public static int tvPoseName = 2131231373;

        private id() {}
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int pose_user = 2131034876;
        public static int pose_ghost = 2131034875;

        private color() {}
    }

    public static final class drawable {
        public static int bg_bottom_gradient = 2131165305;
        public static int bg_circle_dark = 2131165307;
        public static int bg_circle_white = 2131165308;
        public static int bg_shutter = 2131165312;
        public static int bg_gallery_circle = 2131165310;
        public static int bg_coach_card = 2131165309;
        public static int bg_icon_circle = 2131165311;
        public static int ic_close_white = 2131165359;
        public static int ic_close_dark = 2131165358;
        public static int ic_flip = 2131165363;
        public static int ic_gallery_placeholder = 2131165365;
        public static int bg_capsule = 2131165306;
        public static int ic_grid = 2131165366;
        public static int ic_flash = 2131165362;
        public static int ic_expand = 2131165361;
        public static int ic_collapse = 2131165360;
        public static int ic_flip_black = 2131165364;
        public static int ic_tile_camera = 2131165386;
        public static int ic_tile_colorize = 2131165388;
        public static int ic_tile_portrait = 2131165394;
        public static int ic_tile_cutout = 2131165389;
        public static int ic_tile_idphoto = 2131165392;
        public static int ic_tile_trophy = 2131165396;
        public static int ic_tile_scan = 2131165395;
        public static int ic_tile_upscale = 2131165397;
        public static int ic_tile_inpaint = 2131165393;
        public static int ic_tile_doclib = 2131165390;
        public static int ic_tile_camera_white = 2131165387;
        public static int ic_tile_gallery = 2131165391;
        public static int ic_settings = 2131165385;
        public static int ic_back = 2131165348;
        public static int ic_chevron_right = 2131165355;
        public static int ic_menu = 2131165371;
        public static int ic_scene_landscape = 2131165380;
        public static int ic_scene_portrait = 2131165383;
        public static int ic_scene_food = 2131165378;
        public static int ic_scene_arch = 2131165377;
        public static int ic_scene_animal = 2131165376;
        public static int ic_scene_plant = 2131165382;
        public static int ic_scene_night = 2131165381;
        public static int ic_scene_group = 2131165379;
        public static int scan_shutter_ring = 2131165471;

        private drawable() {}
    }

    public static final class style {
        public static int CoachCard = 2131755298;
        public static int CoachLabel = 2131755299;
        public static int CoachValue = 2131755300;
        public static int Theme_PoseRight = 2131755639;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }
}
