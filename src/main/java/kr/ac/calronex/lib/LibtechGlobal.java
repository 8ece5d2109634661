/*
 * Holds app-wide settings as the Android Application object: the server host, library code and
 * name, feature flags, and relative URL templates that screens append to GLOBAL_STRING_USER_HOST.
 * onCreate publishes the running instance through a static field, so classes without a Context can
 * still reach these settings. Callers fill the "%@" placeholders with String.replace before
 * fetching, as Login does with GLOBAL_STRING_LOGON.
 */
package kr.ac.calronex.lib;

import android.app.Application;

public class LibtechGlobal extends Application {

	/**
	 * Static so MyFirebaseInstanceIDService can read the host through getAppContext without
	 * holding an Activity. Callers cast it to LibtechGlobal, and that cast holds only while this
	 * class is the running Application.
	 */
	private static Application instance;

	public static Application getAppContext(){
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Until this line runs, getAppContext returns null.
		instance = this;
	}

	/**
	 * These are instance fields rather than constants: they are read through the Application
	 * object, and GLOBAL_USERID is rewritten at runtime after a login.
	 */
	public String GLOBAL_STRING_LIBRARYCODE = "kbcl";
	public String GLOBAL_STRING_LIBRARYNAME = "예시대학 자료실";
	public String GLOBAL_STRING_USER_HOST = "https://library.example";
	public int GLobal_STRING_USER_Mobile = 3;
	public String GLOBAL_STRING_USER_IMAGE_URL1 = "";
	public String GLOBAL_STRING_USER_IMAGE_URL2 = "";
	public String GLOBAL_STRING_USER_IMAGE_URL3 = "";

	//Booknavi 서비스 제공 여부
	public Boolean GLOBAL_BOOLEAN_BOOKNAVI_SERVICE = false;
	public boolean GLOBAL_DETAIL_PAGE_LENDBOOK = false;
	//URL
	public String GLOBAL_STRING_SEARCH = "/Search/?q=%@1&p=%@2&s=%@3&rt=%@4&deviceid=android&output=json";
	public String GLOBAL_STRING_BEST_CIRCULATION = "/MSearch/BestCirculationBook?output=json";
	public String GLOBAL_STRING_NEW_BOOK = "/MSearch/NewBook/?output=json";
	public String GLOBAL_STRING_RECOMMENDATION_BOOK = "/MSearch/Recommendation?&p=%@1&output=json";
	/**
	 * This template and GLOBAL_STRING_NAVER_DETAIL_URL use a bare "%@" with no number, so a single
	 * replace of "%@" fills the slot.
	 */
	public String GLOBAL_STRING_DETAIL_BOOK = "/Search/Detail/%@?output=json";
	public String GLOBAL_STRING_SHOW_HTML = "/m#/Common/MobileHtml/?Html=%@1&navititle=%@2&deviceid=android";
	public String GLOBAL_STRING_LENDHISTORY = "/MMyLibrary/?userid=%@1&userpass=%@2&p=%@3&output=json";
	public String GLOBAL_STRING_LENDHISTORY_ALL = "/MMyLibrary/?q=1&userid=%@1&userpass=%@2&p=%@3&output=json";
	public String GLOBAL_STRING_LENDHISTORY_RENEWAL = "/MMyLibrary/Renewal/?id=%@1&userid=%@2&userpass=%@3&output=json";
	public String GLOBAL_STRING_RESERVEHISTORY = "/MMyLibrary/ReserveHistory/?userid=%@1&userpass=%@2&p=%@3&output=json";
	public String GLOBAL_STRING_EXCHANGEHISTORY = "/MMyLibrary/ExchangeHistory/?userid=%@1&userpass=%@2&p=%@3&output=json";
	public String GLOBAL_STRING_RESERVE_CANCEL = "/MMyLibrary/CancelReserve/%@1/?&userid=%@2&userpass=%@3&output=json";
	public String GLOBAL_STRING_RESERVE = "/MMylibrary/Reserve?Mode=%@1&MasterId=%@2&BookId=%@3&userid=%@4&userpass=%@5&output=json&deviceid=";
	public String GLOBAL_STRING_REQUEST_SEARCH =  "/Naver/OpenApiSearch/?SearchPoint=%@1&txtSearchSearch=%@2&output=json&deviceid=android";
	public String GLOBAL_STRING_NAVER_DETAIL_URL = "/Naver/NaverDetail/?isbn=%@";
	public String GLOBAL_STRING_REQUEST_SAVE = "/Naver/SelectSave?strTitle=%@1&strAuthor=%@2&strPubl=%@3&strYear=%@4&strISBN=%@5&strPrice=%@6&strUserid=%@7&strUserName=%@8&strUserPass=%@Pass&strUserDepart=%@9&stroutput=json&strahscode=";
	public String GLOBAL_STRING_REQUEST_DELETE = "/MMylibrary/requestbookdelete?id=%@1&Title=%@2&userid=%@3&userpass=%@4&output=json";
	public String GLOBAL_STRING_REQUEST_BOOK = "/MMyLibrary/RequestBook?userid=%@1&userpass=%@2&deviceid=android&output=json";
	public String GLOBAL_STRING_LOGON = "/Account/MobileApiLogon/?userid=%@1&userpass=%@2&l_gubun=%@3";
	public String GLOBAL_STRING_BOARD = "/MBoard/?n=%@1&p=%@2&output=json";
	public String GLOBAL_MYFOLDER_SAVE = "/MMyLibrary/MyFolderSave?id=%@1&userid=%@2&userpass=%@3&output=json";
	public String GLOBAL_MYFOLDER_LIST = "/MMyLibrary/Myfolderlist?userid=%@1&userpass=%@2&output=json";
	public String GLOBAL_MYFOLDER_DELETE = "/MMyLibrary/MyFolderDelete/";
	public String GLOBAL_USERID = "";
	public String g_get_lend_book_list = "/Rfid/GetLendBookUid/%@1?uid=%@2&Guid=%@3&devicename=android";
	public String g_get_lend_book = "/Rfid/SetBookLend/%@1?uid=%@2&Guid=%@3&UniqueId=%@4&devicename=android";
	public String g_get_lend_return = "/Rfid/SetBookReturn/%@1?uid=%@2&bookid=%@3&Guid=%@4&devicename=android";
	public String g_get_bookdata = "/Rfid/GetBookDataRead/%@1?&Guid=%@1&devicename=android";
	public String g_get_nfcuid_bookdata = "/Rfid/GetNfcBookDataRead/%@1?&Guid=%@1&devicename=android";
	public String g_get_barcode_bookdata = "/Rfid/GetQRCodeBookDataRead/%@1?&devicename=android";
	public String g_library_get_book_nfcuid_save = "/Rfid/SetBookUidSave/%@1?Uid=%@2&Userid=%@3&Password=%@4";

	public Boolean LibraryNFCSupervise = true;
	public Boolean LibraryNFCService = false;
	public Boolean LibraryTTSService = false;

	public LibtechGlobal(){

	}
}
