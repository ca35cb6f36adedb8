package obtaria.com.hexahub;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background = 2131099677;
        public static int button_disabled = 2131099689;
        public static int clock_in = 2131099698;
        public static int clock_out = 2131099699;
        public static int divider = 2131099742;
        public static int error = 2131099743;
        public static int ic_launcher_background = 2131099750;
        public static int mine_bubble = 2131100347;
        public static int muted = 2131100403;
        public static int primary = 2131100406;
        public static int primary_dark = 2131100407;
        public static int text = 2131100428;
        public static int white = 2131100431;

        private color() {
        }
    }

    public static final class drawable {
        public static int card_bg = 2131230849;
        public static int card_bg_mine = 2131230850;
        public static int hexa_piper_logo = 2131230858;
        public static int ic_launcher_foreground = 2131230869;
        public static int ic_launcher_monochrome = 2131230870;
        public static int ic_menu = 2131230874;
        public static int ic_stat_clock = 2131230880;
        public static int input_bg = 2131230881;

        private drawable() {
        }
    }

    public static final class id {
        public static int addTimeButton = 2131296324;
        public static int alertsButton = 2131296326;
        public static int approvalEmpty = 2131296332;
        public static int approvalList = 2131296333;
        public static int authScroll = 2131296337;
        public static int cancelAddButton = 2131296350;
        public static int chatBackButton = 2131296359;
        public static int chatEmpty = 2131296360;
        public static int chatInput = 2131296361;
        public static int chatList = 2131296362;
        public static int chatListScroll = 2131296363;
        public static int chatMessages = 2131296364;
        public static int chatMessagesScroll = 2131296365;
        public static int chatPanel = 2131296366;
        public static int chatSendButton = 2131296367;
        public static int chatThread = 2131296368;
        public static int chatThreadTitle = 2131296369;
        public static int clockInButton = 2131296377;
        public static int clockOutButton = 2131296378;
        public static int clockPanel = 2131296379;
        public static int clockReminder = 2131296380;
        public static int companyText = 2131296383;
        public static int emailInput = 2131296429;
        public static int forgotBack = 2131296456;
        public static int forgotCode = 2131296457;
        public static int forgotConfirm = 2131296458;
        public static int forgotEmail = 2131296459;
        public static int forgotError = 2131296460;
        public static int forgotHint = 2131296461;
        public static int forgotLink = 2131296462;
        public static int forgotPanel = 2131296463;
        public static int forgotPassword = 2131296464;
        public static int forgotResetBox = 2131296465;
        public static int forgotSave = 2131296466;
        public static int forgotSend = 2131296467;
        public static int homeShell = 2131296482;
        public static int jobSiteBox = 2131296496;
        public static int jobSpinner = 2131296497;
        public static int loginButton = 2131296510;
        public static int loginError = 2131296511;
        public static int loginPanel = 2131296512;
        public static int loginSubtitle = 2131296513;
        public static int logoView = 2131296514;
        public static int logoutButton = 2131296515;
        public static int managerBox = 2131296517;
        public static int menuButton = 2131296542;
        public static int menuChat = 2131296543;
        public static int menuClock = 2131296544;
        public static int menuNotes = 2131296545;
        public static int menuPasswords = 2131296546;
        public static int menuTasks = 2131296547;
        public static int menuTickets = 2131296548;
        public static int messageBody = 2131296550;
        public static int messageSender = 2131296551;
        public static int messageTime = 2131296552;
        public static int newWorkButton = 2131296594;
        public static int notesPanel = 2131296598;
        public static int otpButton = 2131296618;
        public static int otpCancelButton = 2131296619;
        public static int otpError = 2131296620;
        public static int otpHint = 2131296621;
        public static int otpInput = 2131296622;
        public static int otpPanel = 2131296623;
        public static int passwordInput = 2131296632;
        public static int passwordsPanel = 2131296634;
        public static int periodStatus = 2131296639;
        public static int phoneLock = 2131296640;
        public static int phoneLockMessage = 2131296641;
        public static int phoneUnlockButton = 2131296642;
        public static int progressBar = 2131296647;
        public static int rowSubtitle = 2131296660;
        public static int rowTitle = 2131296661;
        public static int savedAccountsBox = 2131296665;
        public static int savedAccountsList = 2131296666;
        public static int sectionLabel = 2131296685;
        public static int sectionMenu = 2131296686;
        public static int statusText = 2131296718;
        public static int submitDayButton = 2131296722;
        public static int syncNote = 2131296724;
        public static int taskBackButton = 2131296739;
        public static int taskCommentButton = 2131296740;
        public static int taskCommentInput = 2131296741;
        public static int taskComments = 2131296742;
        public static int taskDetailBody = 2131296743;
        public static int taskDetailMeta = 2131296744;
        public static int taskDetailTitle = 2131296745;
        public static int taskStatusDone = 2131296746;
        public static int taskStatusPending = 2131296747;
        public static int taskStatusProgress = 2131296748;
        public static int tasksDetailScroll = 2131296749;
        public static int tasksEmpty = 2131296750;
        public static int tasksList = 2131296751;
        public static int tasksListScroll = 2131296752;
        public static int tasksPanel = 2131296753;
        public static int ticketsHost = 2131296770;
        public static int timerText = 2131296772;
        public static int todayHeading = 2131296776;
        public static int todayList = 2131296777;
        public static int todaySummary = 2131296778;
        public static int welcomeText = 2131296803;
        public static int whoEmpty = 2131296804;
        public static int whoList = 2131296805;
        public static int workBar = 2131296809;
        public static int workTasks = 2131296810;
        public static int workTickets = 2131296811;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int item_message = 2131492912;
        public static int item_row = 2131492913;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int api_url = 2131755036;
        public static int app_name = 2131755037;

        private string() {
        }
    }

    public static final class style {
        public static int HexaMenuItem = 2131820834;
        public static int Theme_ObtaRiaClock = 2131821096;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131951616;

        private xml() {
        }
    }
}
