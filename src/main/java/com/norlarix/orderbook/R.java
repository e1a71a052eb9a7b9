package com.norlarix.orderbook;

public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static int datePatternSpinner = 2130903040;
        public static int modeSpinner = 2130903041;
        public static int startDateSpinner = 2130903042;
        public static int typeSpinner = 2130903043;
        public static int userViewSpinner = 2130903044;
    }

    public static final class color {
        private color() {
        }

        public static int colorAccent = 2131099698;
        public static int colorPrimary = 2131099699;
        public static int colorPrimaryDark = 2131099700;
        public static int dCB = 2131099712;
        public static int dET = 2131099713;
        public static int dIT = 2131099714;
        public static int darkBlue = 2131099715;
        public static int darkG = 2131099716;
        public static int darkGreen = 2131099717;
        public static int darkRed = 2131099718;
        public static int lCB = 2131099767;
        public static int lET = 2131099768;
        public static int lIT = 2131099769;
        public static int lightBlue = 2131099770;
        public static int lightG = 2131099771;
        public static int lightGreen = 2131099772;
        public static int lightGrey = 2131099773;
        public static int lightRed = 2131099774;
        public static int mCB = 2131100090;
        public static int mET = 2131100091;
        public static int mIT = 2131100092;
        public static int midG = 2131100193;
        public static int spinnerSel = 2131100262;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int baseline_edit_24 = 2131230810;
        public static int baseline_keyboard_arrow_down_24 = 2131230811;
        public static int baseline_keyboard_arrow_left_24 = 2131230812;
        public static int baseline_keyboard_arrow_right_24 = 2131230813;
        public static int baseline_keyboard_arrow_up_24 = 2131230814;
        public static int baseline_pages_24 = 2131230815;
        public static int baseline_print_24 = 2131230816;
        public static int bookrowtt = 2131230817;
        public static int ic_launcher_background = 2131230854;
        public static int ic_launcher_foreground = 2131230855;
        public static int neworderbooktt = 2131230892;
        public static int newordertt = 2131230893;
        public static int purchaseorderbooktt = 2131230906;
        public static int round_grading_24 = 2131230907;
        public static int roundedrectangle = 2131230908;
        public static int salesorderbooktt = 2131230909;
        public static int txnrowtt = 2131230914;
    }

    public static final class id {
        private id() {
        }

        public static int aboutApp = 2131296270;
        public static int addButton = 2131296325;
        public static int addPOButton = 2131296326;
        public static int addSOButton = 2131296327;
        public static int amountTextCancel = 2131296334;
        public static int backupButton = 2131296344;
        public static int backupText = 2131296345;
        public static int balanceTextTV = 2131296346;
        public static int bookIdTV = 2131296352;
        public static int bookListView = 2131296353;
        public static int bookMenu = 2131296354;
        public static int bookTitleTV = 2131296355;
        public static int businessAddressLabel = 2131296363;
        public static int businessContactLabel = 2131296364;
        public static int businessDetailsButton = 2131296365;
        public static int businessNameLabel = 2131296366;
        public static int businessRegLabel = 2131296367;
        public static int cancelButton = 2131296369;
        public static int cancelTxnButton = 2131296370;
        public static int cashierButton = 2131296372;
        public static int cashierLabel = 2131296373;
        public static int checkBoxTV = 2131296379;
        public static int checkboxIV = 2131296381;
        public static int cl = 2131296390;
        public static int clBalanceTV = 2131296391;
        public static int clBottom = 2131296392;
        public static int clDef = 2131296393;
        public static int clDefWithinScrollView = 2131296394;
        public static int clList = 2131296395;
        public static int clParent = 2131296396;
        public static int clPrintMail = 2131296397;
        public static int clTop = 2131296398;
        public static int clTxn = 2131296399;
        public static int clTxnBottom = 2131296400;
        public static int clTxnDates = 2131296401;
        public static int clTxnList = 2131296402;
        public static int clTxnParent = 2131296403;
        public static int clTxnTop = 2131296404;
        public static int clTxnTotals = 2131296405;
        public static int clTxnWithinScrollView = 2131296406;
        public static int classificationTextCancel = 2131296407;
        public static int contactDev = 2131296415;
        public static int copyTxnButton = 2131296421;
        public static int currClearTextImage = 2131296424;
        public static int currSpinnerListView = 2131296425;
        public static int currSpinnerText = 2131296426;
        public static int currencyTV = 2131296427;
        public static int dateFormatLabel = 2131296432;
        public static int dateFormatSpinner = 2131296433;
        public static int defCurrLabel = 2131296438;
        public static int defCurrMessage = 2131296439;
        public static int defCurrTextLabel = 2131296440;
        public static int defEarliestLabel = 2131296441;
        public static int defEarliestText = 2131296442;
        public static int defLatestLabel = 2131296443;
        public static int defLatestText = 2131296444;
        public static int defTitleClearTextImage = 2131296445;
        public static int defTitleLabel = 2131296446;
        public static int defTitleText = 2131296447;
        public static int deleteButton = 2131296449;
        public static int deleteTxnButton = 2131296450;
        public static int deliveredTextCancel = 2131296451;
        public static int dividerBottom = 2131296465;
        public static int dividerTop = 2131296466;
        public static int dividerTxnBottom = 2131296467;
        public static int dividerTxnDates = 2131296468;
        public static int dividerTxnTop = 2131296469;
        public static int dividerTxnTotals = 2131296470;
        public static int earliestLabelTV = 2131296478;
        public static int earliestTextTV = 2131296479;
        public static int editButton = 2131296483;
        public static int editTxnButton = 2131296484;
        public static int endDateLabel = 2131296488;
        public static int endDateText = 2131296489;
        public static int exportFile = 2131296496;
        public static int exportMail = 2131296497;
        public static int fab = 2131296498;
        public static int groupAmountTV = 2131296515;
        public static int groupCountTV = 2131296516;
        public static int groupList = 2131296517;
        public static int groupTV = 2131296518;
        public static int headTextCancel = 2131296522;
        public static int imageRight = 2131296535;
        public static int invoicedTextCancel = 2131296538;
        public static int latestLabelTV = 2131296545;
        public static int latestTextTV = 2131296546;
        public static int listLayout = 2131296554;
        public static int listView = 2131296556;
        public static int mailReceiptButton = 2131296558;
        public static int mailReceiptMenu = 2131296559;
        public static int mainTitle = 2131296560;
        public static int maintainHeadsButton = 2131296561;
        public static int maintainHeadsLabel = 2131296562;
        public static int maintainMethodsButton = 2131296563;
        public static int maintainMethodsLabel = 2131296564;
        public static int maintainPartnersButton = 2131296565;
        public static int maintainPartnersLabel = 2131296566;
        public static int maintainUnitsButton = 2131296567;
        public static int maintainUnitsLabel = 2131296568;
        public static int markTxnButton = 2131296569;
        public static int methodTextCancel = 2131296591;
        public static int minorUnitTV = 2131296594;
        public static int modeSpinner = 2131296595;
        public static int modeTT = 2131296596;
        public static int narrationTextCancel = 2131296628;
        public static int newTT = 2131296637;
        public static int otherApps = 2131296646;
        public static int partnerTextCancel = 2131296655;
        public static int printBook = 2131296664;
        public static int printReceiptButton = 2131296665;
        public static int printReceiptMenu = 2131296666;
        public static int qtyTextCancel = 2131296669;
        public static int rebuildBalsButton = 2131296672;
        public static int rebuildBalsText = 2131296673;
        public static int receiptMenu = 2131296674;
        public static int reportAll = 2131296676;
        public static int restoreButton = 2131296677;
        public static int restoreText = 2131296678;
        public static int rlAds = 2131296684;
        public static int rlTxnAds = 2131296685;
        public static int rowTT = 2131296687;
        public static int saveButton = 2131296689;
        public static int saveTxnButton = 2131296690;
        public static int scrollView = 2131296699;
        public static int scrollViewTxn = 2131296700;
        public static int setStartDateLabel = 2131296715;
        public static int setStartDateSpinner = 2131296716;
        public static int settings = 2131296717;
        public static int settingsLayout = 2131296718;
        public static int shareApp = 2131296719;
        public static int sortList = 2131296731;
        public static int startDateLabel = 2131296744;
        public static int startDateText = 2131296745;
        public static int terms = 2131296769;
        public static int themeButton = 2131296790;
        public static int themeLabel = 2131296791;
        public static int tl = 2131296796;
        public static int tooltipsLabel = 2131296798;
        public static int tooltipsToggleButton = 2131296799;
        public static int totalBalance = 2131296802;
        public static int totalBalanceText = 2131296803;
        public static int totalClick = 2131296804;
        public static int txnAmountText = 2131296814;
        public static int txnAmtTV = 2131296815;
        public static int txnBookTitleTV = 2131296816;
        public static int txnClassificationLabel = 2131296817;
        public static int txnClassificationText = 2131296818;
        public static int txnCurrTV = 2131296819;
        public static int txnCurrencyLabel = 2131296820;
        public static int txnDateLabel = 2131296821;
        public static int txnDateTV = 2131296822;
        public static int txnDateText = 2131296823;
        public static int txnDefTitleLabel = 2131296824;
        public static int txnDeliveredLabel = 2131296825;
        public static int txnDeliveredText = 2131296826;
        public static int txnForLabel = 2131296827;
        public static int txnHeadLabel = 2131296828;
        public static int txnHeadTV = 2131296829;
        public static int txnHeadText = 2131296830;
        public static int txnInvoicedLabel = 2131296831;
        public static int txnInvoicedText = 2131296832;
        public static int txnListView = 2131296833;
        public static int txnMethodLabel = 2131296834;
        public static int txnMethodText = 2131296835;
        public static int txnNarration2TV = 2131296836;
        public static int txnNarrationTV = 2131296837;
        public static int txnNarrationText = 2131296838;
        public static int txnPartnerLabel = 2131296839;
        public static int txnPartnerText = 2131296840;
        public static int txnQtyLabel = 2131296841;
        public static int txnQtyText = 2131296842;
        public static int txnTypeSpinner = 2131296843;
        public static int txnTypeTV = 2131296844;
        public static int txnUnitText = 2131296845;
        public static int unitTextCancel = 2131296848;
        public static int webview = 2131296859;
    }

    public static final class layout {
        private layout() {
        }

        public static int blist = 2131492893;
        public static int books = 2131492894;
        public static int dialog_searchable_spinner = 2131492913;
        public static int list_item = 2131492914;
        public static int service = 2131492970;
        public static int transactions = 2131492987;
        public static int txngroup = 2131492988;
        public static int txnlist = 2131492989;
    }

    public static final class menu {
        private menu() {
        }

        public static int menu_books = 2131558400;
        public static int menu_transactions = 2131558401;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class string {
        private string() {
        }

        public static int aboutApp = 2131820571;
        public static int account = 2131820572;
        public static int accountHead = 2131820573;
        public static int addBook = 2131820574;
        public static int addItem = 2131820575;
        public static int addItemConfirmation = 2131820576;
        public static int addPurchaseOrder = 2131820577;
        public static int addPurchaseOrderBook = 2131820578;
        public static int addSaleOrder = 2131820579;
        public static int addSaleOrderBook = 2131820580;
        public static int allBooks = 2131820581;
        public static int allBooksMessage = 2131820582;
        public static int amount = 2131820583;
        public static int amountIncorrecDecimals = 2131820584;
        public static int amountNotBlank = 2131820585;
        public static int app_name = 2131820588;
        public static int appInfo = 2131820587;
        public static int backup = 2131820590;
        public static int backupComplete = 2131820591;
        public static int backupConfirmation = 2131820592;
        public static int backupDB = 2131820593;
        public static int backupFailedNoInputFile = 2131820594;
        public static int backupFailedNoOutputFile = 2131820595;
        public static int backupFailedOther = 2131820596;
        public static int beingFor = 2131820597;
        public static int bookCurrMessage = 2131820598;
        public static int bookTitleHint = 2131820599;
        public static int businessAddressLabel = 2131820602;
        public static int businessContactLabel = 2131820603;
        public static int businessDetailsLabel = 2131820604;
        public static int businessDetailsMessage = 2131820605;
        public static int businessNameLabel = 2131820606;
        public static int businessRegLabel = 2131820607;
        public static int cancelBook = 2131820608;
        public static int cancelTxn = 2131820609;
        public static int cashier = 2131820610;
        public static int cashierLabel = 2131820611;
        public static int cashierMessage = 2131820612;
        public static int change = 2131820613;
        public static int changeTheme = 2131820614;
        public static int chooseDateFormat = 2131820619;
        public static int chooseUserView = 2131820620;
        public static int classification = 2131820621;
        public static int contactDev = 2131820641;
        public static int copy = 2131820642;
        public static int currNotBlank = 2131820644;
        public static int currency = 2131820645;
        public static int dateValidation1 = 2131820646;
        public static int dateValidation2 = 2131820647;
        public static int default_web_client_id = 2131820648;
        public static int delQty = 2131820649;
        public static int delete = 2131820650;
        public static int deleteBook = 2131820651;
        public static int deleteBookConfirmation = 2131820652;
        public static int deleteConfirmation = 2131820653;
        public static int deleteConfirmationSettings = 2131820654;
        public static int deleteItem = 2131820655;
        public static int deleteItemConfirmation = 2131820656;
        public static int deleteOrder = 2131820657;
        public static int delivered = 2131820658;
        public static int done = 2131820659;
        public static int earliestOrdDate = 2131820660;
        public static int edit = 2131820661;
        public static int editBook = 2131820662;
        public static int editItemConfirmation = 2131820663;
        public static int editOrder = 2131820664;
        public static int endDate = 2131820665;
        public static int error = 2131820666;
        public static int exportFile = 2131820668;
        public static int exportMail = 2131820669;
        public static int fileExportFailure = 2131820676;
        public static int fileExportFailureCardError = 2131820677;
        public static int fileExportFailureMail = 2131820678;
        public static int fileExportSuccess = 2131820679;
        public static int forAmt = 2131820680;
        public static int gcm_defaultSenderId = 2131820681;
        public static int google_api_key = 2131820682;
        public static int google_app_id = 2131820683;
        public static int google_crash_reporting_api_key = 2131820684;
        public static int google_storage_bucket = 2131820685;
        public static int group = 2131820686;
        public static int groupBook = 2131820687;
        public static int groupClassification = 2131820688;
        public static int groupCurrency = 2131820689;
        public static int groupDate = 2131820690;
        public static int groupItem = 2131820691;
        public static int groupMessage = 2131820692;
        public static int groupMethod = 2131820693;
        public static int groupMonth = 2131820694;
        public static int groupPartner = 2131820695;
        public static int groupedMessage = 2131820696;
        public static int headNotBlank = 2131820697;
        public static int info = 2131820700;
        public static int invQty = 2131820701;
        public static int invoiced = 2131820702;
        public static int item = 2131820703;
        public static int lastBalance = 2131820705;
        public static int latestOrdDate = 2131820706;
        public static int mailExportFailure = 2131820732;
        public static int mailOrder = 2131820733;
        public static int main_title = 2131820734;
        public static int maintain = 2131820735;
        public static int maintainHeads = 2131820736;
        public static int maintainMethods = 2131820737;
        public static int maintainPartners = 2131820738;
        public static int maintainUnits = 2131820739;
        public static int mark = 2131820740;
        public static int markStatus = 2131820741;
        public static int messageText = 2131820762;
        public static int method = 2131820763;
        public static int multipleBals = 2131820800;
        public static int nameBook = 2131820801;
        public static int narration = 2131820802;
        public static int notdelivered = 2131820806;
        public static int notinvoiced = 2131820807;
        public static int orderNumber = 2131820815;
        public static int ordered = 2131820816;
        public static int ordersFrom = 2131820817;
        public static int ordersTo = 2131820818;
        public static int orderss = 2131820819;
        public static int otherApps = 2131820820;
        public static int partner = 2131820821;
        public static int payMethod = 2131820827;
        public static int po = 2131820828;
        public static int pob = 2131820829;
        public static int printBook = 2131820830;
        public static int printOrder = 2131820831;
        public static int project_id = 2131820832;
        public static int purchase = 2131820833;
        public static int purchaseFrom = 2131820834;
        public static int purchaseOrderBooks = 2131820835;
        public static int qtyNotNumeric = 2131820836;
        public static int quantity = 2131820837;
        public static int rebuild = 2131820838;
        public static int rebuildBals = 2131820839;
        public static int rebuildCompleted = 2131820840;
        public static int rebuildConfirmation = 2131820841;
        public static int receiptNo = 2131820842;
        public static int reportAll = 2131820843;
        public static int restore = 2131820844;
        public static int restoreComplete = 2131820845;
        public static int restoreConfirmation = 2131820846;
        public static int restoreDB = 2131820847;
        public static int restoreFailedIncorrectInputFile = 2131820848;
        public static int restoreFailedNoInputFile = 2131820849;
        public static int restoreFailedNoOutputFile = 2131820850;
        public static int restoreFailedOther = 2131820851;
        public static int restoreNotSupportted = 2131820852;
        public static int saleOrderBooks = 2131820860;
        public static int saleTo = 2131820861;
        public static int saveBook = 2131820862;
        public static int saveTxn = 2131820863;
        public static int selectCurrency = 2131820865;
        public static int selectEndDate = 2131820866;
        public static int selectStartDate = 2131820867;
        public static int selectTxnDate = 2131820868;
        public static int sell = 2131820869;
        public static int settings = 2131820870;
        public static int shareApp = 2131820871;
        public static int showTotal = 2131820872;
        public static int so = 2131820873;
        public static int sob = 2131820874;
        public static int sort = 2131820875;
        public static int sortAmount = 2131820876;
        public static int sortBook = 2131820877;
        public static int sortClassification = 2131820878;
        public static int sortDate = 2131820879;
        public static int sortEntry = 2131820880;
        public static int sortHead = 2131820881;
        public static int sortMessage = 2131820882;
        public static int sortMethod = 2131820883;
        public static int sortPartner = 2131820884;
        public static int sortType = 2131820885;
        public static int sortedMessage = 2131820886;
        public static int startDate = 2131820887;
        public static int startDateAs = 2131820888;
        public static int terms = 2131820890;
        public static int themeDark = 2131820891;
        public static int themeDef = 2131820892;
        public static int themeLabel = 2131820893;
        public static int themeLight = 2131820894;
        public static int title = 2131820895;
        public static int titleNotBlank = 2131820896;
        public static int to = 2131820897;
        public static int tooltips = 2131820898;
        public static int total = 2131820899;
        public static int txnDate = 2131820900;
        public static int type = 2131820901;
        public static int unit = 2131820902;
        public static int yes = 2131820904;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131886088;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2132017152;
    }
}
