/*
 * Groups fixed file paths, server addresses and limits shared by the game, plus screen sizes and a
 * debug flag. The final fields are instance fields, so they are read through an instance, while
 * debugPiece is static and shared by all code.
 */
package quaviza.unlimited_puzzle;

public class StaticParam {
	final int TEST_MILTI_LANGUAGE = 0;
	
	final int REVIEW_JUMP_NUM = 25;
	
	/**
	 * One score file per grid size, from 3 by 3 up to 7 by 7, with matching backup paths below.
	 */
	final String SCORE_PATH_3 = "/data/data/quaviza.unlimited_puzzle/score3.bin";	
	final String SCORE_PATH_4 = "/data/data/quaviza.unlimited_puzzle/score4.bin";
	final String SCORE_PATH_5 = "/data/data/quaviza.unlimited_puzzle/score5.bin";
	final String SCORE_PATH_6 = "/data/data/quaviza.unlimited_puzzle/score6.bin";
	final String SCORE_PATH_7 = "/data/data/quaviza.unlimited_puzzle/score7.bin";
	/*
	 * 各遊戲模式(3*3 ~ 7*7)的備份紀錄
	 */
	final String SCORE_PATH_BACK_3 = "/data/data/quaviza.unlimited_puzzle/score3b.bin";	
	final String SCORE_PATH_BACK_4 = "/data/data/quaviza.unlimited_puzzle/score4b.bin";
	final String SCORE_PATH_BACK_5 = "/data/data/quaviza.unlimited_puzzle/score5b.bin";
	final String SCORE_PATH_BACK_6 = "/data/data/quaviza.unlimited_puzzle/score6b.bin";
	final String SCORE_PATH_BACK_7 = "/data/data/quaviza.unlimited_puzzle/score7b.bin";
	/*
	 * 伺服器網址
	 */
	final String SERVER_URL_GOOGLE = "http://check.example/status.html";
	final String SERVER_URL_TEST = "http://db.test-host.example/index.html";
	final String SERVER_URL = "http://db.vendor.example/tomcat/up/";
	
	final int MAX_BMP_DISCOVERY_NUM = 512;
	
	final String localDataPath ="/sdcard/quaviza.unlimited_puzzle/";
	
	final String SERVER_PIC_URL = "http://db.vendor.example/unlimitpuzzle_pic/";
	
	//-----------------------------------------
	int lcdWidth = 0;
	/**
	 * Screen and status bar sizes start at zero here and are not set anywhere in this class.
	 */
	int lcdHeight = 0;
	int statusBarHeight = 0;
	
	/**
	 * Static, unlike the other fields, so one value is shared without needing an instance.
	 */
	static boolean debugPiece = false;//分解拼圖(程式測試使用)
}
