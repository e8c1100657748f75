/*
 * Defines a table of integer identifiers for user-facing text. The identifiers are grouped by
 * screen or feature, such as purchases, downloads, gates, parents-center settings, alerts and the
 * reading screens. The class has no state and no methods. Each member is a public static final int
 * set from a literal, so each is a compile-time constant. The groups are laid out by topic, not by
 * value. Taken together, the values run from 500000 to 500258, and no value is used twice.
 */
package com.eldelia.UtopiaGL;

/**
 * Because every member is a compile-time constant, the Java compiler copies its literal value into
 * each class that reads it. If an entry here is renumbered, each class that uses it must be
 * recompiled, or it keeps the old number. The constants are also valid as case labels in a switch
 * over an int.
 */
public class UtopiaStrings
{
    /**
     * These two are declared first but take 500226 and 500227, near the top of the range. The
     * number after a neighbour in the file is often already taken: 500227 + 1 is 500228, the
     * content-management intro below. A new entry therefore needs a value above the current
     * maximum, 500258.
     */
    public final static int STR_BABYMODE_EARLY_EXIT_INSTRUCT  = 500226;
    public final static int STR_BABYMODE_FINISHED_MOVIE_INSTRUCT  = 500227;

    /**
     * 500199 fills the single slot between the dev-mode button at 500198 and the group starting at
     * 500200. As a result, values from 500072 up to 500258 form one unbroken run.
     */
    public final static int STR_REWARD_CENTER_CLEAR_REWARDS_MSG = 500199;

        public final static int U_STR_SM_TITLE = 500200;
        public final static int U_STR_SM_PURCHASE_OFFER = 500201;
        public final static int U_STR_SM_CLEAR_SCENE_CONFIRM = 500202;
        public final static int U_STR_SM_FULL_SCENE_MSG = 500203;
        public final static int U_STR_SM_INSTRUCT_MSG = 500204;
        public final static int U_STR_SM_SALE_MSG = 500205;

        /**
         * Easy, medium and hard take 500207, 500208 and 500209 in that order, so hard is the easy
         * value plus 2.
         */
        public final static int U_STR_STD_TITLE = 500206;
        public final static int U_STR_STD_DIFFICULTY_EASY = 500207;
        public final static int U_STR_STD_DIFFICULTY_MEDIUM = 500208;
        public final static int U_STR_STD_DIFFICULTY_HARD = 500209;
        public final static int U_STR_STD_SALE_MSG = 500210;

        // Freemium upsell strings
        public final static int U_STR_FREEMIUM_APP_UPSELL_LEFT = 500211;
        /**
         * After LEFT at 500211, the remaining directions follow in the order right, up, down. FULL
         * and its short form then take 500215 and 500216.
         */
        public final static int U_STR_FREEMIUM_APP_UPSELL_RIGHT = 500212;
        public final static int U_STR_FREEMIUM_APP_UPSELL_UP = 500213;
        public final static int U_STR_FREEMIUM_APP_UPSELL_DOWN = 500214;
        public final static int U_STR_FREEMIUM_APP_UPSELL_FULL = 500215;
        public final static int U_STR_FREEMIUM_APP_UPSELL_FULL_SHORT = 500216;

        // Download strings
        public final static int U_STR_DOWNLOAD_START_CONFIRM_CELLULAR_DATA_WARNING = 500217;
        /**
         * The download group spans 500217 to 500225. The three specific failure entries, 500222 to
         * 500224, come directly after the general failure entry at 500221.
         */
        public final static int U_STR_DOWNLOAD_START_CONFIRM = 500218;
        public final static int U_STR_DOWNLOAD_PROGRESS = 500219;
        public final static int U_STR_DOWNLOAD_SUCCEEDED = 500220;
        public final static int U_STR_DOWNLOAD_FAILED = 500221;
        public final static int U_STR_DOWNLOAD_FAILED_FILENOTFOUND = 500222;
        public final static int U_STR_DOWNLOAD_FAILED_REQUESTTIMEDOUT = 500223;
        public final static int U_STR_DOWNLOAD_FAILED_PROBLEMWITHSERVER = 500224;
        public final static int U_STR_DOWNLOADING = 500225;

        // Strings for the Age Gate
        public final static int U_STR_AGE_GATE_TITLE = 500072;
        /**
         * The age-gate entries hold 500072 to 500075, just below the educational paragraphs. They
         * sit far lower numerically than the 500200 groups declared above them.
         */
        public final static int U_STR_AGE_GATE_INSTRUCTIONS = 500073;
        public final static int U_STR_AGE_GATE_FINE_PRINT_LINE_1 = 500074;
        public final static int U_STR_AGE_GATE_FINE_PRINT_LINE_2 = 500075;

        // Educational text: title and paragraphs
        public final static int U_STR_EDU_TLL_TITLE = 500076;
        /**
         * The paragraph suffix n and the value line up: paragraph n is 500076 + n, so paragraph 3
         * is 500079.
         */
        public final static int U_STR_EDU_TLL_PARAGRAPH_1 = 500077;
        public final static int U_STR_EDU_TLL_PARAGRAPH_2 = 500078;
        public final static int U_STR_EDU_TLL_PARAGRAPH_3 = 500079;
        public final static int U_STR_EDU_TLL_PARAGRAPH_4 = 500080;
        public final static int U_STR_EDU_TLL_PARAGRAPH_5 = 500081;

        // In-app purchases disabled strings
        public final static int U_STR_IAP_DISABLED_DEVICE_MESSAGE = 500082;
        /**
         * The unsuffixed settings message is 500083, and its parts _2 and _3 follow at 500084 and
         * 500085.
         */
        public final static int U_STR_IAP_DISABLED_SETTINGS_MESSAGE = 500083;
        public final static int U_STR_IAP_DISABLED_SETTINGS_MESSAGE_2 = 500084;
        public final static int U_STR_IAP_DISABLED_SETTINGS_MESSAGE_3 = 500085;


        // Strings for iOS / Google Play Store
        public final static int U_STR_IAP_WARNING_1 = 500086;
        /**
         * The second warning has one entry per store platform, at 500087 and 500088. Both sit
         * after the shared first warning at 500086.
         */
        public final static int U_STR_IAP_WARNING_2_IOS = 500087;
        public final static int U_STR_IAP_WARNING_2_GOOGLEPLAY = 500088;
        public final static int U_STR_IAP_RESTORE_PURCHASE_OFFER = 500089;

        /**
         * The restore group runs from 500090 to 500094: the action first, then succeeded,
         * cancelled, failed, and nothing-to-restore.
         */
        public final static int U_STR_IAP_RESTORE_PURCHASES = 500090;
        public final static int U_STR_IAP_RESTORE_PURCHASES_SUCCEEDED_MESSAGE = 500091;
        public final static int U_STR_IAP_RESTORE_PURCHASES_CANCELLED = 500092;
        public final static int U_STR_IAP_RESTORE_PURCHASES_FAILED_MESSAGE = 500093;
        public final static int U_STR_IAP_NO_PURCHASES_TO_RESTORE_MESSAGE = 500094;

        /**
         * The transaction-outcome entries fill 500095 to 500099, ending with the product-details
         * failure.
         */
        public final static int U_STR_IAP_TRANSACTION_CANCELLED_TITLE = 500095;
        public final static int U_STR_IAP_TRANSACTION_CANCELLED_MESSAGE = 500096;
        public final static int U_STR_IAP_TRANSACTION_FAILED_MESSAGE = 500097;
        public final static int U_STR_IAP_TRANSACTION_SUCCEEDED_MESSAGE = 500098;
        public final static int U_STR_IAP_PRODUCT_DETAILS_REQUEST_FAILED_MESSAGE = 500099;

        public final static int U_STR_IAP_UNLOCK_ALL = 500100;
        /**
         * In each FOR/NOW pair, the FOR value is one less than its NOW value. Unlock-all uses
         * 500101/500102, and the buy, unlock-book and unlock pairs below continue the pattern from
         * 500103 to 500108.
         */
        public final static int U_STR_IAP_UNLOCK_ALL_FOR = 500101;
        public final static int U_STR_IAP_UNLOCK_ALL_NOW = 500102;

        public final static int U_STR_IAP_BUY_FOR = 500103;
        public final static int U_STR_IAP_BUY_NOW = 500104;
        public final static int U_STR_IAP_UNLOCK_BOOK_FOR = 500105;
        public final static int U_STR_IAP_UNLOCK_BOOK_NOW = 500106;
        public final static int U_STR_IAP_UNLOCK_FOR = 500107;
        public final static int U_STR_IAP_UNLOCK_NOW = 500108;
        /**
         * Reset score and reset rewards each come as a query followed by its button: 500109/500110
         * and 500111/500112.
         */
        public final static int U_STR_IAP_QUERY_RESET_SCORE = 500109;
        public final static int U_STR_IAP_BUTTON_RESET_SCORE = 500110;
        public final static int U_STR_IAP_QUERY_RESET_REWARDS = 500111;
        public final static int U_STR_IAP_BUTTON_RESET_REWARDS = 500112;
        public final static int U_STR_IAP_UNLOCK_COMPLETE_BOOK = 500113;
        public final static int U_STR_IAP_UNLOCK_WHOLE_APP = 500114;
        public final static int U_STR_IAP_UNLOCK_COMPLETE_STORY_BOOK = 500115;

        /**
         * 500116 and 500117 close the purchase range. The next group starts at 500118.
         */
        public final static int U_STR_IAP_WAITING_FOR_STORE = 500116;
        public final static int U_STR_IAP_FARM_SALE_MSG = 500117;

        public final static int U_STR_JS_TITLE = 500118;
        public final static int U_STR_JS_PURCHASE_OFFER = 500119;
        /**
         * This group has four difficulty levels, 500120 to 500123. That is one more than the three
         * in the group at 500207.
         */
        public final static int U_STR_JS_DIFFICULTY_EASY = 500120;
        public final static int U_STR_JS_DIFFICULTY_MEDIUM = 500121;
        public final static int U_STR_JS_DIFFICULTY_HARD = 500122;
        public final static int U_STR_JS_DIFFICULTY_CHAMP = 500123;
        public final static int U_STR_JS_RESET = 500124;
        public final static int U_STR_JS_RESET_CONFIRM = 500125;
        public final static int U_STR_JS_SALE_MSG = 500126;

        // Language selection
        public final static int U_STR_LANG_LANGUAGE_SELECTION = 500127;
        public final static int U_STR_LANG_NO_LANGUAGE = 500128;
        public final static int U_STR_LANG_FIRST_LANGUAGE = 500129;
        public final static int U_STR_LANG_SECOND_LANGUAGE = 500130;

        public final static int U_STR_GPLAY_MAIN_TITLE = 500131;
        /**
         * After the main title at 500131, each title comes as a _1/_2 pair on consecutive values,
         * with _1 even and _2 odd. RAP uses 500132/500133, and the eighth pair, TLM, ends the
         * group at 500147.
         */
        public final static int U_STR_GPLAY_ID_RAP_TITLE_1 = 500132;
        public final static int U_STR_GPLAY_ID_RAP_TITLE_2 = 500133;
        public final static int U_STR_GPLAY_ID_RRH_TITLE_1 = 500134;
        public final static int U_STR_GPLAY_ID_RRH_TITLE_2 = 500135;
        public final static int U_STR_GPLAY_ID_HAG_TITLE_1 = 500136;
        public final static int U_STR_GPLAY_ID_HAG_TITLE_2 = 500137;
        public final static int U_STR_GPLAY_ID_F123_TITLE_1 = 500138;
        public final static int U_STR_GPLAY_ID_F123_TITLE_2 = 500139;
        public final static int U_STR_GPLAY_ID_SB_TITLE_1 = 500140;
        public final static int U_STR_GPLAY_ID_SB_TITLE_2 = 500141;
        public final static int U_STR_GPLAY_ID_SW_TITLE_1 = 500142;
        public final static int U_STR_GPLAY_ID_SW_TITLE_2 = 500143;
        public final static int U_STR_GPLAY_ID_PUSS_TITLE_1 = 500144;
        public final static int U_STR_GPLAY_ID_PUSS_TITLE_2 = 500145;
        public final static int U_STR_GPLAY_ID_TLM_TITLE_1 = 500146;
        public final static int U_STR_GPLAY_ID_TLM_TITLE_2 = 500147;


        // Marketing strings:
        public final static int U_STR_MARKETING_ENABLE_APPSTORE_LINKS_BUTTON = 500148;
        /**
         * The marketing toggle and prompt entries fill 500148 to 500156 in declaration order.
         */
        public final static int U_STR_MARKETING_ENABLE_APPSTORE_LINKS_PROMPT = 500149;
        public final static int U_STR_MARKETING_ENABLE_MOREAPPS_SCREEN_BUTTON = 500150;
        public final static int U_STR_MARKETING_ENABLE_MOREAPPS_PAGE_BUTTON = 500151;
        public final static int U_STR_MARKETING_ENABLE_MOREAPPS_SCREEN_PROMPT = 500152;
        public final static int U_STR_MARKETING_HOLD_MOREAPPS_BUTTON_PROMPT = 500153;
        public final static int U_STR_MARKETING_HOLD_APP_STORE_LINK_BUTTON_PROMPT = 500154;
        public final static int U_STR_MARKETING_ENABLE_RESUME_SCREEN_BUTTON = 500155;
        public final static int U_STR_MARKETING_ENABLE_SWRVE_MESSAGING_BUTTON = 500156;

        public final static int U_STR_YOU_DONT_OWN_THIS_APP = 500157;
        /**
         * The two-finger swipe entries run down, up, right, left over 500158 to 500161. The
         * swipe-gate entries at 500068 to 500071 run left, right, up, down. A single direction
         * offset therefore cannot index both groups.
         */
        public final static int U_STR_SWIPE_TWO_FINGERS_DOWN = 500158;
        public final static int U_STR_SWIPE_TWO_FINGERS_UP = 500159;
        public final static int U_STR_SWIPE_TWO_FINGERS_RIGHT = 500160;
        public final static int U_STR_SWIPE_TWO_FINGERS_LEFT = 500161;

        /**
         * The review request has a prompt and four responses, 500162 to 500166.
         */
        public final static int U_STR_MARKETING_REVIEW_REQUEST_PROMPT = 500162;
        public final static int U_STR_MARKETING_REVIEW_REQUEST_YES = 500163;
        public final static int U_STR_MARKETING_REVIEW_REQUEST_NO = 500164;
        public final static int U_STR_MARKETING_REVIEW_REQUEST_SWIPE = 500165;
        public final static int U_STR_MARKETING_REVIEW_REQUEST_DISMISS = 500166;

        /**
         * The mailing-list group has no swipe response, so its four entries end at 500170.
         */
        public final static int U_STR_MARKETING_MAILING_LIST_PROMPT = 500167;
        public final static int U_STR_MARKETING_MAILING_LIST_YES = 500168;
        public final static int U_STR_MARKETING_MAILING_LIST_NO = 500169;
        public final static int U_STR_MARKETING_MAILING_LIST_DISMISS = 500170;


        // OSX specific
        public final static int U_STR_OSX_HIDE_OTHERS = 500171;
        /**
         * The six desktop menu entries fill 500171 to 500176.
         */
        public final static int U_STR_OSX_SHOW_ALL = 500172;
        public final static int U_STR_OSX_VIEW = 500173;
        public final static int U_STR_OSX_TOGGLE_FULLSCREEN = 500174;
        public final static int U_STR_OSX_WINDOW = 500175;
        public final static int U_STR_OSX_MINIMIZE = 500176;

        /**
         * This entry and the parents-center groups that follow, through the dev-mode button,
         * occupy 500177 to 500198 without a gap.
         */
        public final static int U_STR_PC_PARENTS_CENTER = 500177;

        /**
         * The four tab titles are 500178 to 500181, in home, store, content management, settings
         * order.
         */
        public final static int U_STR_PC_HOME_TAB_TITLE = 500178;
        public final static int U_STR_PC_STORE_TAB_TITLE = 500179;
        public final static int U_STR_PC_CONTENTMANAGEMENT_TAB_TITLE = 500180;
        public final static int U_STR_PC_SETTINGS_TAB_TITLE = 500181;

        public final static int U_STR_PC_PARENTS_INTRO_TITLE = 500182;
        public final static int U_STR_PC_PARENTS_INTRO_TEXT = 500183;
        /**
         * The intro text parts run _1, _IAP, _2 in value order (500184, 500185, 500186), so the
         * purchase part falls between the two numbered parts.
         */
        public final static int U_STR_PC_PARENTS_INTRO_TEXT_1 = 500184;
        public final static int U_STR_PC_PARENTS_INTRO_TEXT_IAP = 500185;
        public final static int U_STR_PC_PARENTS_INTRO_TEXT_2 = 500186;
        public final static int U_STR_PC_PARENTS_KEEP_INFORMED_TITLE = 500187;
        public final static int U_STR_PC_PARENTS_KEEP_INFORMED_TEXT = 500188;

        public final static int U_STR_PC_SETTINGS = 500189;
        public final static int U_STR_PC_MODE = 500190;
        public final static int U_STR_PC_CONFIRMATION_AGE = 500191;
        public final static int U_STR_PC_PROMPT_SETTINGS = 500192;
        public final static int U_STR_PC_MORE_APPS_TITLE = 500193;
        public final static int U_STR_PC_IN_APP_PURCHASES = 500194;
        /**
         * Enabled and disabled are separate entries at 500195 and 500196, not a single value with
         * a flag.
         */
        public final static int U_STR_PC_IAP_ENABLED = 500195;
        public final static int U_STR_PC_IAP_DISABLED = 500196;

        public final static int U_STR_BABY_MODE_BUTTON			= 500197;
        public final static int U_STR_PC_DEV_MODE_BUTTON		= 500198;

        // Content management constants:
        public final static int U_STR_PC_CONTENTMANAGEMENT_INTRO = 500228;

        /**
         * The content-management group runs from 500228 to 500245. Numerically it continues
         * directly after the pair at 500226/500227 declared at the top of the class.
         */
        public final static int U_STR_PC_CONTENTMANAGEMENT_UNVIEWED = 500229;
        public final static int U_STR_PC_CONTENTMANAGEMENT_STORAGE = 500230;
        public final static int U_STR_PC_CONTENTMANAGEMENT_CLEAR_NOW = 500231;

        /**
         * Singular and plural weeks are separate entries, 500232 and 500233. The GB and MB unit
         * labels follow at 500234 and 500235.
         */
        public final static int U_STR_PC_CONTENTMANAGEMENT_WEEK = 500232;
        public final static int U_STR_PC_CONTENTMANAGEMENT_WEEKS = 500233;
        public final static int U_STR_PC_CONTENTMANAGEMENT_GB = 500234;
        public final static int U_STR_PC_CONTENTMANAGEMENT_MB = 500235;

        public final static int U_STR_PC_CONTENTMANAGEMENT_DELETE_MEDIA = 500236;
        public final static int U_STR_PC_CONTENTMANAGEMENT_DELETE_FAVORITES = 500237;
        public final static int U_STR_PC_CONTENTMANAGEMENT_DELETE = 500238;
        /**
         * Each confirmation comes after the plain delete entry at 500238. Media confirm (500239)
         * matches delete media (500236), and favorites confirm (500240) matches delete favorites
         * (500237).
         */
        public final static int U_STR_PC_CONTENTMANAGEMENT_DELETE_MEDIA_CONFIRM = 500239;
        public final static int U_STR_PC_CONTENTMANAGEMENT_DELETE_FAVORITES_CONFIRM = 500240;

        public final static int U_STR_PC_CONTENTMANAGEMENT_UNLIMITED = 500241;

        /**
         * The size choices ascend by doubling, 500MB to 4GB, at 500242 to 500245. UNLIMITED sits
         * just before them at 500241.
         */
        public final static int U_STR_PC_CONTENTMANAGEMENT_500MB = 500242;
        public final static int U_STR_PC_CONTENTMANAGEMENT_1GB = 500243;
        public final static int U_STR_PC_CONTENTMANAGEMENT_2GB = 500244;
        public final static int U_STR_PC_CONTENTMANAGEMENT_4GB = 500245;

        // Number Gate constants:
        public final static int U_STR_NUMBER_GATE_ZERO = 500246;
        /**
         * Digit d maps to 500246 + d; for example, SEVEN is 500246 + 7 = 500253. The header and
         * the instruction follow NINE at 500256 and 500257.
         */
        public final static int U_STR_NUMBER_GATE_ONE = 500247;
        public final static int U_STR_NUMBER_GATE_TWO = 500248;
        public final static int U_STR_NUMBER_GATE_THREE = 500249;
        public final static int U_STR_NUMBER_GATE_FOUR = 500250;
        public final static int U_STR_NUMBER_GATE_FIVE = 500251;
        public final static int U_STR_NUMBER_GATE_SIX = 500252;
        public final static int U_STR_NUMBER_GATE_SEVEN = 500253;
        public final static int U_STR_NUMBER_GATE_EIGHT = 500254;
        public final static int U_STR_NUMBER_GATE_NINE = 500255;
        public final static int U_STR_NUMBER_GATE_HEADER = 500256;
        public final static int U_STR_NUMBER_GATE_INSTRUCTION = 500257;

        // Video not supported:
        public final static int U_STR_VIDEO_NOT_SUPPORTED = 500258;


        /**
         * 500031 comes numerically right after the language names, which end at 500030. The
         * about-page entries continue from 500032 to 500036.
         */
        public final static int U_STR_NEWS = 500031;

        // Strings for about pages
        public final static int U_STR_DEVELOPED_INHOUSE_BY_ELDELIA = 500032;
        public final static int U_STR_VERSION = 500033;
        public final static int U_STR_CREDITS = 500034;
        public final static int U_STR_ELDELIA_CREDITS = 500035;
        public final static int U_STR_HELP = 500036;

        // SETTINGS
        // General strings
        public final static int U_STR_FOR_SUPPORT_PLEASE_EMAIL = 500037;
        /**
         * The general support address is 500038. Its Japanese variant is the next value, 500039.
         */
        public final static int U_STR_ELDELIA_SUPPORT_EMAIL = 500038;
        // Japanese-specific support e-mail
        public final static int U_STR_ELDELIA_SUPPORT_EMAIL_JA = 500039;
        public final static int U_STR_ELDELIA_COPYRIGHT = 500040;
        public final static int U_STR_ALL_RIGHTS_RESERVED = 500041;
        public final static int U_STR_OPEN_IN_APPSTORE = 500042;
        public final static int U_STR_OPEN_ELDELIA_WEBSITE = 500043;


        // Language names (in-language)
        public final static int U_STR_ENGLISH = 500011;
        /**
         * The names are not declared in value order. DEUTSCH at 500014 is listed after ITALIANO at
         * 500017, and 500012 and 500013 belong to the English variants below. Adding 1 to ENGLISH
         * therefore reaches US English, not the next name in this list.
         */
        public final static int U_STR_FRANCAIS = 500015;
        public final static int U_STR_ESPANOL = 500016;
        public final static int U_STR_ITALIANO = 500017;
        public final static int U_STR_DEUTSCH = 500014;
        public final static int U_STR_PORTUGUES = 500018;
        public final static int U_STR_DANSK = 500019;
        public final static int U_STR_JAPANESE = 500020;
        public final static int U_STR_KOREAN = 500021;
        public final static int U_STR_SIMPLIFIED_CHINESE = 500022;
        public final static int U_STR_TRADITIONAL_CHINESE = 500023;
        public final static int U_STR_PORTUGUES_BRASIL = 500024;
        public final static int U_STR_POLSKI = 500025;
        public final static int U_STR_RUSSIAN = 500026;
        public final static int U_STR_GAEILGE = 500027;
        public final static int U_STR_ARABIC = 500028;
        public final static int U_STR_TURKISH = 500029;
        public final static int U_STR_WELSH = 500030;

        // English specific Strings
        public final static int U_STR_US_ENGLISH = 500012;
        /**
         * The US and GB variants fill 500012 and 500013, between ENGLISH at 500011 and DEUTSCH at
         * 500014.
         */
        public final static int U_STR_GB_ENGLISH = 500013;


        // Buttons
        public final static int U_STR_BOOKREADER_READ_TO_ME				= 500000;
        /**
         * 500000 is the lowest value in the class. The reading-screen entries run through 500006.
         */
        public final static int U_STR_BOOKREADER_READ_BY_MYSELF			= 500001;
        public final static int U_STR_BOOKREADER_AUTOPLAY					=500002;
        public final static int U_STR_BOOKREADER_RESUME_QUESTION_LINE1		= 500003;
        public final static int U_STR_BOOKREADER_RESUME_QUESTION_LINE2		= 500004;
        public final static int U_STR_BOOKREADER_RESUME					= 500005;
        public final static int U_STR_BOOKREADER_START_OVER				= 500006;

        public final static int U_STR_ENABLE_WORD_HIGHLIGHTING_BUTTON	= 500007;
        /**
         * The word-highlighting button and the three bookshelf entries take 500007 to 500010. They
         * are followed numerically by ENGLISH at 500011.
         */
        public final static int U_STR_BOOKSHELF_EMPTY_MY_APPS_SHELF_TEXT		= 500008;
        public final static int U_STR_BOOKSHELF_EMPTY_STORE_SHELF_TEXT			= 500009;
        public final static int U_STR_BOOKSHELF_RETURN_TO_BOOKSHELF			= 500010;

        // Standard alert strings
        public final static int U_STR_ALERTBOX_AUDIO_MUTE_TITLE			= 500048;
        /**
         * The mute and low titles are 500048 and 500049, and their messages are 500050 and 500051.
         * A title and the message of the same kind therefore differ by 2.
         */
        public final static int U_STR_ALERTBOX_AUDIO_LOW_TITLE				= 500049;
        public final static int U_STR_ALERTBOX_AUDIO_MUTE_MESSAGE		= 500050;
        public final static int U_STR_ALERTBOX_AUDIO_LOW_MESSAGE		= 500051;

        /**
         * The shared dialog labels, exit through no-thanks, occupy 500052 to 500060 in declaration
         * order.
         */
        public final static int U_STR_EXIT								= 500052;
        public final static int U_STR_YES								= 500053;
        public final static int U_STR_NO								= 500054;
        public final static int U_STR_OK								= 500055;
        public final static int U_STR_CANCEL							= 500056;
        public final static int U_STR_OPEN								= 500057;
        public final static int U_STR_LOADING							= 500058;
        public final static int U_STR_SHOW_ME							= 500059;
        public final static int U_STR_NO_THANKS							= 500060;

        public final static int U_STR_FEATURE_NOT_ENABLED_IN_THIS_DEMO			= 500061;

        // General Strings
        public final static int U_STR_PARENT_CENTER_ACCESS_INSTRUCTION	= 500062;
        /**
         * ON and OFF are consecutive, at 500065 and 500066.
         */
        public final static int U_STR_PRIVACY_POLICY					= 500063;
        public final static int U_STR_RETURN_TO_MAIN_MENU				= 500064;
        public final static int U_STR_ON								= 500065;
        public final static int U_STR_OFF								= 500066;


        /**
         * The swipe-gate title is 500067, and the four directions take 500068 to 500071.
         */
        public final static int U_STR_SWIPE_GATE_MESSAGE_TITLE			= 500067;
        public final static int U_STR_SWIPE_GATE_MESSAGE_SWIPE_LEFT		= 500068;
        public final static int U_STR_SWIPE_GATE_MESSAGE_SWIPE_RIGHT	= 500069;
        public final static int U_STR_SWIPE_GATE_MESSAGE_SWIPE_UP		= 500070;
        public final static int U_STR_SWIPE_GATE_MESSAGE_SWIPE_DOWN		= 500071;

        // No internet alert messages
        public final static int U_STR_NO_INTERNET_ALERT_TITLE			= 500044;
        /**
         * These three, together with the audio notice at 500047, fill the gap between the settings
         * entries ending at 500043 and the alert titles starting at 500048.
         */
        public final static int U_STR_NO_INTERNET_ALERT_MESSAGE			= 500045;
        public final static int U_STR_NO_WIFI_INTERNET_ALERT_MESSAGE	= 500046;

        // Audio alert messages
        public final static int U_STR_NOTIFY_USER_TO_UNMUTE_DEVICE_IF_NO_SOUND_WHEN_RESTORING_MUSIC	= 500047;
}
