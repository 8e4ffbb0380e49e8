package com.example.selvelin;

public final class R {
	public static final class attr {
		public static final int metaButtonBarButtonStyle = 0x7f010000;
		public static final int metaButtonBarStyle = 0x7f010001;
	}
	public static final class color {
		public static final int black_overlay = 0x7f020000;
		public static final int body_color = 0x7f020001;
		public static final int header_color = 0x7f020002;
		public static final int white = 0x7f020003;
	}
	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f030000;
		public static final int activity_vertical_margin = 0x7f030001;
	}
	public static final class drawable {
		public static final int grey_wash_wall = 0x7f040000;
		public static final int ic_launcher = 0x7f040001;
		public static final int pic_launcher = 0x7f040002;
		public static final int waecbkgrd = 0x7f040003;
		public static final int yellow_button = 0x7f040004;
	}
	public static final class id {
		public static final int TextView02 = 0x7f050000;
		public static final int TextView03 = 0x7f050001;
		public static final int action_settings = 0x7f050002;
		public static final int btnCancel = 0x7f050003;
		public static final int btnCapMalCancel = 0x7f050004;
		public static final int btnCapMalEvidence = 0x7f050005;
		public static final int btnCapMalSubmit = 0x7f050006;
		public static final int btnEvidence = 0x7f050007;
		public static final int btnExamSearch = 0x7f050008;
		public static final int btnMalCancel = 0x7f050009;
		public static final int btnMalSave = 0x7f05000a;
		public static final int btnMalpractice = 0x7f05000b;
		public static final int btnMatchCandidate = 0x7f05000c;
		public static final int btnSearch = 0x7f05000d;
		public static final int btnVerification = 0x7f05000e;
		public static final int btncamBack = 0x7f05000f;
		public static final int btncamCancel = 0x7f050010;
		public static final int btncamSave = 0x7f050011;
		public static final int btncamcapture = 0x7f050012;
		public static final int btnmenuexit = 0x7f050013;
		public static final int btnverify = 0x7f050014;
		public static final int camera_preview = 0x7f050015;
		public static final int candName = 0x7f050016;
		public static final int candNameTextview = 0x7f050017;
		public static final int cand_data = 0x7f050018;
		public static final int captured_imageText = 0x7f050019;
		public static final int ddCenter = 0x7f05001a;
		public static final int ddCenterArea = 0x7f05001b;
		public static final int ddOffence = 0x7f05001c;
		public static final int ddPaper = 0x7f05001d;
		public static final int ddState = 0x7f05001e;
		public static final int ddSubject = 0x7f05001f;
		public static final int ddSubjects = 0x7f050020;
		public static final int ddcapmalOffence = 0x7f050021;
		public static final int imgCapmalpics = 0x7f050022;
		public static final int imgPassport = 0x7f050023;
		public static final int imgcapMalpix = 0x7f050024;
		public static final int label = 0x7f050025;
		public static final int lblCandidateName = 0x7f050026;
		public static final int lblCentreCode = 0x7f050027;
		public static final int lblDobt = 0x7f050028;
		public static final int lblExamno = 0x7f050029;
		public static final int lblGender = 0x7f05002a;
		public static final int lblState = 0x7f05002b;
		public static final int lblVersion = 0x7f05002c;
		public static final int lblexamdiag = 0x7f05002d;
		public static final int lblmessage = 0x7f05002e;
		public static final int linearLayout1 = 0x7f05002f;
		public static final int linearLayout2 = 0x7f050030;
		public static final int linearLayout3 = 0x7f050031;
		public static final int linearLayout4 = 0x7f050032;
		public static final int listSubjects = 0x7f050033;
		public static final int pixLayout = 0x7f050034;
		public static final int relativeCanvas = 0x7f050035;
		public static final int spinnermultine = 0x7f050036;
		public static final int spinnermultine2 = 0x7f050037;
		public static final int surface = 0x7f050038;
		public static final int syncMalpractice = 0x7f050039;
		public static final int synchAttendance = 0x7f05003a;
		public static final int textView1 = 0x7f05003b;
		public static final int textView2 = 0x7f05003c;
		public static final int textView3 = 0x7f05003d;
		public static final int textView4 = 0x7f05003e;
		public static final int textView5 = 0x7f05003f;
		public static final int textView6 = 0x7f050040;
		public static final int textViewCentreNumber = 0x7f050041;
		public static final int textViewDetails = 0x7f050042;
		public static final int textViewExamNo = 0x7f050043;
		public static final int textViewInvigilator = 0x7f050044;
		public static final int textViewOffence = 0x7f050045;
		public static final int textViewPaper = 0x7f050046;
		public static final int textViewSubject = 0x7f050047;
		public static final int txtCapMalDetails = 0x7f050048;
		public static final int txtDetail = 0x7f050049;
		public static final int txtInvigilator = 0x7f05004a;
		public static final int txtMalExmNum = 0x7f05004b;
		public static final int txtSearch = 0x7f05004c;
		public static final int txtcapMalExamnum = 0x7f05004d;
		public static final int txtcapalCentreNum = 0x7f05004e;
		public static final int txtcapmalInvigilator = 0x7f05004f;
		public static final int txtmalExamCenter = 0x7f050050;
	}
	public static final class layout {
		public static final int activity_camera = 0x7f060000;
		public static final int activity_capture_malpractice = 0x7f060001;
		public static final int activity_launch = 0x7f060002;
		public static final int activity_listview = 0x7f060003;
		public static final int activity_main_menu = 0x7f060004;
		public static final int activity_malpractice_capture = 0x7f060005;
		public static final int activity_splashscreen = 0x7f060006;
		public static final int activity_verification = 0x7f060007;
		public static final int dropdown_mode = 0x7f060008;
		public static final int grey_wash_repeating = 0x7f060009;
		public static final int imagelistvew = 0x7f06000a;
		public static final int search_dialog = 0x7f06000b;
		public static final int spinner_center_multiline = 0x7f06000c;
		public static final int spinner_multiline = 0x7f06000d;
	}
	public static final class menu {
		public static final int camera = 0x7f070000;
		public static final int capture_malpractice = 0x7f070001;
		public static final int launch = 0x7f070002;
		public static final int main_menu = 0x7f070003;
		public static final int malpractice_capture = 0x7f070004;
		public static final int verification = 0x7f070005;
	}
	public static final class string {
		public static final int action_settings = 0x7f080000;
		public static final int app_name = 0x7f080001;
		public static final int app_version = 0x7f080002;
		public static final int client_code = 0x7f080003;
		public static final int configure_the_state_parameter = 0x7f080004;
		public static final int db_version = 0x7f080005;
		public static final int hello_world = 0x7f080006;
		public static final int please_select_task = 0x7f080007;
		public static final int title_activity_camera = 0x7f080008;
		public static final int title_activity_capture_malpractice = 0x7f080009;
		public static final int title_activity_main_menu = 0x7f08000a;
		public static final int title_activity_malpractice_capture = 0x7f08000b;
		public static final int title_activity_verification = 0x7f08000c;
	}
	public static final class style {
		public static final int AppBaseTheme = 0x7f090000;
		public static final int AppTheme = 0x7f090001;
		public static final int ButtonBar = 0x7f090002;
		public static final int ButtonBarButton = 0x7f090003;
		public static final int ButtonText = 0x7f090004;
		public static final int FullscreenActionBarStyle = 0x7f090005;
		public static final int FullscreenTheme = 0x7f090006;
		public static final int MyActionBar = 0x7f090007;
	}
	public static final class styleable {
		/** Attributes that can be used with a ButtonBarContainerTheme.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ButtonBarContainerTheme_metaButtonBarButtonStyle com.example.selvelin:metaButtonBarButtonStyle}</code></td><td></td></tr>
           <tr><td><code>{@link #ButtonBarContainerTheme_metaButtonBarStyle com.example.selvelin:metaButtonBarStyle}</code></td><td></td></tr>
           </table>
           @see #ButtonBarContainerTheme_metaButtonBarButtonStyle
           @see #ButtonBarContainerTheme_metaButtonBarStyle
         */
		public static final int[] ButtonBarContainerTheme = {
			0x7f010000, 0x7f010001
		};
		/**
          <p>This symbol is the offset where the {@link com.example.selvelin.R.attr#metaButtonBarButtonStyle}
          attribute's value can be found in the {@link #ButtonBarContainerTheme} array.

          @attr name com.example.selvelin:metaButtonBarButtonStyle
        */
		public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0;
		/**
          <p>This symbol is the offset where the {@link com.example.selvelin.R.attr#metaButtonBarStyle}
          attribute's value can be found in the {@link #ButtonBarContainerTheme} array.

          @attr name com.example.selvelin:metaButtonBarStyle
        */
		public static final int ButtonBarContainerTheme_metaButtonBarStyle = 1;
	};
}
