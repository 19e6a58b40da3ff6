package us.dralemex.caregiver;

public final class R {
    private R() {}

    public static final class attr {
        public static int colorSurfaceTint = 0x7f03012c;

        private attr() {}
    }

    public static final class color {
        public static int cc_amber = 0x7f05002f;
        public static int cc_amber_dark = 0x7f050030;
        public static int cc_amber_tint = 0x7f050031;
        public static int cc_blue = 0x7f050032;
        public static int cc_blue_tint = 0x7f050033;
        public static int cc_body = 0x7f050034;
        public static int cc_card_ripple = 0x7f050035;
        public static int cc_clocked_out_surface = 0x7f050036;
        public static int cc_divider = 0x7f050037;
        public static int cc_green = 0x7f050038;
        public static int cc_green_dark = 0x7f050039;
        public static int cc_green_end = 0x7f05003a;
        public static int cc_green_tint = 0x7f05003b;
        public static int cc_header_button_ripple = 0x7f05003c;
        public static int cc_header_text_secondary = 0x7f05003d;
        public static int cc_in_progress_surface = 0x7f05003e;
        public static int cc_info = 0x7f05003f;
        public static int cc_login_info_background = 0x7f050040;
        public static int cc_login_info_text = 0x7f050041;
        public static int cc_logout_fill = 0x7f050042;
        public static int cc_logout_stroke = 0x7f050043;
        public static int cc_nav_border = 0x7f050044;
        public static int cc_purple = 0x7f050045;
        public static int cc_purple_end = 0x7f050046;
        public static int cc_purple_tint = 0x7f050047;
        public static int cc_red = 0x7f050048;
        public static int cc_red_dark = 0x7f050049;
        public static int cc_red_end = 0x7f05004a;
        public static int cc_red_tint = 0x7f05004b;
        public static int cc_screen_background = 0x7f05004c;
        public static int cc_secondary = 0x7f05004d;
        public static int cc_shadow = 0x7f05004e;
        public static int cc_status_cancelled_bg = 0x7f05004f;
        public static int cc_status_cancelled_text = 0x7f050050;
        public static int cc_status_clocked_out_bg = 0x7f050051;
        public static int cc_status_clocked_out_text = 0x7f050052;
        public static int cc_status_in_progress_bg = 0x7f050053;
        public static int cc_status_in_progress_text = 0x7f050054;
        public static int cc_status_scheduled_bg = 0x7f050055;
        public static int cc_status_scheduled_text = 0x7f050056;
        public static int cc_teal = 0x7f050057;
        public static int cc_teal_end = 0x7f050058;
        public static int cc_tile_grey = 0x7f050059;
        public static int cc_time_info_surface = 0x7f05005a;
        public static int cc_white = 0x7f05005b;

        private color() {}
    }

    public static final class dimen {
        public static int cc_card_elevation = 0x7f060055;
        public static int cc_card_padding = 0x7f060056;
        public static int cc_card_radius = 0x7f060057;
        public static int cc_grid_card_padding_horizontal = 0x7f060058;
        public static int cc_grid_card_padding_vertical = 0x7f060059;
        public static int cc_header_logo_padding = 0x7f06005a;
        public static int cc_header_logo_radius = 0x7f06005b;
        public static int cc_header_logo_size = 0x7f06005c;
        public static int cc_header_padding_horizontal = 0x7f06005d;
        public static int cc_header_padding_vertical = 0x7f06005e;
        public static int cc_nav_height = 0x7f06005f;
        public static int cc_nav_icon_size = 0x7f060060;
        public static int cc_nav_icon_text_size = 0x7f060061;
        public static int cc_nav_label_text_size = 0x7f060062;
        public static int cc_nav_padding_vertical = 0x7f060063;
        public static int cc_nav_top_border = 0x7f060064;
        public static int cc_status_padding_horizontal = 0x7f060065;
        public static int cc_status_padding_vertical = 0x7f060066;
        public static int cc_status_radius = 0x7f060067;

        private dimen() {}
    }

    public static final class drawable {
        public static int bg_accent_green = 0x7f070079;
        public static int bg_accent_purple = 0x7f07007a;
        public static int bg_accent_red = 0x7f07007b;
        public static int bg_blue_panel = 0x7f07007c;
        public static int bg_bottom_nav = 0x7f07007d;
        public static int bg_button_cancel = 0x7f07007e;
        public static int bg_button_green = 0x7f07007f;
        public static int bg_button_purple_gradient = 0x7f070080;
        public static int bg_button_red = 0x7f070081;
        public static int bg_dashed_divider = 0x7f070082;
        public static int bg_dashed_tile = 0x7f070083;
        public static int bg_date_header = 0x7f070084;
        public static int bg_green_gradient_card = 0x7f070085;
        public static int bg_header_green = 0x7f070086;
        public static int bg_header_icon_button = 0x7f070087;
        public static int bg_header_purple = 0x7f070088;
        public static int bg_header_red = 0x7f070089;
        public static int bg_header_teal = 0x7f07008a;
        public static int bg_incident_entry = 0x7f07008b;
        public static int bg_login_card = 0x7f07008c;
        public static int bg_login_screen = 0x7f07008d;
        public static int bg_logo_tile = 0x7f07008e;
        public static int bg_logout_pill = 0x7f07008f;
        public static int bg_note_entry = 0x7f070090;
        public static int bg_pill_active = 0x7f070091;
        public static int bg_pill_danger = 0x7f070092;
        public static int bg_pill_neutral = 0x7f070093;
        public static int bg_pill_purple = 0x7f070094;
        public static int bg_pill_teal = 0x7f070095;
        public static int bg_search_box = 0x7f070096;
        public static int bg_severity_selected = 0x7f070097;
        public static int bg_solid_green_card = 0x7f070098;
        public static int bg_time_info = 0x7f070099;
        public static int bg_type_selected = 0x7f07009a;
        public static int bg_visit_entry = 0x7f07009b;
        public static int card_white = 0x7f0700a4;
        public static int careconnect_logo = 0x7f0700a5;
        public static int ic_arrow_back_24 = 0x7f0700c0;
        public static int ic_assessment_24 = 0x7f0700c2;
        public static int ic_calendar_24 = 0x7f0700c3;
        public static int ic_camera_24 = 0x7f0700ca;
        public static int ic_care_plan_24 = 0x7f0700cb;
        public static int ic_clients_24 = 0x7f0700cd;
        public static int ic_completed_24 = 0x7f0700cf;
        public static int ic_documents_24 = 0x7f0700d0;
        public static int ic_email_24 = 0x7f0700d1;
        public static int ic_home_24 = 0x7f0700d2;
        public static int ic_launcher_foreground = 0x7f0700d4;
        public static int ic_location_24 = 0x7f0700d5;
        public static int ic_lock_24 = 0x7f0700d6;
        public static int ic_medication_24 = 0x7f0700da;
        public static int ic_messages_24 = 0x7f0700db;
        public static int ic_more_vert_24 = 0x7f0700dc;
        public static int ic_notes_24 = 0x7f0700e1;
        public static int ic_pay_24 = 0x7f0700e2;
        public static int ic_person_24 = 0x7f0700e3;
        public static int ic_phone_24 = 0x7f0700e4;
        public static int ic_schedule_24 = 0x7f0700e5;
        public static int ic_search_24 = 0x7f0700e6;
        public static int ic_service_24 = 0x7f0700e8;
        public static int ic_settings_24 = 0x7f0700e9;
        public static int ic_sign_out_24 = 0x7f0700ea;
        public static int ic_time_24 = 0x7f0700eb;
        public static int ic_video_24 = 0x7f0700ec;
        public static int ic_warning_24 = 0x7f0700ed;
        public static int status_cancelled = 0x7f070137;
        public static int status_clocked_out = 0x7f070138;
        public static int status_in_progress = 0x7f070139;
        public static int status_paused = 0x7f07013a;
        public static int status_scheduled = 0x7f07013b;

        private drawable() {}
    }

    public static final class id {
        public static int actionIcon = 0x7f080032;
        public static int actionTitle = 0x7f080033;
        public static int clientAddress = 0x7f080078;
        public static int clientAppointments = 0x7f080079;
        public static int clientName = 0x7f08007a;
        public static int clientPhone = 0x7f08007b;
        public static int clientView = 0x7f08007c;
        public static int clientsBottomNav = 0x7f08007d;
        public static int clientsCount = 0x7f08007e;
        public static int clientsEmpty = 0x7f08007f;
        public static int clientsHeader = 0x7f080080;
        public static int clientsList = 0x7f080081;
        public static int dataBottomNav = 0x7f080098;
        public static int dataContent = 0x7f080099;
        public static int dataHeader = 0x7f08009a;
        public static int dayActionGrid = 0x7f08009c;
        public static int dayBackgroundDismiss = 0x7f08009d;
        public static int dayBackgroundNotice = 0x7f08009e;
        public static int dayBackgroundSettings = 0x7f08009f;
        public static int dayBackgroundText = 0x7f0800a0;
        public static int dayBottomNav = 0x7f0800a1;
        public static int dayCompletedCount = 0x7f0800a2;
        public static int dayEmpty = 0x7f0800a3;
        public static int dayHeader = 0x7f0800a4;
        public static int dayList = 0x7f0800a5;
        public static int dayNeedsReviewSettings = 0x7f0800a6;
        public static int dayRecentRange = 0x7f0800a7;
        public static int dayRecentTitle = 0x7f0800a8;
        public static int dayScheduleFreshness = 0x7f0800a9;
        public static int dayStats = 0x7f0800aa;
        public static int daySyncStatus = 0x7f0800ab;
        public static int daySyncStatusContainer = 0x7f0800ac;
        public static int dayTodayCount = 0x7f0800ad;
        public static int dayWeekCount = 0x7f0800ae;
        public static int detailsBottomNav = 0x7f0800ba;
        public static int detailsContent = 0x7f0800bb;
        public static int detailsEmpty = 0x7f0800bc;
        public static int detailsHeader = 0x7f0800bd;
        public static int detailsSections = 0x7f0800be;
        public static int entryBadge = 0x7f0800dd;
        public static int entryDetail = 0x7f0800de;
        public static int entryMeta = 0x7f0800df;
        public static int entryTitle = 0x7f0800e0;
        public static int headerAgencyLogo = 0x7f0800fe;
        public static int headerAgencyName = 0x7f0800ff;
        public static int headerBack = 0x7f080100;
        public static int headerDisplayName = 0x7f080101;
        public static int headerLogout = 0x7f080102;
        public static int headerMenu = 0x7f080103;
        public static int headerSubtitle = 0x7f080104;
        public static int headerSync = 0x7f080105;
        public static int headerSyncContainer = 0x7f080106;
        public static int headerSyncProgress = 0x7f080107;
        public static int headerTitle = 0x7f080108;
        public static int iAction = 0x7f080110;
        public static int iBanner = 0x7f080111;
        public static int iCancel = 0x7f080112;
        public static int iClearSignature = 0x7f080113;
        public static int iDate = 0x7f080114;
        public static int iDescription = 0x7f080115;
        public static int iLocation = 0x7f080116;
        public static int iPhotoOne = 0x7f080117;
        public static int iPhotoThree = 0x7f080118;
        public static int iPhotoTwo = 0x7f080119;
        public static int iSeverityGrid = 0x7f08011a;
        public static int iSignHere = 0x7f08011b;
        public static int iSignature = 0x7f08011c;
        public static int iSubmit = 0x7f08011d;
        public static int iTime = 0x7f08011e;
        public static int iTimeLabel = 0x7f08011f;
        public static int iTypeGrid = 0x7f080120;
        public static int iWitness = 0x7f080121;
        public static int incidentHeader = 0x7f08012a;
        public static int infoLabel = 0x7f08012e;
        public static int infoValue = 0x7f08012f;
        public static int loginAgency = 0x7f080142;
        public static int loginAgencyBox = 0x7f080143;
        public static int loginAgencyChange = 0x7f080144;
        public static int loginAgencyHint = 0x7f080145;
        public static int loginAgencyLabel = 0x7f080146;
        public static int loginAgencyLogo = 0x7f080147;
        public static int loginAgencyName = 0x7f080148;
        public static int loginButton = 0x7f080149;
        public static int loginFooterAgency = 0x7f08014a;
        public static int loginFooterContact = 0x7f08014b;
        public static int loginLogo = 0x7f08014c;
        public static int loginMessage = 0x7f08014d;
        public static int loginNeedsReviewSettings = 0x7f08014e;
        public static int loginOfflineBanner = 0x7f08014f;
        public static int loginPassword = 0x7f080150;
        public static int loginPendingNotice = 0x7f080151;
        public static int loginProgress = 0x7f080152;
        public static int loginRemember = 0x7f080153;
        public static int loginUsername = 0x7f080154;
        public static int menuSettings = 0x7f08016f;
        public static int navHome = 0x7f080192;
        public static int navHomeIcon = 0x7f080193;
        public static int navHomeLabel = 0x7f080194;
        public static int navPay = 0x7f080195;
        public static int navPayIcon = 0x7f080196;
        public static int navPayLabel = 0x7f080197;
        public static int navSchedule = 0x7f080198;
        public static int navScheduleIcon = 0x7f080199;
        public static int navScheduleLabel = 0x7f08019a;
        public static int navTime = 0x7f08019b;
        public static int navTimeIcon = 0x7f08019c;
        public static int navTimeLabel = 0x7f08019d;
        public static int needsReviewDiscard = 0x7f0801a5;
        public static int needsReviewHappened = 0x7f0801a6;
        public static int needsReviewReason = 0x7f0801a7;
        public static int needsReviewRecord = 0x7f0801a8;
        public static int needsReviewVisit = 0x7f0801a9;
        public static int referenceAccent = 0x7f0801de;
        public static int referenceBadge = 0x7f0801df;
        public static int referenceBottomNav = 0x7f0801e0;
        public static int referenceDetail = 0x7f0801e1;
        public static int referenceEmpty = 0x7f0801e2;
        public static int referenceEmptyIcon = 0x7f0801e3;
        public static int referenceEmptyMessage = 0x7f0801e4;
        public static int referenceEmptyTitle = 0x7f0801e5;
        public static int referenceHeader = 0x7f0801e6;
        public static int referenceList = 0x7f0801e7;
        public static int referenceMeta = 0x7f0801e8;
        public static int referenceSearch = 0x7f0801e9;
        public static int referenceTitle = 0x7f0801ea;
        public static int sectionIcon = 0x7f080207;
        public static int sectionRows = 0x7f080208;
        public static int sectionTitle = 0x7f080209;
        public static int settingsAgencyAddress = 0x7f08020d;
        public static int settingsBuildDate = 0x7f08020e;
        public static int settingsChangeAgency = 0x7f08020f;
        public static int settingsCheckUpdate = 0x7f080210;
        public static int settingsHeader = 0x7f080211;
        public static int settingsKeepSignedIn = 0x7f080212;
        public static int settingsNeedsReviewItems = 0x7f080213;
        public static int settingsNeedsReviewSection = 0x7f080214;
        public static int settingsProblemReport = 0x7f080215;
        public static int settingsProblemResult = 0x7f080216;
        public static int settingsScroll = 0x7f080217;
        public static int settingsSync = 0x7f080218;
        public static int settingsUnsentStatus = 0x7f080219;
        public static int settingsUpdateNow = 0x7f08021a;
        public static int settingsUpdateProgress = 0x7f08021b;
        public static int settingsUpdateProgressText = 0x7f08021c;
        public static int settingsUpdateResult = 0x7f08021d;
        public static int settingsUpdateSafety = 0x7f08021e;
        public static int settingsVersionCode = 0x7f08021f;
        public static int settingsVersionName = 0x7f080220;
        public static int tBanner = 0x7f080247;
        public static int tList = 0x7f080248;
        public static int tasksHeader = 0x7f080257;
        public static int vActionCard = 0x7f080280;
        public static int vActionState = 0x7f080281;
        public static int vActiveActions = 0x7f080282;
        public static int vAddress = 0x7f080283;
        public static int vBanner = 0x7f080284;
        public static int vBreakEnd = 0x7f080285;
        public static int vBreakStart = 0x7f080286;
        public static int vCaregiverSignature = 0x7f080287;
        public static int vCaregiverSignaturePhoto = 0x7f080288;
        public static int vClearCaregiver = 0x7f080289;
        public static int vClearClient = 0x7f08028a;
        public static int vClient = 0x7f08028b;
        public static int vClientSignature = 0x7f08028c;
        public static int vClockIn = 0x7f08028d;
        public static int vClockOut = 0x7f08028e;
        public static int vClockOutStatus = 0x7f08028f;
        public static int vCompleteShift = 0x7f080290;
        public static int vIncident = 0x7f080291;
        public static int vInstructions = 0x7f080292;
        public static int vKindMeeting = 0x7f080293;
        public static int vKindVisit = 0x7f080294;
        public static int vNoteKind = 0x7f080295;
        public static int vNoteKindWhy = 0x7f080296;
        public static int vNotes = 0x7f080297;
        public static int vNotesCard = 0x7f080298;
        public static int vRemoveCaregiverSignaturePhoto = 0x7f080299;
        public static int vRemoveSignaturePhoto = 0x7f08029a;
        public static int vSaveNote = 0x7f08029b;
        public static int vScroll = 0x7f08029c;
        public static int vSignatureHeading = 0x7f08029d;
        public static int vSignaturePhoto = 0x7f08029e;
        public static int vSignatureWhy = 0x7f08029f;
        public static int vSignaturesCard = 0x7f0802a0;
        public static int vTakeCaregiverSignaturePhoto = 0x7f0802a1;
        public static int vTakeSignaturePhoto = 0x7f0802a2;
        public static int vTasks = 0x7f0802a3;
        public static int vTransportArrive = 0x7f0802a4;
        public static int vTransportLast = 0x7f0802a5;
        public static int vTransportNotice = 0x7f0802a6;
        public static int vTransportQueued = 0x7f0802a7;
        public static int vTransportStart = 0x7f0802a8;
        public static int vTransportVa = 0x7f0802a9;
        public static int vVisitNotes = 0x7f0802aa;
        public static int vWhen = 0x7f0802ab;
        public static int vWrapUpBack = 0x7f0802ac;
        public static int visitAccent = 0x7f0802b6;
        public static int visitActionState = 0x7f0802b7;
        public static int visitAddress = 0x7f0802b8;
        public static int visitCard = 0x7f0802b9;
        public static int visitChevron = 0x7f0802ba;
        public static int visitClient = 0x7f0802bb;
        public static int visitClockSummary = 0x7f0802bc;
        public static int visitCompleteAction = 0x7f0802bd;
        public static int visitContent = 0x7f0802be;
        public static int visitDateHeader = 0x7f0802bf;
        public static int visitDetails = 0x7f0802c0;
        public static int visitHeader = 0x7f0802c1;
        public static int visitIncidentAction = 0x7f0802c2;
        public static int visitNotesAction = 0x7f0802c3;
        public static int visitPauseAction = 0x7f0802c4;
        public static int visitPrimaryAction = 0x7f0802c5;
        public static int visitResumeAction = 0x7f0802c6;
        public static int visitService = 0x7f0802c7;
        public static int visitState = 0x7f0802c8;
        public static int visitTasksAction = 0x7f0802c9;
        public static int visitTime = 0x7f0802ca;

        private id() {}
    }

    public static final class integer {
        public static int dashboard_grid_columns = 0x7f090006;

        private integer() {}
    }

    public static final class layout {
        public static int activity_client_details = 0x7f0b001c;
        public static int activity_clients = 0x7f0b001d;
        public static int activity_day = 0x7f0b001e;
        public static int activity_incident = 0x7f0b001f;
        public static int activity_login = 0x7f0b0020;
        public static int activity_offline_data = 0x7f0b0021;
        public static int activity_reference_list = 0x7f0b0022;
        public static int activity_settings = 0x7f0b0023;
        public static int activity_tasks = 0x7f0b0024;
        public static int activity_visit = 0x7f0b0025;
        public static int item_accent_entry = 0x7f0b0038;
        public static int item_action_card = 0x7f0b0039;
        public static int item_client_card = 0x7f0b003a;
        public static int item_detail_section = 0x7f0b003b;
        public static int item_info_row = 0x7f0b003c;
        public static int item_reference_card = 0x7f0b003d;
        public static int item_settings_needs_review = 0x7f0b003e;
        public static int item_visit = 0x7f0b003f;
        public static int view_bottom_nav = 0x7f0b007d;
        public static int view_shared_header = 0x7f0b007e;

        private layout() {}
    }

    public static final class menu {
        public static int day_actions = 0x7f0d0000;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int dashboard_feature_coming_soon = 0x7f100041;
        public static int dashboard_feature_dialog_title = 0x7f100042;
        public static int sync_online_with_office = 0x7f1000bb;

        private string() {}
    }

    public static final class style {
        public static int CcButtonBase = 0x7f110122;
        public static int CcButtonTasks = 0x7f110123;
        public static int CcFormBox = 0x7f110124;
        public static int CcFormLabel = 0x7f110125;
        public static int Theme_CareConnect = 0x7f110225;
        public static int Theme_CareConnect_Dialog = 0x7f110226;
        public static int Theme_CareConnect_Dialog_Body = 0x7f110227;
        public static int Theme_CareConnect_Dialog_Button = 0x7f110228;
        public static int Theme_CareConnect_Dialog_Title = 0x7f110229;

        private style() {}
    }

    public static final class xml {
        public static int incident_photo_paths = 0x7f130000;

        private xml() {}
    }
}
