/*
 * Runs a picture puzzle in which the player swaps and optionally flips pieces of an image cut into
 * a square grid. On start it restores saved settings (sd) and board state (pd) from serialized
 * files, sizes the screen regions from the display, cuts the chosen picture into piece bitmaps
 * and, when needed, shuffles them. The inner MainPlan surface view is redrawn by a DrawPlanThread
 * and turns touches into swaps and 180-degree flips in pd.puzzlePos and pd.puzzleDir; drawing and
 * checkPieceComplete read the same arrays. Imported gallery or camera pictures are normalized to
 * 300x342 JPEGs, while per-grid scores and a review counter live in small tagged text files.
 * createNewGame needs rectPuzzleLarge and drawPlan to exist first, so onCreate keeps a fixed order
 * of calls.
 */
package quaviza.unlimited_puzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.Random;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class unlimited_puzzle extends Activity
{
	/**
	 * Captured once in onCreate; showGoodDialog reuses it to size its alert window.
	 */
	private DisplayMetrics dm;
	/**
	 * Surface view that draws the board and receives touches; it is created in onCreate before the
	 * first createNewGame, which pauses and resumes its drawing.
	 */
	MainPlan drawPlan;
	StaticParam sp;
	ATools at;
	BMPManager bmpm;
	SetupData sd;
	PosData pd;
    String[] localPicPath;
    /**
     * Every imported picture is normalized to exactly SAVE_PIC_WIDTH x SAVE_PIC_HEIGHT pixels
     * before it is saved as a JPEG.
     */
    public final int SAVE_PIC_HEIGHT = 342;
    public final int SAVE_PIC_WIDTH = 300;
    int localPicPathCount = 0;
    
    //系統畫面元件的位置
    Rect rectTitle;
    /**
     * These rectangles are set by calSysRectByLCDSize and serve both as drawing targets and as hit
     * areas for touches.
     */
    Rect rectBackGround;
    Rect rectPuzzleLarge;
    Rect rectButtonSetup;
    Rect rectButtonOKPic;
    Rect rectButtonSaveExit;
    
    /**
     * touchDown is true between a press on the board area and its release.
     */
    boolean touchDown = false;
    /**
     * Marks a press that a button consumed or that landed outside every cell, so the following
     * MOVE and UP events skip all piece logic.
     */
    boolean touchOnlyDown = false;
    boolean touchInRect = false;
    
    //遊戲相關變數
    int selectMode = 0; //0: 預設值 1: 使用原始圖片 2: 解開下載或匯入的圖片
    /**
     * Grid size for the current game, copied from sd at each createNewGame; the setup dialog only
     * offers square grids from 3 to 7.
     */
    int xPieceNum = 3;
    int yPieceNum = 3;
    /**
     * The initializer only reflects the 3x3 defaults; createNewGame recomputes it before any array
     * of this length is allocated.
     */
    int allPieceNum = xPieceNum * yPieceNum;
    /**
     * Drag state read by touch handling and drawPieceByIPos: 0 means the finger left the grabbed
     * cell, 1 means it was released on the grabbed cell (a tap), and -1 means none.
     */
    int dragType = 0;
    /**
     * Screen rectangle of each board cell in row-major order, so cell i sits at row i / xPieceNum
     * and column i % xPieceNum.
     */
    Rect[] rectPuzzle;
   
    /**
     * selectPos is the cell grabbed on press (-1 if none), srcPos keeps it for the swap and for
     * drawing the dragged piece, and dstPos is the cell of release.
     */
    int selectPos = 0;
    int srcPos = 0;
    int dstPos = 0;
    /**
     * Offset from the touch point to the grabbed cell's top-left corner, so the dragged piece
     * follows the finger without jumping; -1 means nothing is grabbed.
     */
    int picDiffX = -1;
    int picDiffY = -1;
    
    /**
     * Set just before startActivityForResult so onActivityResult knows whether to read a gallery
     * URI (1) or the camera file (2); it is reset to 0 after every result.
     */
    int onActivityType = 0; //0:無 1:SD卡圖片 2:照相機圖片
    /**
     * In rotation mode the first tap on a cell arms it here, and a second tap on the same cell
     * flips that piece.
     */
    boolean selectRotate = false; 
    int selectRotatePos = 0; 
    
    /**
     * Toggled by the middle button; while true, onDraw shows the solved picture instead of the
     * pieces.
     */
    boolean showOKPic = false; 
    String cameraImagePath = "";
    
    /**
     * Set once the board is solved; the next press then opens the restart dialog instead of moving
     * pieces.
     */
    boolean pieceComplete = false; 
    
    /**
     * Result of checkReviewInfo: 0 means keep counting launches, 1 means the launch threshold is
     * passed, and 2 means never prompt.
     */
    int chcckReview = 0; //0: 沒紀錄 1: 達點次數已經達成 2 : 目前無此功能
    boolean showReview = false;
    
    //分數相關
    int scoreType = 5;
    /**
     * Running total for the current grid size, loaded by readScore and extended each time a board
     * is solved.
     */
    int nowScore = 0;
    /**
     * Points awarded for the last solved board; onDraw shows this value on the completion screen.
     */
    int getScore = 10;
    /**
     * Makes sure a solved board is scored once, even if more completion checks pass before a new
     * game resets it.
     */
    boolean scoreGet = false;
    
    /**
     * The order below matters: saved data is loaded first, then screen rectangles, then the view,
     * then the game, and the content view is set last so the window flags above still apply.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        System.gc();
        
        //產生類別
        sp = new StaticParam();
        at = new ATools();
        bmpm = new BMPManager();
        localPicPath = new String[sp.MAX_BMP_DISCOVERY_NUM];
        
        //設定無Title版全螢幕
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    // requestWindowFeature must come before setContentView, which only happens at the end in
	    // StartVersusPanel.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    boolean newGame = false;
	    Bundle bundle = this.getIntent().getExtras();
	    // SELECT_MODE 1 continues the saved board unchanged, and 2 starts a new shuffled game on
	    // the file passed as SELECT_FILE; any other value keeps the grid-mismatch decision below.
	    selectMode = bundle.getInt("SELECT_MODE");
	    
        //讀取設定檔資料
        sd = new SetupData();
        pd = new PosData();
        // loadPosData runs first so its grid can override the setup. For example, if the setup
        // says 4x4 but the saved board is 3x3, sd is set to 3x3 and newGame becomes true, so the
        // pieces are cut and shuffled to match.
        loadPosData();
        if (loadSetupData() == 1) {
        	if (sd.xPieceNum != pd.xPieceNum) {
        		sd.xPieceNum = pd.xPieceNum;
        		newGame = true;
        	}
        	if (sd.yPieceNum != pd.yPieceNum) {
        		sd.yPieceNum = pd.yPieceNum;
        		newGame = true;
        	}
        	
        } 
	    
	    //螢幕解析度計算
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        sp.lcdWidth = dm.widthPixels;
        sp.lcdHeight = dm.heightPixels;
        // The status bar height stays 0 because the window is fullscreen. calSysRectByLCDSize must
        // run before MainPlan is built, since its constructor fits font sizes to the button
        // rectangles, and MainPlan must exist before createNewGame, which calls
        // drawPlan.setStopDraw.
        sp.statusBarHeight = 0;
        
        //讀入必要圖片
        loadBMP();
        
        //依照解析度設定系統靜態區域大小
        calSysRectByLCDSize(sp.statusBarHeight, sp.lcdWidth, sp.lcdHeight);
        
        //可以進行繪圖來控制畫面流程了
        drawPlan = new MainPlan(this);

	    try {
			createDir("/sdcard/quaviza.unlimited_puzzle/");
		} catch (IOException e) {
			e.printStackTrace();
		}
        // Returns true only on the first launch, when the marker file is absent, so the bundled
        // pictures are copied to external storage just once.
        boolean checkCPFirstPicOK = checkFirstPicCP();
        if (checkCPFirstPicOK) {
        	try {
        		cpFirstPic2SD();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	    
	    // Mode 1 forces the restored permutation to be kept; mode 2 records the chosen file in pd
	    // and saves it before the game is rebuilt around it.
	    if (selectMode == 1) {
	    	newGame = false;
	    } else if (selectMode == 2) {
	    	String selectFile = bundle.getString("SELECT_FILE");
	    	pd.picName = selectFile;
	    	savePosData();
	    	newGame = true;
	    }
	    
        //建立遊戲
	    createNewGame(newGame);
	    
        //執行評論檢查
        try {
	        // A missing review file is created with a count of 1, and the check then returns 2, so
	        // the first launch is not counted twice.
	        chcckReview = checkReviewInfo();
        } catch (IOException e) {
        	e.printStackTrace();
        }
        
        // Result 0 means the review file exists and the count has not passed the threshold, so
        // this launch is counted (for example, a stored count of 3 becomes 4).
        if (chcckReview == 0) {
            try {
            	addReviewInfo(0, false);
            } catch (IOException e) {
				e.printStackTrace();
			}
        } else if (chcckReview == 1) {
            showReview = true;
        } else if (chcckReview == 2) {
            showReview = false;
        }

        //最終開始畫出遊戲畫面
        StartVersusPanel();
    }
    
    //取得狀態欄高度
    public int getStatusHeight() {
        // Returns the top edge of the window's visible frame, which is where content starts below
        // any status bar.
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;

    }
    
    //讀入相關圖片
    public void loadBMP() {
    	//主要圖片
    	bmpm.title = BitmapFactory.decodeResource(getResources(), R.drawable.title);
    	bmpm.puzzleBG = BitmapFactory.decodeResource(getResources(), R.drawable.puzzle_bg);
    	bmpm.commandButton = BitmapFactory.decodeResource(getResources(), R.drawable.command_button);
    	bmpm.rotateBMP = BitmapFactory.decodeResource(getResources(), R.drawable.rotate_right);
    }
    
    //根據螢幕尺寸調整全部系統靜態位置
    public void calSysRectByLCDSize(int fStatusBar, int fW, int fH) {
    	//用於切割畫面的單位參數
    	int baseBorder = fW / 40;
    	// Width is split into 40 columns and height into 40 rows. For example, on a 480x800
    	// screen: baseBorder 12, baseTitle 20, each button 152 wide and 80 high; title 0–80, board
    	// x 12–468 and y 80–720, and buttons along y 720–800 at x 12–164, 164–316 and 316–468.
    	int baseTitle = (fH - fStatusBar) / 40;
    	//用於劃出元件解析參數
    	int baseCommand = baseBorder * 38 / 3;
    	// 38 of the 40 columns are shared by three buttons, so the last button ends exactly at the
    	// board's right edge (12 + 3*152 = 468 in the example).
    	int baseCommandH = baseTitle * 4;
    	//用於設定解析度參數
    	int baseBorderL = baseBorder;
    	int baseBorderR = baseBorder * 39;
    	int baseTitleH = baseTitle * 4;
    	int baseCommandBY = fStatusBar + baseTitle * 36;
    	//根據上述參數推算畫面位置
    	//計算元件顯示區域
    	rectTitle = new Rect(0, fStatusBar, fW, fStatusBar + baseTitleH);
    	// The background spans from below the title to the bottom of the screen, behind both the
    	// board and the buttons.
    	rectBackGround = new Rect(0, fStatusBar + baseTitleH, fW, fH - fStatusBar);
    	rectPuzzleLarge = new Rect();
    	rectPuzzleLarge.left = baseBorderL;
    	rectPuzzleLarge.top = fStatusBar + baseTitleH;
    	rectPuzzleLarge.right = baseBorderR;
    	rectPuzzleLarge.bottom = fStatusBar + baseTitle * 36;
    	rectButtonSetup = new Rect(baseBorderL, baseCommandBY, baseBorderL + baseCommand, baseCommandBY + baseCommandH);
    	rectButtonOKPic = new Rect(baseBorderL + baseCommand, baseCommandBY, baseBorderL + baseCommand * 2, baseCommandBY + baseCommandH);
    	rectButtonSaveExit = new Rect(baseBorderL + baseCommand * 2, baseCommandBY, baseBorderL + baseCommand * 3, baseCommandBY + baseCommandH);
    	
    }
    
    /**
     * Saves 28 bundled drawables as default_2.jpg through default_29.jpg, since tCount is
     * incremented before it is used, and lists each one. The picture list is deleted first so it
     * restarts containing only these entries.
     */
    void cpFirstPic2SD() throws IOException {
		int tCount = 1;
    	String tLocalJPGStr = "";
    	String tLocalJPGPath = "";
    	String picListFileName = "/sdcard/quaviza.unlimited_puzzle/" + "pic_list.bin";
	    File picListFile = new File(picListFileName);
	    picListFile.delete();

		for (int i = 0; i <= 27; i++) {
			tCount++;
			tLocalJPGStr = "default_" + tCount + ".jpg";
			//內建預設圖片的資源編號是連續的
			Bitmap tTempBMP = BitmapFactory.decodeResource(getResources(), R.drawable.default_000001 + i);
			// Forces a collection every fifth picture so decoded bitmaps do not pile up during the
			// copy loop.
			if ((i == 5) || (i == 10) || (i == 15) || (i == 20) || (i == 25)) {
				System.gc();
			}
			saveBitmap2JPEG(tLocalJPGStr, tTempBMP, 90);
			tLocalJPGPath = "/sdcard/quaviza.unlimited_puzzle/" + tLocalJPGStr;
			addOnePathToLocalPicList(tLocalJPGPath);
		}
    }

    /**
     * Creating the marker file here makes later launches return false; if creation fails, the copy
     * is simply tried again on the next launch.
     */
    boolean checkFirstPicCP() {
    	boolean needCP = false;
    	String firstPicFileName = "/data/data/quaviza.unlimited_puzzle/firstPic.bin";
    	File firstPicFile = new File(firstPicFileName);
		if (!(firstPicFile.exists())) {
			try {
				firstPicFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			needCP = true;
		}
    	
    	return needCP;
    }
    
    //確認評論資料
    int checkReviewInfo() throws IOException {
      // The file holds a <review> line, key=value lines and <review_end>. At most 15 lines after
      // the header are read. It returns 1 when reviewtype is 0 and reviewcount is strictly greater
      // than sp.REVIEW_JUMP_NUM, 2 when reviewtype is non-zero or the file was just created, and 0
      // otherwise.
      int resultIdx = 0;
      String readStr;
      String[] readValue;
      String reviewFileName = "/data/data/quaviza.unlimited_puzzle/review.bin";
      int reviewtype = 0;
      int reviewcount = 0;
      boolean reading = true;
      int count = 15;
      
      //開啟檔案
	    File reviewFile = new File(reviewFileName);
	    if (reviewFile.exists()) {
	    	  RandomAccessFile randomFile = new RandomAccessFile(reviewFileName, "r");
	    	  randomFile.seek(0);
			  readStr = randomFile.readLine();
	    	  // matches needs the whole line to equal the tag, so a line with extra spaces is not
	    	  // taken as the header and nothing is parsed.
	    	  if (readStr.matches("<review>")) {
			    	  while (reading) {
		    			 if (count <=0) break;
		    			 count--;
			    		 readStr = randomFile.readLine();
			    		 if (readStr.matches("<review_end>")) {
			    			 reading = false;
			    		 }
			        	 // For example, "reviewcount=4" splits into two parts and sets the count;
			        	 // the end tag splits into one part and is ignored.
			        	 readValue = readStr.split("=");
			        	 if (readValue != null) {
			        		 if (readValue.length == 2) {
			        			if (readValue[0].matches("reviewtype")) {
			        				reviewtype = Integer.valueOf(readValue[1]);
			        			} else if (readValue[0].matches("reviewcount")) {
			        				reviewcount = Integer.valueOf(readValue[1]);
			        			}
			        		 }
			        	 } else {
			        		 reading = false;
			        	 }
			        }
	    	  }
		  	randomFile.close();
		  	if (reviewtype == 0) {
		  		if (reviewcount > sp.REVIEW_JUMP_NUM) {
		  			resultIdx = 1;
		  		} 
		  	} else {
	  			resultIdx = 2;
	  		}
	    } else {
	    	//建立新的評論資料
	    	reviewFile.createNewFile();
	    	RandomAccessFile randomFile = new RandomAccessFile(reviewFileName, "rw");
	    	long fileLength = randomFile.length();
	    	randomFile.seek(fileLength);
	    	randomFile.writeBytes("<review>\n");
	    	randomFile.writeBytes("reviewtype=0\n");
	    	randomFile.writeBytes("reviewcount=1\n");
	    	randomFile.writeBytes("<review_end>\n");
	    	randomFile.close();
	    	resultIdx = 2;
	    }

    	return resultIdx;
    	
    }
    
    //新增評論資料
    int addReviewInfo(int fType, boolean fReset) throws IOException {
      // Reads the current type and count the same way checkReviewInfo does, then rewrites the file
      // with fType and the count plus one, or 0 when fReset is set. For example, a count of 7 with
      // fType 0 writes reviewtype=0 and reviewcount=8. Returns 2 after the rewrite, or 0 if the
      // file no longer exists.
      int resultIdx = 0;
      String readStr;
      String[] readValue;
      String reviewFileName = "/data/data/quaviza.unlimited_puzzle/review.bin";
      int reviewtype = 0;
      int reviewcount = 0;
      boolean reading = true;
      int count = 15;
      
      // Opening in read mode throws FileNotFoundException, an IOException, when the file is
      // missing; every caller catches IOException.
      RandomAccessFile randomFile = new RandomAccessFile(reviewFileName, "r");
      randomFile.seek(0);
	  readStr = randomFile.readLine();
	  if (readStr.matches("<review>")) {
			while (reading) {
				if (count <=0) break;
		    	count--;
				readStr = randomFile.readLine();
				if (readStr.matches("<review_end>")) {
			    	 reading = false;
			    }
			    readValue = readStr.split("=");
			    if (readValue != null) {
			        if (readValue.length == 2) {
			        	if (readValue[0].matches("reviewtype")) {
			        		reviewtype = Integer.valueOf(readValue[1]);
			        	} else if (readValue[0].matches("reviewcount")) {
			        		reviewcount = Integer.valueOf(readValue[1]);
			        	}
			        }
			    } else {
			        reading = false;
			    }
			}
	  }
	  randomFile.close();

      //重新開啟檔案
	  File reviewFile = new File(reviewFileName);
	    // Deleting and recreating empties the file, so the seek below lands at 0 and the new block
	    // replaces the old one instead of being appended after it.
	    if (reviewFile.exists()) {
	    	reviewFile.delete();
	    	reviewFile.createNewFile();
	    	
	    	randomFile = new RandomAccessFile(reviewFileName, "rw");
	    	long fileLength = randomFile.length();
		  	randomFile.seek(fileLength);
		  	randomFile.writeBytes("<review>\n");
		  	randomFile.writeBytes("reviewtype=" + fType + "\n");
		  	reviewcount = reviewcount + 1;
		  	if (fReset) {
		  		reviewcount = 0;
		  	}
		  	randomFile.writeBytes("reviewcount=" + reviewcount + "\n");
		  	randomFile.writeBytes("<review_end>\n");
		  	randomFile.close();
		  	resultIdx = 2;
	    } 
    	return resultIdx;
    	
    }
    
    //開始比賽
    public void StartVersusPanel() {
    	//本版廣告啟動
    	adView = new AdView(this, AdSize.BANNER, "ADMOB_PUBLISHER_ID");
        adView.loadAd(new AdRequest());
    	// The banner is added after the surface view so it is drawn over the board's top area.
    	// setContentView is what later creates the surface, and surfaceCreated then starts the
    	// drawing thread.
    	RelativeLayout rl = new RelativeLayout(this);
    	rl.addView(drawPlan);
    	rl.addView(adView);
        setContentView(rl);
    }
    
    //AD
    private AdView adView;
    
    //處理選取圖片或照相的結果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	  // Both branches follow the same path: decode a 1/32 probe to estimate the picture size, pick
	  // a sample size, decode, normalize to 300x342, save as local_N.jpg at quality 70, store the
	  // new counter and picture name, add the path to the list and start a shuffled game.
	  String tLocalJPGStr;
  	  Bitmap saveBitmap = null;
  	  byte[] mContent = null; //暫存圖片資訊陣列
  	  ContentResolver resolver = getContentResolver();
	  // The probe dimensions times 32 give an estimate rounded to a multiple of 32. For example, a
	  // 2000x1500 picture probes to about 62x46, which gives an estimate of 1984x1472.
	  int testRatio = 32;
    	int useRatio = 1;
    	int imageW = 0;
    	int imageH = 0;
  	  
      super.onActivityResult(requestCode, resultCode, data);
      if (resultCode == RESULT_OK) {        
        System.gc();
        if (onActivityType == 1) {
	      	Uri uri = data.getData();
	      	if(uri != null) {
	  	        try {
	  	        	mContent = readStream(resolver.openInputStream(Uri.parse(uri.toString())));
	  			} catch (FileNotFoundException e) {
	  				e.printStackTrace();
	  			} catch (Exception e) {
	  				e.printStackTrace();
	  			}
	  	        
	  	        //開始進行縮放    
	    		  System.gc();
	    		    BitmapFactory.Options testOptions = new BitmapFactory.Options();
	    		    BitmapFactory.Options options = new BitmapFactory.Options();
	    		    testOptions.inSampleSize = testRatio;
	    		    Bitmap testBitmap = BitmapFactory.decodeByteArray(mContent, 0, mContent.length, testOptions);
	    		    int testW = testBitmap.getWidth();
	    		    int testH = testBitmap.getHeight();
	    		    imageW = testW * testRatio;
	    		    imageH = testH * testRatio;
	    		    // Both branches take the smaller of the two ratios so neither side falls below
	    		    // the target after sampling. For 1984x1472: wr is 6.6 and hr is 4.3, so the
	    		    // sample size is 4, the decode is about 500x375, and rangeImage then crops it.
	    		    if (imageW >= imageH) {
	    		    	float wr = ratioF(imageW, SAVE_PIC_WIDTH);
	    		    	float hr = ratioF(imageH, SAVE_PIC_HEIGHT);
	    		    	if (wr > hr) {
	    		    		useRatio = (int) hr;
	    		    	} else {
	    		    		useRatio = (int) wr;
	    		    	}
	    		    } else {
	    		    	float wr = ratioF(imageW, SAVE_PIC_WIDTH);
	    		    	float hr = ratioF(imageH, SAVE_PIC_HEIGHT);
	    		    	if (wr > hr) {
	    		    		useRatio = (int) hr;
	    		    	} else {
	    		    		useRatio = (int) wr;
	    		    	}
	    		    }
	    		    options.inSampleSize = useRatio;
	    		    Bitmap myBitmap = BitmapFactory.decodeByteArray(mContent, 0, mContent.length, options);
	    			// If either side is smaller than the target, the picture is stretched to the
	    			// exact size without keeping its aspect ratio; an exact match is kept;
	    			// anything larger is scaled to cover the target and center-cropped.
	    			if (myBitmap.getWidth() < SAVE_PIC_WIDTH || myBitmap.getHeight() < SAVE_PIC_HEIGHT) { 
	        			System.gc();
	        			saveBitmap = resizeBMP(myBitmap, SAVE_PIC_WIDTH, SAVE_PIC_HEIGHT);
	        		} else if (myBitmap.getWidth() == SAVE_PIC_WIDTH && myBitmap.getHeight() == SAVE_PIC_HEIGHT) { 
	        			System.gc();
	        			saveBitmap = myBitmap;
	        		} else {
	        			//切割圖片
	        			System.gc();
	        			saveBitmap = rangeImage(myBitmap, SAVE_PIC_WIDTH, SAVE_PIC_HEIGHT);
	        		}
	        	    try {
	        	    	createDir("/sdcard/quaviza.unlimited_puzzle/");
			        	// The name counter is stored with saveSetupData right away, so names keep
			        	// increasing across launches and never overwrite an earlier import.
			        	tLocalJPGStr = "local_" + sd.localPicNameCount + ".jpg";
			        	sd.localPicNameCount++;
			        	saveBitmap2JPEG(tLocalJPGStr, saveBitmap, 70);
	    				saveSetupData();
	    				pd.picName = "/sdcard/quaviza.unlimited_puzzle/" + tLocalJPGStr;
	    				savePosData();
	    				addOnePathToLocalPicList(pd.picName);
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    			}
		      	}
	        // Called even when the result carries no URI; the game is then rebuilt from the
	        // previous pd.picName.
	        createNewGame(true);
	      
	    } else if (onActivityType == 2) {
		    // The camera wrote its full-size output to cameraImagePath, which was set in the menu
		    // handler for item 13.
		    BitmapFactory.Options testOptions = new BitmapFactory.Options();
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    testOptions.inSampleSize = testRatio;
		    Bitmap testBitmap = BitmapFactory.decodeFile(cameraImagePath, testOptions);
		    int testW = testBitmap.getWidth();
		    int testH = testBitmap.getHeight();
		    imageW = testW * testRatio;
		    imageH = testH * testRatio;
		    float sizeRateW = 0;
		    float sizeRateH = 0;
		    boolean whirlRun = false;
		    // Landscape photos (width at least height) are rotated 90 degrees after decoding so
		    // they match the portrait target; the ratios therefore compare width with the target
		    // height. For example, an estimate of 2592x1920 gives 7.58 and 6.4, so the sample size
		    // is 6.
		    if (imageW >= imageH) {
		    	whirlRun = true;
		    }
		    sizeRateW = ratioF(imageW, SAVE_PIC_HEIGHT);
		    sizeRateH = ratioF(imageH, SAVE_PIC_WIDTH);
		    if (whirlRun) {
			    sizeRateW = ratioF(imageW, SAVE_PIC_HEIGHT);
			    sizeRateH = ratioF(imageH, SAVE_PIC_WIDTH);
		    } else {
			    sizeRateW = ratioF(imageW, SAVE_PIC_WIDTH);
			    sizeRateH = ratioF(imageH, SAVE_PIC_HEIGHT);
		    }
		    // The smaller ratio is used so both sides stay at least as large as the target before
		    // cropping.
		    if (sizeRateW > sizeRateH) {
			    	 options.inSampleSize = (int) sizeRateH;
		    } else {
			    	 options.inSampleSize = (int) sizeRateW;
		    }
			Matrix matrixWhirl = new Matrix();
		    Bitmap myBitmap = BitmapFactory.decodeFile(cameraImagePath, options);
			if (whirlRun) {
				matrixWhirl.postRotate(90);
				myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrixWhirl, false);
			}
			if (myBitmap.getWidth() < SAVE_PIC_WIDTH || myBitmap.getHeight() < SAVE_PIC_HEIGHT) { 
    			System.gc();
    			saveBitmap = resizeBMP(myBitmap, SAVE_PIC_WIDTH, SAVE_PIC_HEIGHT);
    		} else if (myBitmap.getWidth() == SAVE_PIC_WIDTH && myBitmap.getHeight() == SAVE_PIC_HEIGHT) { 
    			System.gc();
    			saveBitmap = myBitmap;
    		} else {
    			//切割圖片
    			System.gc();
    			saveBitmap = rangeImage(myBitmap, SAVE_PIC_WIDTH, SAVE_PIC_HEIGHT);
    		}
			
    	    try {
    	    	createDir("/sdcard/quaviza.unlimited_puzzle/");
	        	tLocalJPGStr = "local_" + sd.localPicNameCount + ".jpg";
	        	sd.localPicNameCount++;
	        	saveBitmap2JPEG(tLocalJPGStr, saveBitmap, 70);
				saveSetupData();
				pd.picName = "/sdcard/quaviza.unlimited_puzzle/" + tLocalJPGStr;
				savePosData();
				addOnePathToLocalPicList(pd.picName);
			} catch (IOException e) {
				e.printStackTrace();
			}
	        createNewGame(true);
	    }
	 }
     // Reset even when the result is not RESULT_OK, so a cancelled pick does not leave a stale
     // mode for the next result.
     onActivityType = 0;
	  
  }
  
	public String getStrByName(int fID) {
		String tStr = this.getString(fID);
	  	return tStr;
	}
    
    /**
     * Returns true only when an active network exists and reports itself connected; it returns
     * false when there is no active network.
     */
    public boolean checkInternetConnection() {
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo ni = cm.getActiveNetworkInfo();
    	boolean connOK = false;
    	if (ni != null && ni.isConnected()) {
    		connOK = ni.isConnected();
    	}
    	return connOK;
    }
	 
    //因應大圖片所設計之Bitmap方法
 	public Bitmap getPicFromBytes(byte[] fBytes, BitmapFactory.Options opts) { 
 		// Returns null for a null array; otherwise it decodes the whole array at full size.
 		if (fBytes != null) 
 		return BitmapFactory.decodeByteArray(fBytes, 0, fBytes.length); 
 		else 
 			return null; 
 		} 
 	
 	/**
 	 * Reads to the end of the stream in 1 KB chunks, keeps the whole content in memory, and closes
 	 * the input stream before returning.
 	 */
 	public byte[] readStream(InputStream inStream) throws Exception{  
 	   byte[] buffer = new byte[1024];  
 	   int len = -1;  
 	   ByteArrayOutputStream outStream = new ByteArrayOutputStream();   
 	   while( (len=inStream.read(buffer)) != -1){  
 	        outStream.write(buffer, 0, len);  
 	    }  
 	   byte[] data = outStream.toByteArray();   
 	   outStream.close();  
 	   inStream.close();  
 	   return data;  
 	}
 	
 	//建立目錄(如果目錄不存在)
    public void createDir(String fDirName) throws IOException {
    	// mkdir creates only the last folder of the path, so the parent folder must already exist.
    	File tFile = new File(fDirName);
    	if (tFile.isDirectory() == false)
    		tFile.mkdir();
    }
	 
	 //縮放圖片
	 public Bitmap resizeBMP(Bitmap fBitmap, int fWight, int fHeight)
	   {
	       // Draws the whole source into a new ARGB bitmap of exactly the given size, so the
	       // source's aspect ratio is not kept.
	       Rect tRectSrc = new Rect(0, 0, fBitmap.getWidth(), fBitmap.getHeight());
	       Rect tRectDst = new Rect(0, 0, fWight, fHeight);
	       Bitmap tSmallBmp = Bitmap.createBitmap(fWight, fHeight, Bitmap.Config.ARGB_8888);
	       Canvas tCanvas = new Canvas(tSmallBmp);
	       
	       tCanvas.drawBitmap(fBitmap, 
	            tRectSrc, 
	            tRectDst, null); 
	       
	       return tSmallBmp;
	   }
	 
	 /**
	  * Float division keeps fractions that integer division would drop; for example, 500 / 300
	  * gives 1.67 here instead of 1.
	  */
	 float ratioF(int fW1, int fW2) {
		 return (float) fW1 / fW2;
	 }
	 
	 //切割圖片大小
	 public Bitmap rangeImage(Bitmap fBitmap, int wantRangeW, int wantRangeH) {
		 // Returns null when the source is smaller than the target on either side; callers only
		 // use it after ruling that case out. Otherwise it scales the source so that it covers the
		 // target, matching the tighter side, and keeps the centered window of the target size.
		 int imageResizeW;
		 int imageResizeH;
		 int startX;
		 int startY;
		 Bitmap resizeBmp = null;
		 Bitmap rangeBmp = null;		 
		 
		 int width = fBitmap.getWidth();
		 int height = fBitmap.getHeight();
		 if (width < wantRangeW || height < wantRangeH) {
			return null;
		 } else {
			 float wr = ratioF(width, wantRangeW);
			 float hr = ratioF(height, wantRangeH);
			 // A wider-than-target image matches the height and crops its sides. For example,
			 // 500x375 into 300x342 gives wr 1.67 and hr 1.10, so the height becomes 342, the
			 // width 342*500/375 = 456, startX (456-300)/2 = 78 and startY 0.
			 if (wr > hr) {
				 imageResizeH = wantRangeH;
				 // 計算出縮放後的寬度
                 imageResizeW = ((imageResizeH * width) / height);
                 //計算出要切割的X軸起點
                 startX = (imageResizeW - wantRangeW) / 2;
                 startY = 0;
			 } else {
                 // 把欲產生圖片的寬度指定為屬性設定值
				 imageResizeW = wantRangeW;
                 // 計算出縮放後的高度
                 imageResizeH = ((imageResizeW * height) / width);
                 startX = 0;
                 //計算出要切割的Y軸起點
                 startY = (imageResizeH - wantRangeH) / 2;
			 }
			 
			 Matrix matrix = new Matrix(); 
			 // Scale factors map the original size onto the computed cover size, for example
			 // 456/500 and 342/375.
			 float swr = ratioF(imageResizeW, width); 
			 float shr = ratioF(imageResizeH, height); 
	         matrix.postScale(swr, shr); 
			 resizeBmp = Bitmap.createBitmap(fBitmap, 0, 0, width, height, matrix, true);
			 rangeBmp = Bitmap.createBitmap(wantRangeW, wantRangeH, Bitmap.Config.ARGB_8888);
			 Canvas tCanvas = new Canvas(rangeBmp);
			 // Drawing at negative offsets shifts the scaled image so its middle lands in the
			 // target; in the example, columns 78 to 377 remain.
			 tCanvas.drawBitmap(resizeBmp, 0 - startX, 0 - startY, null);
		 }
		 return rangeBmp;
	 }
	    
	 //儲存位元圖成為JPEG
	   public void saveBitmap2JPEG(String fFileName, Bitmap fBitmap, int quality) throws IOException
	    {
	    	//quality是0到100
	        String saveFile = "/sdcard/quaviza.unlimited_puzzle/" + fFileName;
			
		    // Always writes into the app's external folder under fFileName, replacing any older
		    // file with that name. A failure to open is rethrown, while failures to flush or close
		    // are only printed.
		    File f=new File(saveFile);
			f.createNewFile(); 
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw e;
			}  

			fBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fOut);  
			
			try {
				fOut.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}  
			try {
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}  
	    }
	   
	   /**
	    * Pauses drawing while it rebuilds: it clears the scoring and completion flags, loads the
	    * picture, scales it to the board rectangle, rebuilds cell rectangles and piece bitmaps,
	    * shuffles and saves when fRandom is set, loads the current score for the grid, then
	    * resumes drawing. With fRandom false, the positions restored by pd.loadPos stay in place.
	    */
	   public void createNewGame(boolean fRandom) {
		    //停止更新畫面
			drawPlan.setStopDraw(true);
			
			//重設計分板狀態
			scoreGet = false;
			
			//強制回收記憶體
			System.gc();
			
			//設定遊戲狀態
			pieceComplete = false;
			xPieceNum = sd.xPieceNum;
			yPieceNum = sd.yPieceNum;
			Bitmap tPuzzleMainOriginBmp;
			// The bundled default picture is used when the name is exactly default_pic, when the
			// file is missing, and when decoding returns null.
			if (pd.picName.matches("default_pic")) {
				tPuzzleMainOriginBmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_pic);
			} else {
				File picFile = new File(pd.picName);
				if (picFile.exists()) {
					//載入圖片
					tPuzzleMainOriginBmp = BitmapFactory.decodeFile(pd.picName);
					if (tPuzzleMainOriginBmp == null) {
						tPuzzleMainOriginBmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_pic);
					}
				} else {
					tPuzzleMainOriginBmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_pic);
				}
			}
			
			//放大縮小
			bmpm.puzzleMainBmp = Bitmap.createScaledBitmap(tPuzzleMainOriginBmp, rectPuzzleLarge.width(), rectPuzzleLarge.height(), true); 
			
		    // allPieceNum must be updated before createPuzzlePiece and randomPiece, since both
		    // size and loop over arrays by it.
		    allPieceNum = xPieceNum * yPieceNum;
		    
		    //登入系統Rect
		    rectPuzzle = new Rect[allPieceNum];
		    // Copying the grid into pd means the next savePosData records it, and onCreate
		    // compares it with sd on the next launch.
		    pd.allPieceNum = allPieceNum;
		    pd.xPieceNum = xPieceNum;
		    pd.yPieceNum = yPieceNum;
		    // The cell rectangles are allocated here and filled with their positions inside
		    // createPuzzlePiece.
		    for (int i = 0; i < allPieceNum; i++) {
		    	rectPuzzle[i] = new Rect(); 
		    }
		    
		    //建立拼圖塊
			createPuzzlePiece(bmpm.puzzleMainBmp, xPieceNum, yPieceNum);
		    
		    //開始亂序
			if (fRandom) {
				// Saved right after the shuffle so that leaving the app keeps this layout rather
				// than an older one.
				randomPiece();
			    savePosData();
			}
			
		    //目前分數類別
			scoreType = sd.xPieceNum;
		    // Grids are always square, so sd.xPieceNum alone selects the score file; a read
		    // failure leaves the previous nowScore in place.
		    try {
				nowScore = readScore(scoreType);
			} catch (IOException e) {
				e.printStackTrace();
			}
		    
		    //恢復更新畫面
			drawPlan.setStopDraw(false);
	   }
	 
	   //設定主要選單
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {

	        // Top-level items 0 to 5; items 0 and 1 only open submenus. Picture sources use 11 to
	        // 13 and picture categories use 21 to 33, which onOptionsItemSelected maps to Type 0
	        // to 12.
	        SubMenu sub1 = menu.addSubMenu(0, 0, 0, R.string.m_select_pic);
	        	sub1.add(1, 11, 0, R.string.m_select_local);
	        	sub1.add(1, 12, 0, R.string.m_select_sd);
	        	sub1.add(1, 13, 0, R.string.m_camera_sd);
	        SubMenu sub2 = menu.addSubMenu(0, 1, 1, R.string.m_get_net_pic);
	        	sub2.add(2, 21, 0, R.string.m_group_all);
	        	sub2.add(2, 22, 1, R.string.m_group_digital_art);
	        	sub2.add(2, 23, 2, R.string.m_group_animal);
	        	sub2.add(2, 24, 3, R.string.m_group_comic);
	        	sub2.add(2, 25, 4, R.string.m_group_photograph);
	        	sub2.add(2, 26, 5, R.string.m_group_art);
	        	sub2.add(2, 27, 6, R.string.m_group_scenes);
	        	sub2.add(2, 28, 7, R.string.m_group_model);
	        	sub2.add(2, 29, 8, R.string.m_group_movie);
	        	sub2.add(2, 30, 9, R.string.m_group_cute);
	        	sub2.add(2, 31, 10, R.string.m_group_marvel);
	        	sub2.add(2, 32, 11, R.string.m_group_special);
	        	sub2.add(2, 33, 12, R.string.m_group_other);
	        SubMenu sub3 = menu.addSubMenu(0, 2, 2, R.string.m_put_net_pic);
	        SubMenu sub4 = menu.addSubMenu(0, 3, 3, R.string.m_setup);
	        SubMenu sub5 = menu.addSubMenu(0, 4, 4, R.string.m_help);
	        SubMenu sub6 = menu.addSubMenu(0, 5, 5, R.string.m_del_pic);

	        sub1.setIcon(R.drawable.getsd);
	        
	        sub2.setIcon(R.drawable.getnet);
	        sub3.setIcon(R.drawable.putnet);

	        sub4.setIcon(R.drawable.setting);

	        sub5.setIcon(R.drawable.information);

	        sub6.setIcon(R.drawable.trash);
	        
	        return super.onCreateOptionsMenu(menu);
	                
	    }
	    
	 /**
	  * Nothing needs to happen when the menu closes.
	  */
	 @Override
	 public void onOptionsMenuClosed(Menu menu) 
	             {
	             }

	 /**
	  * Items that need the network first check the index page. If that fails, the status page
	  * decides the message: reachable means the server is under maintenance, unreachable means the
	  * network is off. Both checks block the UI thread for up to their timeouts.
	  */
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item)  {
		 
         System.gc();
	    switch (item.getItemId()) {     
	    // Grid_MODE 1 opens the picture grid for choosing an upload.
	    case 2: //帶到圖片瀏覽器挑選要上傳的圖片
	      {
	    	  if (!getIndex()) {
					if (getQuavizaIndex()) {
						showMessageDialog(getStrByName(R.string.m_server_is_maintain));
					} else {
						showMessageDialog(getStrByName(R.string.m_network_is_not_opened));
					}
				} else {
		    	  Bundle bundleToGridView = new Bundle();
			        bundleToGridView.putInt("Grid_MODE", 1);
			        Intent GridViewIntent = new Intent(this, GridImage.class);
			        GridViewIntent.putExtras(bundleToGridView);
			        startActivity(GridViewIntent);
				}
			   break;
	      }
	    case 3:
	    	showSetupDialog();
	    	break;	    
	    case 4:
	    	showHelpDialog();
	    	break;
	    // Grid_MODE 2 opens the same picture grid for deleting pictures; it needs no network
	    // check.
	    case 5: //帶到圖片瀏覽器進行刪除
		      {
		    	  Bundle bundleToGridView = new Bundle();
			        bundleToGridView.putInt("Grid_MODE", 2);
			        Intent GridViewIntent = new Intent(this, GridImage.class);
			        GridViewIntent.putExtras(bundleToGridView);
			        startActivity(GridViewIntent);
		    	   break;
		      }
	    // Grid_MODE 0 opens the picture grid for choosing a local puzzle picture.
	    case 11: //帶到圖片瀏覽器進行挑選
	      {
	    	  Bundle bundleToGridView = new Bundle();
		        bundleToGridView.putInt("Grid_MODE", 0);
		        Intent GridViewIntent = new Intent(this, GridImage.class);
		        GridViewIntent.putExtras(bundleToGridView);
		        startActivity(GridViewIntent);
	    	   break;
	      }
	    // onActivityType must be set before the chooser starts, because onActivityResult relies on
	    // it to read a gallery URI.
	    case 12: //選擇檔案
	      {
	    	onActivityType = 1;
	    	Intent intent = new Intent(Intent.ACTION_PICK);
	    	intent.setType("image/*");
	    	Intent destIntent = Intent.createChooser(intent, getStrByName(R.string.m_select_file));
	    	startActivityForResult(destIntent,0);
	        break;
	      }
	    // The camera is told to write the full picture to a fixed file on external storage, which
	    // onActivityResult decodes from cameraImagePath.
	    case 13: //啟動照相機
	      {
          	onActivityType = 2;
          	cameraImagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/camera.jpg";
        	File myImage = new File(cameraImagePath);
        	Uri uriMyImage = Uri.fromFile(myImage);
        	final Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        	cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uriMyImage);//將影像儲存Uri告知相機程式
        	startActivityForResult(cameraIntent, 0);
	        break;
	      }
	    // Each category item passes Type equal to its id minus 21; for example, item 25 opens the
	    // viewer with Type 4.
	    case 21: //從網路上下載拼圖
	      {
	    	  if (!getIndex()) {
					if (getQuavizaIndex()) {
						showMessageDialog(getStrByName(R.string.m_server_is_maintain));
					} else {
						showMessageDialog(getStrByName(R.string.m_network_is_not_opened));
					}
				} else {
		    	  Bundle bundleToImageView = new Bundle();
		    	  bundleToImageView.putInt("Type", 0);
			      Intent ImageViewIntent = new Intent(this, ImageViewer.class);
			      ImageViewIntent.putExtras(bundleToImageView);
			      startActivity(ImageViewIntent);
				}
			   break;
	      }
	    case 22: //從網路上下載拼圖
	      {
	    	  if (!getIndex()) {
					if (getQuavizaIndex()) {
						showMessageDialog(getStrByName(R.string.m_server_is_maintain));
					} else {
						showMessageDialog(getStrByName(R.string.m_network_is_not_opened));
					}
				} else {
		    	  Bundle bundleToImageView = new Bundle();
		    	  bundleToImageView.putInt("Type", 1);
			      Intent ImageViewIntent = new Intent(this, ImageViewer.class);
			      ImageViewIntent.putExtras(bundleToImageView);
			      startActivity(ImageViewIntent);
				}
			   break;
	      }
	    case 23: //從網路上下載拼圖
	      {
	    	  if (!getIndex()) {
					if (getQuavizaIndex()) {
						showMessageDialog(getStrByName(R.string.m_server_is_maintain));
					} else {
						showMessageDialog(getStrByName(R.string.m_network_is_not_opened));
					}
				} else {
		    	  Bundle bundleToImageView = new Bundle();
		    	  bundleToImageView.putInt("Type", 2);
			      Intent ImageViewIntent = new Intent(this, ImageViewer.class);
			      ImageViewIntent.putExtras(bundleToImageView);
			      startActivity(ImageViewIntent);
				}
			   break;
	      }
	    case 24: //從網路上下載拼圖
	      {
	    	  if (!getIndex()) {
					if (getQuavizaIndex()) {
						showMessageDialog(getStrByName(R.string.m_server_is_maintain));
					} else {
						showMessageDialog(getStrByName(R.string.m_network_is_not_opened));
					}
				} else {
		    	  Bundle bundleToImageView = new Bundle();
		    	  bundleToImageView.putInt("Type", 3);
			      Intent ImageViewIntent = new Intent(this, ImageViewer.class);
			      ImageViewIntent.putExtras(bundleToImageView);
			      startActivity(ImageViewIntent);
				}
			   break;
	      }
	    case 25: //從網路上下載拼圖
	      {
	    	  if (!getIndex()) {
					if (getQuavizaIndex()) {
						showMessageDialog(getStrByName(R.string.m_server_is_maintain));
					} else {
						showMessageDialog(getStrByName(R.string.m_network_is_not_opened));
					}
				} else {
		    	  Bundle bundleToImageView = new Bundle();
		    	  bundleToImageView.putInt("Type", 4);
			      Intent ImageViewIntent = new Intent(this, ImageViewer.class);
			      ImageViewIntent.putExtras(bundleToImageView);
			      startActivity(ImageViewIntent);
				}
			   break;
	      }
	    case 26: //從網路上下載拼圖
	      {
	    	  if (!getIndex()) {
					if (getQuavizaIndex()) {
						showMessageDialog(getStrByName(R.string.m_server_is_maintain));
					} else {
						showMessageDialog(getStrByName(R.string.m_network_is_not_opened));
					}
				} else {
		    	  Bundle bundleToImageView = new Bundle();
		    	  bundleToImageView.putInt("Type", 5);
			      Intent ImageViewIntent = new Intent(this, ImageViewer.class);
			      ImageViewIntent.putExtras(bundleToImageView);
			      startActivity(ImageViewIntent);
				}
			   break;
	      }
	    case 27: //從網路上下載拼圖
	      {
	    	  if (!getIndex()) {
					if (getQuavizaIndex()) {
						showMessageDialog(getStrByName(R.string.m_server_is_maintain));
					} else {
						showMessageDialog(getStrByName(R.string.m_network_is_not_opened));
					}
				} else {
		    	  Bundle bundleToImageView = new Bundle();
		    	  bundleToImageView.putInt("Type", 6);
			      Intent ImageViewIntent = new Intent(this, ImageViewer.class);
			      ImageViewIntent.putExtras(bundleToImageView);
			      startActivity(ImageViewIntent);
				}
			   break;
	      }
	    case 28: //從網路上下載拼圖
	      {
	    	  if (!getIndex()) {
					if (getQuavizaIndex()) {
						showMessageDialog(getStrByName(R.string.m_server_is_maintain));
					} else {
						showMessageDialog(getStrByName(R.string.m_network_is_not_opened));
					}
				} else {
		    	  Bundle bundleToImageView = new Bundle();
		    	  bundleToImageView.putInt("Type", 7);
			      Intent ImageViewIntent = new Intent(this, ImageViewer.class);
			      ImageViewIntent.putExtras(bundleToImageView);
			      startActivity(ImageViewIntent);
				}
			   break;
	      }
	    case 29: //從網路上下載拼圖
	      {
	    	  if (!getIndex()) {
					if (getQuavizaIndex()) {
						showMessageDialog(getStrByName(R.string.m_server_is_maintain));
					} else {
						showMessageDialog(getStrByName(R.string.m_network_is_not_opened));
					}
				} else {
		    	  Bundle bundleToImageView = new Bundle();
		    	  bundleToImageView.putInt("Type", 8);
			      Intent ImageViewIntent = new Intent(this, ImageViewer.class);
			      ImageViewIntent.putExtras(bundleToImageView);
			      startActivity(ImageViewIntent);
				}
			   break;
	      }
	    case 30: //從網路上下載拼圖
	      {
	    	  if (!getIndex()) {
					if (getQuavizaIndex()) {
						showMessageDialog(getStrByName(R.string.m_server_is_maintain));
					} else {
						showMessageDialog(getStrByName(R.string.m_network_is_not_opened));
					}
				} else {
		    	  Bundle bundleToImageView = new Bundle();
		    	  bundleToImageView.putInt("Type", 9);
			      Intent ImageViewIntent = new Intent(this, ImageViewer.class);
			      ImageViewIntent.putExtras(bundleToImageView);
			      startActivity(ImageViewIntent);
				}
			   break;
	      }
	    case 31: //從網路上下載拼圖
	      {
	    	  if (!getIndex()) {
					if (getQuavizaIndex()) {
						showMessageDialog(getStrByName(R.string.m_server_is_maintain));
					} else {
						showMessageDialog(getStrByName(R.string.m_network_is_not_opened));
					}
				} else {
		    	  Bundle bundleToImageView = new Bundle();
		    	  bundleToImageView.putInt("Type", 10);
			      Intent ImageViewIntent = new Intent(this, ImageViewer.class);
			      ImageViewIntent.putExtras(bundleToImageView);
			      startActivity(ImageViewIntent);
				}
			   break;
	      }
	    case 32: //從網路上下載拼圖
	      {
	    	  if (!getIndex()) {
					if (getQuavizaIndex()) {
						showMessageDialog(getStrByName(R.string.m_server_is_maintain));
					} else {
						showMessageDialog(getStrByName(R.string.m_network_is_not_opened));
					}
				} else {
		    	  Bundle bundleToImageView = new Bundle();
		    	  bundleToImageView.putInt("Type", 11);
			      Intent ImageViewIntent = new Intent(this, ImageViewer.class);
			      ImageViewIntent.putExtras(bundleToImageView);
			      startActivity(ImageViewIntent);
				}
			   break;
	      }
	    // The last category, id 33, maps to Type 12.
	    case 33: //從網路上下載拼圖
	      {
	    	  if (!getIndex()) {
					if (getQuavizaIndex()) {
						showMessageDialog(getStrByName(R.string.m_server_is_maintain));
					} else {
						showMessageDialog(getStrByName(R.string.m_network_is_not_opened));
					}
				} else {
		    	  Bundle bundleToImageView = new Bundle();
		    	  bundleToImageView.putInt("Type", 12);
			      Intent ImageViewIntent = new Intent(this, ImageViewer.class);
			      ImageViewIntent.putExtras(bundleToImageView);
			      startActivity(ImageViewIntent);
				}
			   break;
	      }
	    }
	    return super.onOptionsItemSelected(item);
	}

    /**
     * Draws a gray frame two pixels wide on all four edges straight into the given bitmap, so the
     * bitmap must be mutable and its edge pixels are overwritten.
     */
    void setPieceBorder(Bitmap fBmp) {
        int tW = fBmp.getWidth();
        int tH = fBmp.getHeight();
        Paint tPaint = new Paint();
        Rect tRect = new Rect(0, 0, tW, tH);
        tPaint.setColor(Color.GRAY);
		Canvas tCanvas = new Canvas(fBmp); 
		tCanvas.drawLine(0, 0, tW, 0, tPaint);
		tCanvas.drawLine(0, 1, tW, 1, tPaint);
		tCanvas.drawLine(0, 0, 0, tH, tPaint);
		tCanvas.drawLine(1, 0, 1, tH, tPaint);
		tCanvas.drawLine(tW - 1, 0, tW - 1, tH, tPaint);
		tCanvas.drawLine(tW - 2, 0, tW - 2, tH, tPaint);
		tCanvas.drawLine(0, tH - 1, tW, tH - 1, tPaint);
		tCanvas.drawLine(0, tH - 2, tW, tH - 2, tPaint);
    }
	   
    /**
     * Cuts the scaled picture into equal pieces and places each cell rectangle relative to the
     * board origin. For example, a 456x640 board split 3x3 gives 152x213 pieces; piece 4 (row 1,
     * column 1) takes source (152,213)-(304,426) and screen (164,293)-(316,506) with the board at
     * (12,80). Any remainder pixels, here one row, are never shown.
     */
    public void createPuzzlePiece(Bitmap fPuzzleMainBmp, int fXPieceNum, int fYPieceNum) {
    	    
			int tHeight = fPuzzleMainBmp.getHeight();
	        int tWidth = fPuzzleMainBmp.getWidth();
	        
	        // Sized by the allPieceNum field rather than the arguments, so createNewGame must
	        // update that field first.
	        int[] tX = new int[allPieceNum];
	        int[] tY = new int[allPieceNum];
	        
	        //建立圖塊 
	        Rect tRectSrc = new Rect();
	        Rect tRectDst = new Rect();
	              
	        bmpm.puzzlePBmp = new Bitmap[allPieceNum];
	        bmpm.puzzlePBmpR180 = new Bitmap[allPieceNum];
	        // Fresh arrays are allocated before pd.loadPos so a failed load leaves the right
	        // length, filled with zeros.
	        pd.puzzlePos = new int[allPieceNum];
	        pd.puzzleDir = new int[allPieceNum];
	        
	        //載入拼圖位置
	        try {
				pd.loadPos();
			} catch (IOException e1) {
				e1.printStackTrace();
	        }
	        
	        // Integer division, so each piece is the same size and any leftover right or bottom
	        // strip of the picture is dropped.
	        int tPieceHeight = tHeight / fYPieceNum;
			int tPieceWidth = tWidth / fXPieceNum;
			for (int i = 0; i < fYPieceNum; i++) {
			  for (int j = 0; j < fXPieceNum; j++) {
				tX[i * fXPieceNum + j] = j * tPieceWidth;
				tY[i * fXPieceNum + j] = i * tPieceHeight;
			  }
			}
			
			for (int i = 0; i < allPieceNum; i++) {
	            tRectDst.left = 0; 
	            tRectDst.top = 0; 
	            tRectDst.right = tPieceWidth; 
	            tRectDst.bottom = tPieceHeight;
	            
	            tRectSrc.left = tX[i];
	            tRectSrc.top = tY[i];
	            tRectSrc.right = tX[i] + tPieceWidth; 
	            tRectSrc.bottom = tY[i] + tPieceHeight;
	            
	            // Each cell's screen rectangle equals its source rectangle shifted by the board's
	            // top-left corner, so cells tile the board without overlap.
	            rectPuzzle[i].left = tRectSrc.left + rectPuzzleLarge.left;
	            rectPuzzle[i].top = tRectSrc.top + rectPuzzleLarge.top;
	            rectPuzzle[i].right = tRectSrc.right + rectPuzzleLarge.left;
	            rectPuzzle[i].bottom = tRectSrc.bottom + rectPuzzleLarge.top;
	            
	            bmpm.puzzlePBmp[i] = Bitmap.createBitmap(tPieceWidth, tPieceHeight, Bitmap.Config.ARGB_8888);
	           
	            if (sd.rollType == 1) {
	            	bmpm.puzzlePBmpR180[i] = Bitmap.createBitmap(tPieceWidth, tPieceHeight, Bitmap.Config.ARGB_8888);
	            } else if (sd.rollType == 2) {
	            	bmpm.puzzlePBmpR180[i] = Bitmap.createBitmap(tPieceWidth, tPieceHeight, Bitmap.Config.ARGB_8888);
	            }
	            
	            Canvas tCanvas = new Canvas(bmpm.puzzlePBmp[i]); 
	  			tCanvas.drawBitmap(fPuzzleMainBmp, 
	  	                tRectSrc, 
	  	                tRectDst, null); 
	  			
	  			// With rotation enabled, the 180-degree copy is taken from the cut piece before
	  			// its border is drawn and then gets its own border.
	  			if (sd.rollType == 1) {
	  				bmpm.puzzlePBmpR180[i] = rotateBMP(bmpm.puzzlePBmp[i], 180);
	  			} 
	  			
	  			//劃出邊框
	  			setPieceBorder(bmpm.puzzlePBmp[i]);
	            if (sd.rollType == 1) 
		  			setPieceBorder(bmpm.puzzlePBmpR180[i]);
			}
    }
    
    /**
     * Returns a new bitmap rotated through a matrix; for 180 degrees it has the same size as the
     * source, which drawPieceByIDir relies on.
     */
    public Bitmap rotateBMP(Bitmap fBmp, int fRoateDegree) {
    	Bitmap tRBMP;
    	Matrix matrix = new Matrix();
        matrix.setRotate(fRoateDegree);
        System.gc();
        tRBMP = Bitmap.createBitmap(fBmp, 0, 0, fBmp.getWidth(), fBmp.getHeight(), matrix, true);

        return tRBMP;
    }
    
    /**
     * Starts from the solved order, then in each of allPieceNum passes picks a random index t and
     * swaps every cell j with t in turn. Swaps only exchange entries, so the result is always a
     * permutation; for example, [0,1,2] with t=1 becomes [1,0,2] and then [1,2,0].
     */
    public void randomPiece() {
    	//亂數
        Random tRan = new Random();
  		for (int i = 0; i < allPieceNum; i++) {
  			pd.puzzlePos[i] = i;
  			pd.puzzleDir[i] = 0;
  		}
  		for (int i = 0; i < allPieceNum; i++) {
  			int tNum = tRan.nextInt(allPieceNum);
  			for (int j = 0; j < allPieceNum; j++) 
  				swapPiece(j, tNum);
  		}
  		// Without rotation, every direction is 0; with rotation, each piece is independently
  		// upright (0) or flipped (1).
  		if (sd.rollType == 0) {
  			for (int i = 0; i < allPieceNum; i++) {
  				pd.puzzleDir[i] = 0;
  			}
  		} else if (sd.rollType == 1) {
  			for (int i = 0; i < allPieceNum; i++) {
  				int tNum = tRan.nextInt(2);
  				if (tNum >= 2) {
  					tNum = 0;
  				}
  				pd.puzzleDir[i] = tNum;
  			}
  		}
    }
 	
 	/**
 	 * Toggles between 0 and 1, and any other stored value becomes 1.
 	 */
 	void rotatePiece(int fNum) {
		if (pd.puzzleDir[fNum] == 1) {
			pd.puzzleDir[fNum] = 0;
		} else {
			pd.puzzleDir[fNum] = 1;
		}
	}

 	/**
 	 * Exchanges direction along with position, so a piece keeps its orientation when it moves to
 	 * another cell.
 	 */
 	public void swapPiece(int f1, int f2) {
 		int tempPos;
 		int tempDir;
 		 		
 		tempPos = pd.puzzlePos[f1];
 		pd.puzzlePos[f1] = pd.puzzlePos[f2];
 		pd.puzzlePos[f2] = tempPos;
 		
 		tempDir = pd.puzzleDir[f1];
 		pd.puzzleDir[f1] = pd.puzzleDir[f2];
 		pd.puzzleDir[f2] = tempDir;
 	}
 	
 	/**
 	 * The left button opens the same options menu as the menu key.
 	 */
 	public void commandSelect() {
 		this.openOptionsMenu();
 	}
 	
 	public void commandOKPic() {
 		if (showOKPic) {
 			showOKPic = false;
 		} else {
 			showOKPic = true;
 		}
 	}

 	/**
 	 * Sends the task to the background without finishing the activity; the board is already saved
 	 * after every move.
 	 */
 	public void commandSaveExit() {
 		this.moveTaskToBack(true);
 	}

 	/**
 	 * The spinners write sd at once, but only OK saves it to file and starts a new game;
 	 * cancelling just closes the dialog, leaving any spinner change in sd until the next save.
 	 */
 	public void showSetupDialog() {
		Dialog dialog = new Dialog(this);
		  dialog.setContentView(R.layout.setup_dialog);
		  
		  TextView TV_SelectMode = (TextView)dialog.findViewById(R.id.select_mode);
		  TV_SelectMode.setWidth(sp.lcdWidth * 2 / 5);
		  TV_SelectMode.setText(R.string.m_picture_piece);
		  TextView TV_RollType = (TextView)dialog.findViewById(R.id.roll_type);
		  TV_RollType.setWidth(sp.lcdWidth * 2 / 5);
		  TV_RollType.setText(R.string.m_proll_angle);
		  TextView TV_Reset = (TextView)dialog.findViewById(R.id.reset);
		  TV_Reset.setWidth(sp.lcdWidth * 2 / 5);
		  TV_Reset.setText(R.string.m_picture_reset);
		  TextView TV_RropReset = (TextView)dialog.findViewById(R.id.drop_reset);
		  TV_RropReset.setWidth(sp.lcdWidth * 2 / 5);
		  TV_RropReset.setText(R.string.m_drop_reset);
		  
		  //下拉選單
		  Spinner Spinner_SelectMode = (Spinner)dialog.findViewById(R.id.spinner_select_mode);
		  // Spinner positions 0 to 4 stand for square grids of 3 to 7 pieces per side; the
		  // listener maps them back.
		  ArrayAdapter<String> adapter = new ArrayAdapter<String>
		    (this, android.R.layout.simple_spinner_item, new String[] {
			    	"3x3", "4x4", "5x5", "6x6", "7x7"
		    });
		  adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		  Spinner_SelectMode.setAdapter(adapter);
		  
		  // Preselects the spinner from the current grid so the dialog opens showing the active
		  // size.
		  if (sd.xPieceNum == 3) {
			  Spinner_SelectMode.setSelection(0);
		  } else if (sd.xPieceNum == 4) {
			  Spinner_SelectMode.setSelection(1);
		  } else if (sd.xPieceNum == 5) {
			  Spinner_SelectMode.setSelection(2);
		  } else if (sd.xPieceNum == 6) {
			  Spinner_SelectMode.setSelection(3);
		  } else if (sd.xPieceNum == 7) {
			  Spinner_SelectMode.setSelection(4);
		  }
		  // An unknown position falls back to 5x5.
		  Spinner_SelectMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView adapterView, View view, int position,
		      long id) {
			    if (position == 0) {
			    	sd.xPieceNum = 3;
			    	sd.yPieceNum = 3;
			    } else if (position == 1) {
			    	sd.xPieceNum = 4;
			    	sd.yPieceNum = 4;
			    } else if (position == 2) {
			    	sd.xPieceNum = 5;
			    	sd.yPieceNum = 5;
			    } else if (position == 3) {
			    	sd.xPieceNum = 6;
			    	sd.yPieceNum = 6;
			    } else if (position == 4) {
			    	sd.xPieceNum = 7;
			    	sd.yPieceNum = 7;
			    } else {
			    	sd.xPieceNum = 5;
			    	sd.yPieceNum = 5;
			    }
		    }

		    @Override
		    public void onNothingSelected(AdapterView arg0) {
		    }
		  });
		  
		  // Position 0 turns rotation off, and position 1 allows pieces to be upright or flipped
		  // 180 degrees.
		  Spinner Spinner_RollType = (Spinner)dialog.findViewById(R.id.spinner_roll_type);
		  ArrayAdapter<String> adapterRollType = new ArrayAdapter<String>
		    (this, android.R.layout.simple_spinner_item, new String[] {
		    		getStrByName(R.string.m_off), 
		    		getStrByName(R.string.m_2direction)
		    });
		  adapterRollType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		  Spinner_RollType.setAdapter(adapterRollType);
		  
		  if (sd.rollType == 0) {
			  Spinner_RollType.setSelection(0);
		  } else if (sd.rollType == 1) {
			  Spinner_RollType.setSelection(1);
		  } 
		  Spinner_RollType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView adapterView, View view, int position,
		      long id) {
			    if (position == 0) {
			    	sd.rollType = 0;
			    } else if (position == 1) {
			    	sd.rollType = 1;
			    } else {
			    	sd.rollType = 0;
			    }
		    }

		    @Override
		    public void onNothingSelected(AdapterView arg0) {
		    }
		  });
		  
		  //重新產生圖塊按鈕
		  Button resetButton = (Button) dialog.findViewById(R.id.button_reset);
		  resetButton.setWidth(sp.lcdWidth * 2 / 5);
		  resetButton.setText(R.string.m_reset);
	      // Reshuffles with the current sd, including any spinner change, without saving the
	      // settings.
	      resetButton.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	          dialog.cancel();
	          createNewGame(true);
	      }
	      });
	      
		  //重新掉落圖片記錄按鈕
		  Button reset_drop_Button = (Button) dialog.findViewById(R.id.button_drop_reset);
		  reset_drop_Button.setWidth(sp.lcdWidth * 2 / 5);
		  reset_drop_Button.setText(R.string.m_reset);
	      // Replaces the drop list with just its header, then confirms this in a message dialog.
	      reset_drop_Button.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	          dialog.cancel();
	          try {
				delDropImageBin();
			} catch (IOException e) {
				e.printStackTrace();
			}
	          showMessageDialog(getStrByName(R.string.m_drop_image_list_have_be_reset));
	      }
	      });
	      	      
		  //確定按鈕
		  Button okButton = (Button)dialog.findViewById(R.id.ok);
		  okButton.setText(R.string.m_ok);
		  okButton.setWidth(sp.lcdWidth * 2 / 5);
		  // Settings are saved before the new game is built, so a later launch restores the same
		  // grid and rotation mode.
		  okButton.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				  //儲存更動設定
				  saveSetupData();
				  createNewGame(true);
			          dialog.cancel();
			  }
		  });
	      
		  //取消按鈕
		  Button cancelButton = (Button)dialog.findViewById(R.id.cancel);
		  cancelButton.setText(R.string.m_cancel);
	      cancelButton.setWidth(sp.lcdWidth * 2 / 5);
	      cancelButton.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		          dialog.cancel();
		      }
	      });
	      
	      dialog.setTitle(R.string.m_setup);
	      dialog.show();


 	}
 	
 	/**
 	 * Shows two help texts at four fifths of the screen width, with a single close button.
 	 */
 	public void showHelpDialog() {
	      Dialog dialog = new Dialog(this);
		  dialog.setContentView(R.layout.help);
	      TextView TV_help1 = (TextView)dialog.findViewById(R.id.help1);
		  TV_help1.setWidth(sp.lcdWidth * 4 / 5);
		  TV_help1.setText(R.string.m_help_contenta);
	      TextView TV_help2 = (TextView)dialog.findViewById(R.id.help2);
		  TV_help2.setWidth(sp.lcdWidth*4/5);
		  TV_help2.setText(R.string.m_help_contentb);

	      Button cancelButton = (Button) dialog.findViewById(R.id.exit);
	      cancelButton.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	          dialog.cancel();
	      }
	      });
	      dialog.setTitle(R.string.m_help);
	      dialog.show();
 	}
   
 	/**
 	 * Shows a grid of pictures from ImageAdapter; tapping a picture does nothing here, and both
 	 * buttons only close the dialog.
 	 */
 	public void showLocalSelectDialog() {
	      Dialog dialog = new Dialog(this);
		  dialog.setContentView(R.layout.local_select_dialog);
		  
	      GridView gridview = (GridView) dialog.findViewById(R.id.gridview);
	      gridview.setAdapter(new ImageAdapter(this));

	      gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	          public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	        	  
	          }
	      });
		  Button okButton = (Button)dialog.findViewById(R.id.ok);
		  okButton.setWidth(sp.lcdWidth * 2 / 5);
		  okButton.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
			          dialog.cancel();
			  }
		  });
	      
		  Button cancelButton = (Button)dialog.findViewById(R.id.cancel);
	      cancelButton.setWidth(sp.lcdWidth * 2 / 5);
	      cancelButton.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		          dialog.cancel();
		      }
	      });
	      
	      dialog.setTitle(getStrByName(R.string.m_local_select));
	      dialog.show();
	      
 	}
 	
 	//一般訊息訊息窗
 	public void showMessageDialog(String fMsg) {
 	   // Not cancelable, so the user must press the close button to dismiss it.
 	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
 	   builder.setMessage(fMsg)
 	        .setCancelable(false)
 	        .setPositiveButton(getStrByName(R.string.m_close), new DialogInterface.OnClickListener() {
 	            public void onClick(DialogInterface dialog, int id) {
 	            	dialog.cancel();
 	            }
 	        });
 	   AlertDialog alert = builder.create();
 	   alert.show();
 	}
 	
 	//評論訊息訊息窗
 	public void showGoodDialog() {
 	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
 	   builder.setMessage(R.string.m_take_review_info)
 	        .setCancelable(false)
 	        .setPositiveButton(R.string.m_take_review_now, new DialogInterface.OnClickListener() {
 	            // Rating needs the status server to be reachable; it records reviewtype 1 so the
 	            // prompt never returns, then opens the app's market page.
 	            public void onClick(DialogInterface dialog, int id) {
 	            	final String PLAY_MARKET_PASS = "market://details?id=quaviza.unlimited_puzzle";
 	    			Uri uri=Uri.parse(PLAY_MARKET_PASS);
 	    			if (!getQuavizaIndex()) {
 	    				showMessageDialog(getStrByName(R.string.m_network_is_not_opened));
 		            	return;
 	    			}
 	    	        try {
 	    	        	addReviewInfo(1, false);
 	    	        } catch (IOException e) {
 	    				e.printStackTrace();
 	    			}
 	    			startActivity(new Intent(Intent.ACTION_VIEW,uri));
 	            	
 	            }
 	        }) .setNeutralButton(R.string.m_take_review_later, new DialogInterface.OnClickListener() {
 	            // Later keeps reviewtype 0 but resets the count to 0, so the prompt returns after
 	            // the threshold is passed again.
 	            public void onClick(DialogInterface dialog, int id) {
 	            	try {
 	            		addReviewInfo(0, true);
 	            	} catch (IOException e) {
 	            		e.printStackTrace();
 	            	}
 	            	dialog.cancel();
 	            }
 	        })
 	       .setNegativeButton(R.string.m_take_review_no, new DialogInterface.OnClickListener() {
 	            // Declining records reviewtype 1, which makes checkReviewInfo return 2 from then
 	            // on.
 	            public void onClick(DialogInterface dialog, int id) {
 	            	try {
 	            		addReviewInfo(1, false);
 	            	} catch (IOException e) {
 	            		e.printStackTrace();
 	            	}
 	            	dialog.cancel();
 	            }
 	        });
 	   AlertDialog alert = builder.create();
 	   alert.show();
 	   // The window size is set after show, when the dialog window exists, to three quarters of
 	   // the screen width and half its height.
 	   alert.getWindow().setLayout(dm.widthPixels * 3 / 4, dm.heightPixels / 2);
 	}
	
 	//重玩訊息訊息窗
 	public void showResumeDialog() {
 	   // Shown on the first press after completion: restart with the same picture, or open the
 	   // picture grid to choose another.
 	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
 	   builder.setMessage(getStrByName(R.string.m_complete_puzzle))
 	        .setCancelable(false)
 	        .setPositiveButton(R.string.m_reset, new DialogInterface.OnClickListener() {
 	            public void onClick(DialogInterface dialog, int id) {
 	            	 dialog.cancel();
 	            	 createNewGame(true);
		          }
 	        }) 
 	       .setNeutralButton(getStrByName(R.string.m_get_new_image_from_local), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	dialog.cancel();
 	    	      	Bundle bundleToGridView = new Bundle();
 	 		        bundleToGridView.putInt("Grid_MODE", 0);
 	 		        Intent GridViewIntent = new Intent(unlimited_puzzle.this, GridImage.class);
 	 		        GridViewIntent.putExtras(bundleToGridView);
 	 		        startActivity(GridViewIntent);
		         }
		     });
 	   AlertDialog alert = builder.create();
 	   alert.show();
 	}
 	
 	/**
 	 * Opens the same options menu as commandSelect.
 	 */
 	private void callMenu() {
   	this.openOptionsMenu();
   }
  
	//儲存檔案到指定目錄
 	public int savePosData() {
	    // First lets pd save its positions, when its arrays exist, then serializes the whole pd to
	    // posSave.bin, replacing the file. Returns 1 on success and 0 when the file cannot be
	    // created, opened or written.
	    int result = 0;
		String saveFileName = "/data/data/quaviza.unlimited_puzzle/posSave.bin";
	    // puzzlePos is still null if no board has been built or restored, as on a first launch
	    // with SELECT_MODE 2, so this step is skipped then.
	    if (pd.puzzlePos != null) {
	      try {
			  	pd.savePos();
		     } catch (IOException e2) {
				 e2.printStackTrace();
			 }
	    }
	    FileOutputStream fosFile;
	    ObjectOutputStream objOutputStream;
	    File saveFile = new File(saveFileName);
	    if (saveFile.exists() == false) {
		    try {
				saveFile.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
				return result;
			}
		   }
		    try {
				fosFile = new FileOutputStream(saveFileName);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return result;
			}
		    
		    try {
				objOutputStream = new ObjectOutputStream(fosFile);
			    objOutputStream.writeObject(pd);
		        objOutputStream.close();
				
			} catch (IOException e) {
				e.printStackTrace();
				return result;
			} 
   		    try {
				fosFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		return 1;
 	}
 	
	//儲存檔案到指定目錄
	public int saveSetupData() {
	// Serializes sd to setupSave.bin in the same way as savePosData, returning 1 on success and 0
	// on any create, open or write failure.
	int result = 0;
	String saveFileName = "/data/data/quaviza.unlimited_puzzle/setupSave.bin";
	FileOutputStream fosFile;
	ObjectOutputStream objOutputStream;
	File saveFile = new File(saveFileName);
	if (saveFile.exists() == false) {
		try {
			saveFile.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
			return result;
		}
	}
    		try {
				fosFile = new FileOutputStream(saveFileName);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return result;
			}
    		try {
				objOutputStream = new ObjectOutputStream(fosFile);
	    		objOutputStream.writeObject(sd);
   		        objOutputStream.close();
				
			} catch (IOException e) {
				e.printStackTrace();
				return result;
			} 
		    try {
				fosFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
    		return 1;
	 }
	   
	//檢查是否有指定的檔案, 有則讀入
	public int loadPosData() {
		// Returns 0 when the file is absent or cannot be read, leaving pd as it was; otherwise it
		// keeps the last object in the file and returns 1, which happens even when the class
		// cannot be found.
		int result = 0;
		String saveFileName = "/data/data/quaviza.unlimited_puzzle/posSave.bin";
		FileInputStream fisFile;
		ObjectInputStream objInputStream;
		File saveFile = new File(saveFileName);
		if (saveFile.exists() == false) {
			result = 0;
		} else {
    		try {
				fisFile = new FileInputStream(saveFileName);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return result;
			}
    		try {
				objInputStream = new ObjectInputStream(fisFile);
			    // Objects are read while bytes remain in the file, so when several were written
			    // the last one becomes pd.
			    while (fisFile.available() > 0) {
			    	pd = (PosData) objInputStream.readObject();
			    }
		        objInputStream.close();
				
			} catch (IOException e) {
				e.printStackTrace();
				return result;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		    try {
				fisFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		    result = 1;
		}
		
		return result;
	 }
	 
	//檢查是否有指定的檔案, 有則讀入
	public int loadSetupData() {
	// Loads sd the same way loadPosData loads pd; onCreate uses its return value 1 to compare the
	// grid with the saved board.
	int result = 0;
	String saveFileName = "/data/data/quaviza.unlimited_puzzle/setupSave.bin";
	FileInputStream fisFile;
	ObjectInputStream objInputStream;
	File saveFile = new File(saveFileName);
	if (saveFile.exists() == false) {
		result = 0;
	} else {
    		try {
				fisFile = new FileInputStream(saveFileName);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return result;
			}
    		try {
				objInputStream = new ObjectInputStream(fisFile);
			    while (fisFile.available() > 0) {
			    	sd = (SetupData) objInputStream.readObject();
			    }
		        objInputStream.close();
				
			} catch (IOException e) {
				e.printStackTrace();
				return result;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		    try {
				fisFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		    result = 1;
		}
		
		return result;
	 }

	//根據圖片型態取得分數
	public int getScoreByType(int fType, int fRollType) {
		// The base score is 15 plus a random 0 to 5, so 15 to 20. With rotation on, 3x3 adds 10,
		// 4x4 adds 20, 5x5 adds 30, 6x6 triples it and 7x7 quadruples it; for example, a base of
		// 17 on 6x6 gives 51. With rotation off, any grid scores 15 to 20.
		int tScore = 15;
	    Random rand = new Random(); 
	    int tRan = rand.nextInt(6);
	    tScore = tScore + tRan;
	    if (fRollType == 1) {
			if (fType == 3) {
				tScore = tScore + 10;
			} else if (fType == 4) {
				tScore = tScore + 20;
			} else if (fType == 5) {
				tScore = tScore + 30;
			} else if (fType == 6) {
				tScore = tScore * 3;
			} else if (fType == 7) {
				tScore = tScore * 4;
			} 
	    }
		return tScore;
	}
	   
	//依分數類別寫入目前分數
	public void writeScore(int fType, int value) throws IOException {
		// Each grid size from 3 to 7 has its own score file and backup; any other type uses the
		// 3x3 names. The file holds one value framed by start and end tags.
		String tFileName = "/data/data/quaviza.unlimited_puzzle/score3.bin";
		String tFileNameBack = "/data/data/quaviza.unlimited_puzzle/score3b.bin";
		String tTagStart = "<score3>";
		String tTagEnd = "<score3_end>";
		
		if (fType == 3) {
			tFileName = "/data/data/quaviza.unlimited_puzzle/score3.bin";
			tFileNameBack = "/data/data/quaviza.unlimited_puzzle/score3b.bin";
			tTagStart = "<score3>\n";
			tTagEnd = "<score3_end>\n";
		} else if (fType == 4) {
			tFileName = "/data/data/quaviza.unlimited_puzzle/score4.bin";
			tFileNameBack = "/data/data/quaviza.unlimited_puzzle/score4b.bin";
			tTagStart = "<score4>\n";
			tTagEnd = "<score4_end>\n";
		} else if (fType == 5) {
			tFileName = "/data/data/quaviza.unlimited_puzzle/score5.bin";
			tFileNameBack = "/data/data/quaviza.unlimited_puzzle/score5b.bin";
			tTagStart = "<score5>\n";
			tTagEnd = "<score5_end>\n";
		} else if (fType == 6) {
			tFileName = "/data/data/quaviza.unlimited_puzzle/score6.bin";
			tFileNameBack = "/data/data/quaviza.unlimited_puzzle/score6b.bin";
			tTagStart = "<score6>\n";
			tTagEnd = "<score6_end>\n";
		} else if (fType == 7) {
			tFileName = "/data/data/quaviza.unlimited_puzzle/score7.bin";
			tFileNameBack = "/data/data/quaviza.unlimited_puzzle/score7b.bin";
			tTagStart = "<score7>\n";
			tTagEnd = "<score7_end>\n";
		}
		
		//先將舊檔複製一份, 然後刪除舊檔, 再建立新檔
	    File backFile = new File(tFileNameBack);
	    // The old backup is removed, the current file is copied over it, and only then is the
	    // current file replaced. If writing the new file fails, readScore can still fall back to
	    // the previous value.
	    if (backFile.exists()) {
	    	backFile.delete();
	    }
	    
		File scoreFile = new File(tFileName);
	    if (scoreFile.exists()) {
	    	FileAccess.Copy(tFileName, tFileNameBack);
	    	scoreFile.delete();
	    }
	    scoreFile.createNewFile();
	    RandomAccessFile randomFile = new RandomAccessFile(tFileName, "rw");
	    randomFile.seek(0);
	    randomFile.writeBytes(tTagStart);
	    randomFile.writeBytes("score=" + value + "\n");
	    randomFile.writeBytes(tTagEnd);
	    randomFile.close();

	}
	   
	//由分數類別取得目前分數
	public int readScore(int fType) throws IOException {
	  // Returns 0 when the main file is missing. Otherwise it takes the first score= line found
	  // within 200 lines after a matching start tag. If none is found (empty file, wrong header or
	  // no score line), the backup file is read the same way.
	  int tScore = 0;
      String readStr;
      String[] readValue;
      boolean reading = true;
      int count = 200;
      
      String tFileName = "/data/data/quaviza.unlimited_puzzle/score3.bin";
      String tFileNameBack = "/data/data/quaviza.unlimited_puzzle/score3b.bin";
      String tTagStart = "<score3>";
      String tTagEnd = "<score3_end>";
      boolean formBackFile = true;
      
      if (fType == 3) {
		tFileName = "/data/data/quaviza.unlimited_puzzle/score3.bin";
		tFileNameBack = "/data/data/quaviza.unlimited_puzzle/score3b.bin";
		tTagStart = "<score3>";
		tTagEnd = "<score3_end>";
      } else if (fType == 4) {
		tFileName = "/data/data/quaviza.unlimited_puzzle/score4.bin";
		tFileNameBack = "/data/data/quaviza.unlimited_puzzle/score4b.bin";
		tTagStart = "<score4>";
		tTagEnd = "<score4_end>";
      } else if (fType == 5) {
		tFileName = "/data/data/quaviza.unlimited_puzzle/score5.bin";
		tFileNameBack = "/data/data/quaviza.unlimited_puzzle/score5b.bin";
		tTagStart = "<score5>";
		tTagEnd = "<score5_end>";
      } else if (fType == 6) {
		tFileName = "/data/data/quaviza.unlimited_puzzle/score6.bin";
		tFileNameBack = "/data/data/quaviza.unlimited_puzzle/score6b.bin";
		tTagStart = "<score6>";
		tTagEnd = "<score6_end>";
      } else if (fType == 7) {
		tFileName = "/data/data/quaviza.unlimited_puzzle/score7.bin";
		tFileNameBack = "/data/data/quaviza.unlimited_puzzle/score7b.bin";
		tTagStart = "<score7>";
		tTagEnd = "<score7_end>";
	  } 
      
	  //開啟檔案
	  File scoreFile = new File(tFileName);
	  if (scoreFile.exists()) {
		  RandomAccessFile randomFile = new RandomAccessFile(tFileName, "rw");
		  randomFile.seek(0);
		  readStr = randomFile.readLine();
		  // An empty main file skips the loop, so formBackFile stays true and the backup is used.
		  if (readStr == null) {
			  reading = false;
		  }
		  if (readStr != null && readStr.matches(tTagStart)) {
			  while (reading) {
				 if (count <=0) break;
				 count--;
				 readStr = randomFile.readLine();
				 if (readStr == null) {
					 break;
				 }
				 if (readStr.matches(tTagEnd)) {
					 reading = false;
				 }
			     readValue = readStr.split("=");
			     if (readValue != null) {
			         if (readValue.length == 2) {
			        	 if (readValue[0].matches("score")) {
			        		 tScore = Integer.valueOf(readValue[1]);
			        		 formBackFile = false;
			        		 break;
			        	 }
			         }
			     } else {
			    	 reading = false;
			     }
			   }
		 }
		 randomFile.close();
		 
		 reading = true;
		 count = 200;
		 if (formBackFile) {
			 // Opening with rw creates an empty backup if none exists; readLine then returns null
			 // and the score stays 0.
			 randomFile = new RandomAccessFile(tFileNameBack, "rw");
			 randomFile.seek(0);
			 readStr = randomFile.readLine();
			 if (readStr != null) {
				 if (readStr.matches(tTagStart)) {
					  while (reading) {
						  if (count <=0) break;
						  count--;
						  readStr = randomFile.readLine();
						  if (readStr == null) {
							  break;
						  }
						  if (readStr.matches(tTagEnd)) {
							  reading = false;
						  }
						  readValue = readStr.split("=");
						  if (readValue != null) {
							  if (readValue.length == 2) {
								  if (readValue[0].matches("score")) {
									  tScore = Integer.valueOf(readValue[1]);
									  break;
								  }
							  }
						  } else {
					    	 reading = false;
						  }
					  }
				 }
				 randomFile.close();
			 }
		 }
	 				
	  }

	  return tScore;
	}
	
	/**
	 * Creates the list with its header line on first use, then appends one Path= line for the
	 * given file. It returns 1 even when the append fails, since that error is only printed.
	 */
	public int addOnePathToLocalPicList(String fPathName) throws IOException {
      String picListFileName = "/sdcard/quaviza.unlimited_puzzle/" + "pic_list.bin";
	  File picListFile = new File(picListFileName);
      if (!(picListFile.exists())) {
      	picListFile.createNewFile();
	  	RandomAccessFile randomFile = new RandomAccessFile(picListFileName, "rw");
	  	long fileLength = randomFile.length();
	  	randomFile.seek(fileLength);
	  	randomFile.writeBytes("<LocalPicList>\n");
	  	randomFile.close();
      } 
	  try {          	
     	//開啟檔案加上一筆圖片路徑
	    	RandomAccessFile randomFile = new RandomAccessFile(picListFileName, "rw");
    		long fileLength = randomFile.length();
	     	randomFile.seek(fileLength);
	     	randomFile.writeBytes("Path=" + fPathName + "\n");
	        randomFile.close();
	      } catch (IOException e) {
		       e.printStackTrace();
    	   	}
	  	
	  		return 1;
  	
		 }

	/**
	 * Deletes the drop list and recreates it holding only its header line.
	 */
	public void delDropImageBin() throws IOException {
	String dropFileName = "/data/data/quaviza.unlimited_puzzle/drop.bin";
	File file = new File(dropFileName);
	file.delete();
	File dropFile = new File(dropFileName);
	dropFile.createNewFile();
    RandomAccessFile randomFile = new RandomAccessFile(dropFileName, "rw");
    randomFile.writeBytes("<DropPicList>\n");
    randomFile.close();
	}
 
 	/**
 	 * Fetches the status page and returns true only when the body is exactly the expected marker,
 	 * with or without one trailing newline; any exception such as a timeout or no network gives
 	 * false.
 	 */
 	boolean getQuavizaIndex() {
 		boolean found = true; 
 		try { 
 			String respHtml = executeHttpGetWithTimeout("http://check.puzzle-status.example/serverok.html");
 			if (respHtml.matches("serverok") || respHtml.matches("serverok\n")) {
 				return found; 
 			} else {
 				return false;
 			} 
 		} catch (Exception e) { 
 			e.printStackTrace(); 
 		} 

 		return false; 
 	}
 	
	/**
	 * Same check as getQuavizaIndex against the index page and its own marker; callers use it to
	 * decide whether network features can open.
	 */
	boolean getIndex() { 
		boolean found = true; 
		try { 
			String respHtml = executeHttpGetWithTimeout("http://db.puzzle-index.example/index.html");
			if (respHtml.matches("dsgate") || respHtml.matches("dsgate\n")) {
				return found; 
			} else {
				return false;
			} 

		} catch (Exception e) { 
			e.printStackTrace(); 
		} 

		return false; 
	} 

  	/**
  	 * Blocks the calling thread for up to 20 s to connect and up to 20 s for each read. The
  	 * request runs on a worker thread, as Android allows no network access on the UI thread.
  	 */
  	public String executeHttpGetWithTimeout(final String fUrl) throws Exception
	 { 
	 	return at.waitForWorker(new Callable<String>() {
	 		public String call() throws Exception {
	 	                HttpGet httpGet = new HttpGet(fUrl);
	
		              // A new client with 20-second connect and read timeouts is built for each
		              // request.
		              HttpParams httpParameters = new BasicHttpParams();
		              int timeoutConnection = 20000;
		              HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		              int timeoutSocket = 20000;
		              HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		              DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		              HttpResponse response = null;
		         
		         
		              // execute throws on connection and timeout errors, but not on error
		              // statuses; the body of any status is returned as text.
		              response = httpClient.execute(httpGet); 
	         
			          return EntityUtils.toString(response.getEntity()); 
	 		}
	 	});
	 }
  	
	 
  	/**
  	 * Runs on the calling thread with the client's default timeouts and returns the body of any
  	 * status as text.
  	 */
  	public String executeHttpGet(String fUrl) throws Exception { 
 		 HttpClient client = new DefaultHttpClient(); 
		 HttpGet request = new HttpGet(fUrl); 
		 HttpResponse response = client.execute(request); 
		 return EntityUtils.toString(response.getEntity()); 
	 } 
	 
  	 /**
  	  * Uploads a file from the app's external folder as a chunked binary POST, with the user id as
  	  * a query parameter. HTTP/1.1 is set because chunked bodies need it, and the 90-second socket
  	  * timeout allows for slow uploads.
  	  */
  	 public void putPic2Net(String fPutFileName, String fUserID) throws ParseException, IOException {
		 
		 String tUrlStr = "http://upload.puzzle-status.example/tomcat/up/" +
		 	"*.putpic" +  "?type=1" + "&user_id=" + fUserID;
		 	    DefaultHttpClient httpclient = new DefaultHttpClient();
		 	    httpclient.getParams().setParameter(
		 	    		"http.protocol.version", HttpVersion.HTTP_1_1); 
		 	    httpclient.getParams().setParameter(
		 	    		"http.socket.timeout", new Integer(90000)); 

		 	    HttpPost httppost = new HttpPost(tUrlStr);
		 	    String putFile = "/sdcard/quaviza.unlimited_puzzle/" + fPutFileName;

			 	File file = new File(putFile);
			    // If the file does not exist, nothing is sent; a failed request is only printed
			    // and leaves response null.
			    if (file.exists()) {
			    	FileEntity bin = new FileEntity(file,"binary/octet-stream");//做真的二進位上傳用
			      	    bin.setChunked(true);
			    		httppost.setEntity(bin);
				    	HttpResponse response = null;
						try {
							response = httpclient.execute(httppost);
						} catch (Exception e) {
							e.printStackTrace();
						}
					    if (response != null) {        
					          int resultCode = response.getStatusLine().getStatusCode();
					          // On status 200, the response body is read and compared with the
					          // expected reply.
					          if (resultCode == 200) {
								EntityUtils.toString(response.getEntity()).matches("put pic ok");
					          }
					    }
					 } 

	 }

	 public void getPic4Net() {
	  }
 	   
 	  //檢查是否完成
 	public boolean checkPieceComplete() {
       	// True only when every cell holds the piece with its own index and every direction is 0;
       	// both loops run to the end even after a mismatch.
       	boolean checkOK =true;
       	for (int i = 0; i < allPieceNum; i++) {
   			if (pd.puzzlePos[i] != i) {
   				checkOK = false;
   			}
       	}
   		for (int i = 0; i < allPieceNum; i++) {
   			if (pd.puzzleDir[i] != 0) {
   				checkOK = false;
   			}
       	}
   		

		return checkOK;
       }
       
	//畫布
	class DrawPlanThread extends Thread {
        
        /** Handle to the surface manager object we interact with */
        private SurfaceHolder _surfaceHolder;
        private MainPlan mainMap;
        
        /**
         * volatile so that setRunning(false) from the UI thread is seen by the loop and the thread
         * ends.
         */
        private volatile boolean _run = false;

        public DrawPlanThread(SurfaceHolder surfaceHolder, 
        		MainPlan map) {
                _surfaceHolder = surfaceHolder; 
                mainMap = map;
        }

        public void setRunning(boolean run) { 
                _run = run;
        }

        /**
         * Draws frames back to back for as long as the running flag is set. When no canvas is
         * available, such as before the surface is ready, it waits 500 ms. The canvas is posted in
         * finally so the surface is released even if onDraw throws.
         */
        @Override
        public void run() {
        	Canvas c;
            while (_run) { 
                     c = null;
                     try {
                             c = _surfaceHolder.lockCanvas(null);
                             synchronized (_surfaceHolder) {
                                     if (c != null) mainMap.onDraw(c);
                                     else {
                                     	try {
											sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										} 
                                     }
                             }
                     } finally {
                             if (c != null) _surfaceHolder
                                             .unlockCanvasAndPost(c);
                     }
           }
        }
	}
	
   	/**
   	 * A SurfaceView drawn by its own thread rather than by the view system; it registers itself as
   	 * the holder callback so the thread starts and stops with the surface.
   	 */
   	class MainPlan extends SurfaceView implements SurfaceHolder.Callback {
   		
		private DrawPlanThread drawplanThread;
		Bitmap titleBmp;
		boolean willRreturn = true;
		
		/**
		 * Last touch position, which drawPieceByIPos uses to draw the dragged piece under the
		 * finger.
		 */
		private int mx = 0, my = 0;

	    boolean drawMsgEnable = false; 
	    String drawMsgStr = "";
	    
	    private int buttonFontSize = 12;
	    private int titleFontSize = 12;
	    private int tValue = 0;
	    /**
	     * While true, onDraw draws nothing; createNewGame sets it around the rebuild of piece
	     * bitmaps and arrays.
	     */
	    private boolean stopDraw = false;
	    private String strFunction;
	    private String strOriginPic;
	    private String strExit;
	    
		/**
		 * Needs the button and title rectangles to be set before it runs, because it fits font
		 * sizes to them.
		 */
		public MainPlan(Context context) {
			super(context);

            getHolder().addCallback(this);
            
            //抓字串
            strFunction = getString(R.string.m_function);
            strOriginPic = getString(R.string.m_origin_pic);
            strExit = getString(R.string.m_exit);

			//抓字型
            buttonFontSize = at.findFitTextSize(strFunction, rectButtonSetup, 0.7);
            // The button font is the smallest size that fits any of the three labels at 0.7 of its
            // button, so all three share one size.
            tValue = at.findFitTextSize(strOriginPic, rectButtonOKPic, 0.7);
			if (buttonFontSize > tValue) {
				buttonFontSize = tValue;
			}
            tValue = at.findFitTextSize(strExit, rectButtonSaveExit, 0.7);
			if (buttonFontSize > tValue) {
				buttonFontSize = tValue;
			}
			// The title font is fitted to a six-digit score string, so ordinary scores stay inside
			// the title bar.
			String tAssumeScoreStr = getStrByName(R.string.m_score) + "<" + scoreType + "X" + scoreType + ">: " + "999999";
			titleFontSize = at.findFitTextSize(tAssumeScoreStr, rectTitle, 0.8);
			
		}
		
		public void setStopDraw(boolean fStopDraw) {
			stopDraw = fStopDraw;
		}
		 
		//尋找拼圖點
	    private int findPosInRect(int fX, int fY) {
	    	// Returns the last cell containing the point, or -1 outside the board. Rect.contains
	    	// includes the left and top edges but not the right and bottom, so a point on a shared
	    	// edge belongs to exactly one cell.
	    	int tPos = -1;
			for (int i = 0; i < allPieceNum; i++) {
				if (rectPuzzle[i].contains(fX, fY) == true)
					tPos = i;
			}
	    	return tPos;
	    }
	    
	    //觸碰
	    @Override
	    public boolean onTouchEvent(MotionEvent event) {

		    // On press, a pending review prompt or a finished board takes the tap; otherwise
		    // buttons act, or a cell is grabbed. A move outside the grabbed cell turns the gesture
		    // into a drag. On release, a drag swaps two cells and a tap in rotation mode arms or
		    // flips a piece. After each swap or flip, a solved board is scored once; otherwise the
		    // board is saved.
		    mx = (int) event.getX();
		    my = (int) event.getY();
		    int tRet;
		    

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				
				//評論訊息
				if (showReview) {
					// The review prompt is shown once per launch; the flag is cleared so later
					// taps play normally.
					showGoodDialog();
					showReview = false;
					return true;
				}
				
				//重新遊戲
				if (pieceComplete) {
					showResumeDialog();
					return true;
				}
				
					//按鈕類解析
					if (rectButtonSetup.contains(mx, my) == true) {
						// Buttons mark touchOnlyDown so the matching release skips piece handling.
						commandSelect();
						touchOnlyDown =true;
					} else if (rectButtonOKPic.contains(mx, my) == true) {
						commandOKPic();
						touchOnlyDown =true;
					} else if (rectButtonSaveExit.contains(mx, my) == true) {
						commandSaveExit();
						touchOnlyDown =true;
					} else {
						// A press outside every cell sets the offsets to -1, so no piece is drawn
						// as dragged and the release is ignored.
						selectPos = findPosInRect(mx, my);
						srcPos = selectPos;
						if (selectPos != -1) {
							picDiffX = mx - rectPuzzle[selectPos].left; 
							picDiffY = my - rectPuzzle[selectPos].top;
						} else {
							picDiffX = -1;
							picDiffY = -1;
							touchOnlyDown = true;
						}
			            touchDown = true;
					}
				 
			}

			if (event.getAction() == MotionEvent.ACTION_UP) {
	            touchDown = false;
	            
	            if (touchOnlyDown == true) {
					touchOnlyDown = false;
					return true;
				}

				tRet = findPosInRect(mx, my);
				// A release outside the board sets both tRet and selectPos to -1, so it takes the
				// same-cell (tap) path with no cell selected.
				if (tRet == -1) {
					dragType = -1;
					selectPos = -1;
				}
				if (tRet == selectPos) {
					dragType = 1;
				} else {
					dragType = 0;
				}

	             
	            // dstPos is always a valid cell here, because the outside-release case was already
	            // sent down the tap path.
	            if (dragType == 0) { 
	            	dragType = -1;
	            	selectPos = -1;
	            	dstPos = tRet; 
	            	
	            	swapPiece(srcPos, dstPos);
	            	
	            	if (checkPieceComplete()) { 
	            		if (!scoreGet) {
	            			scoreGet = true;
	            			getScore = getScoreByType(scoreType, sd.rollType);
	            			nowScore = nowScore + getScore;
	            			try {
								writeScore(scoreType, nowScore);
							} catch (IOException e) {
								e.printStackTrace();
							}
	            		}
	            		pieceComplete = true;
	            		return true;
	            	} else {
	            		savePosData();
	            	}
	            } else if (dragType == 1) {
	            	// Two taps on the same cell flip it. For example, tapping cell 4 arms it and
	            	// shows the rotate icon; tapping 4 again toggles its direction; tapping 2
	            	// instead only disarms, and 2 is not armed.
	            	if (sd.rollType == 1) {
	            		if (selectRotate == true) {
	            			if (selectRotatePos == selectPos) {
	            				rotatePiece(selectRotatePos);
	            				
	                        	if (checkPieceComplete()) { 
	                        		if (!scoreGet) {
	                        			scoreGet = true;
	                        			getScore = getScoreByType(scoreType, sd.rollType);
	                        			nowScore = nowScore + getScore;
	                        			try {
	    									writeScore(scoreType, nowScore);
	    								} catch (IOException e) {
	    									e.printStackTrace();
	    								}
	                         		}
	                        		pieceComplete = true;
	                        		return true;
	                        	} else {
	                        		savePosData();
	                        	}
	            			}
	            			selectRotate = false;
	            		} else {
	            			selectRotate = true;
	            			selectRotatePos = selectPos;
	            		}
	            	}
	            	selectPos = -1;
	            }
			}
			
		    // Leaving the grabbed cell while moving makes the gesture a drag and cancels any armed
		    // rotation.
		    if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (touchOnlyDown == true) {
				} else {
		            tRet = findPosInRect(mx, my);
		            if (tRet != selectPos) { 
		            	dragType = 0;
		            	if (sd.rollType == 1) {
		            		selectRotate = false;
		            	}
		            }
				}
			}
		    
		    // Returning true for every action keeps this view receiving the rest of the gesture.
		    return true;
		    
	    }
	    
	    //負責畫面顯示
	    @Override
	    public void onDraw(Canvas canvas) {
			// Called by DrawPlanThread with the locked surface canvas. The order is black fill,
			// title, background, then the board content, with buttons and the score drawn last so
			// they stay on top.
			if (!stopDraw) {
	    			//畫背景 
	    			canvas.drawColor(Color.BLACK);
	    			canvas.drawBitmap(bmpm.title, null, rectTitle, null);
		            canvas.drawBitmap(bmpm.puzzleBG, null, rectBackGround, null);
		            
	    			if (pieceComplete) {
		            	//顯示完成畫面及得分
	    				Paint tPaint = new Paint();
	    				String scoreStr = getStrByName(R.string.m_get_score) + " " + getScore;
	    				tPaint.setColor(Color.argb(230,110,145,245));
	    				tPaint.setTextSize(32);
	    		        canvas.drawBitmap(bmpm.puzzleMainBmp, 
	    		            null, 
	    		            rectPuzzleLarge, null);
			            // Text sizes 32 and 40 are in pixels; the score line is drawn 46 pixels
			            // above the completion text, both centered on the board.
			            canvas.drawText(
			            		scoreStr,
			            		getButtonTextX(
			            				scoreStr, 
			            				tPaint, 
			            				rectPuzzleLarge), 
			            	    getButtonTextY(rectPuzzleLarge) - 46, 
			            	    tPaint);
			            tPaint.setTextSize(40);
			            canvas.drawText(
			            		getStrByName(R.string.m_complete),
			            		getButtonTextX(
			            				getStrByName(R.string.m_complete), 
			            				tPaint, 
			            				rectPuzzleLarge), 
			            	    getButtonTextY(rectPuzzleLarge), 
			            	    tPaint);
	    			} else {
			            if (showOKPic) {
			            	//畫出簡易解圖
				            canvas.drawBitmap(bmpm.puzzleMainBmp, 
				                null, 
				                rectPuzzleLarge, null);
				        } else {
				        	drawPieceByIPos(canvas);
				        }
	    			}
	    			drawCommandButton(canvas);
	    		    drawTitleScore(canvas);

			}
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) { 
            // A new thread is made each time the surface appears, because a finished Java thread
            // cannot be started again.
            drawplanThread = new DrawPlanThread(getHolder(), this); 
            drawplanThread.setRunning(true); 
            drawplanThread.start();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) { 
            // Stops the loop and waits for the thread to end, retrying after interrupts, so no
            // frame is drawn after the surface is gone.
            boolean retry = true; 
            drawplanThread.setRunning(false); 
            while (retry) { 
                     try { 
                             drawplanThread.join(); 
                             retry = false; 
                     } catch (InterruptedException e) { 
                     } 
             } 
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) { 
		}
    
	    //顯示圖塊的相關編號及方向
	    public void drawPieceInformation(Canvas fCanvas, int fNum, int fDir, int fX, int fY) {
	    	// Debug overlay, shown when StaticParam.debugPiece is set, that writes piece/direction
	    	// in red at the cell's top-left.
	    	Paint tPaint = new Paint();
	    	tPaint.setColor(Color.RED);
	    	tPaint.setTextSize(20);
	    	String informationStr = String.valueOf(fNum) + "/" + String.valueOf(fDir);
	    	fCanvas.drawText(informationStr, 
	    			fX, 
	    			fY + 20, 
	    			tPaint);
	    }
	    
	    //顯示圖塊
	    public void drawPieceByIDir(Canvas fCanvas, int fNum, int fX, int fY, int fDir, int fSeq) {
	    	//根據圖塊方向顯示
            if (fDir == 0) {
	            // fNum selects the piece bitmap, fX and fY give its top-left corner, and fSeq is
	            // the board cell compared with selectRotatePos. Direction 1 draws the flipped copy
	            // only when rotation is on; any other value draws the upright piece.
	            fCanvas.drawBitmap(bmpm.puzzlePBmp[fNum], 
	            		fX, 
	    				fY, null);
            	
            } else if (fDir == 1) {
	            if (sd.rollType == 1) {
		            fCanvas.drawBitmap(bmpm.puzzlePBmpR180[fNum], 
		            		fX, 
		    				fY, null);
	            }
            } else {
	            fCanvas.drawBitmap(bmpm.puzzlePBmp[fNum], 
	            		fX, 
	    				fY, null);
            }
			// The rotate icon is drawn over the armed cell, fitted into that piece's rectangle.
			if (selectRotate) {
				if (selectRotatePos == fSeq) {
					Rect tRectDst = new Rect(
							fX, 
							fY, 
							fX+bmpm.puzzlePBmp[fNum].getWidth(), 
							fY+bmpm.puzzlePBmp[fNum].getHeight());
					Rect tTempRect = at.findRect4ScalarRate(
							bmpm.rotateBMP.getWidth(), 
							bmpm.rotateBMP.getHeight(), 
							tRectDst, 
							0);
			        fCanvas.drawBitmap(bmpm.rotateBMP, 
			            null, 
			            tTempRect, 
			            null);
				}
			}
	    }

	    //顯示圖塊
	    public void drawPieceByIPos(Canvas fCanvas) {
	    	// Cell i shows piece pd.puzzlePos[i] at the cell's corner.
	    	int tNum; 
		      //拖拉類別0: 一般拖拉 -1: 無效 1: 進行單點旋轉 
              if (dragType == 0) {
				for (int i = 0; i < allPieceNum; i++) {
                    //抓下一個要顯示圖塊號碼
					tNum = pd.puzzlePos[i];
					drawPieceByIDir(fCanvas, 
							tNum, 
							rectPuzzle[i].left, 
							rectPuzzle[i].top, 
							pd.puzzleDir[i], 
							i);
					
					if (StaticParam.debugPiece) {
						drawPieceInformation(fCanvas, tNum, pd.puzzleDir[i], 
								rectPuzzle[i].left, 
								rectPuzzle[i].top);
					}
                }
                
                // During a drag, the grabbed piece is drawn a second time, last, at the finger
                // minus the grab offset, so it appears on top while its own cell still shows it
                // underneath.
                if (picDiffX != -1 && picDiffY != -1) {
                	//畫出正在拖拉的圖塊
                	tNum = pd.puzzlePos[srcPos];
                	drawPieceByIDir(fCanvas, 
						tNum, 
						mx - picDiffX, 
						my - picDiffY, 
						pd.puzzleDir[srcPos], 
						0);
					if (StaticParam.debugPiece) {
						drawPieceInformation(fCanvas, tNum, pd.puzzleDir[srcPos], 
								rectPuzzle[srcPos].left, 
								rectPuzzle[srcPos].top);
					}
                }
            } else if (dragType == 1) { 
                // After a tap and with no drag, the pieces are drawn in place only, without a
                // dragged copy.
                for (int i = 0; i < allPieceNum; i++) {
                    //抓下一個要顯示圖塊號碼
					tNum = pd.puzzlePos[i];
					drawPieceByIDir(fCanvas, 
							tNum, 
							rectPuzzle[i].left, 
							rectPuzzle[i].top, 
							pd.puzzleDir[i], 
							i);
					if (StaticParam.debugPiece) {
						drawPieceInformation(fCanvas, tNum, pd.puzzleDir[i], 
								rectPuzzle[i].left, 
								rectPuzzle[i].top);
					}
					
                }
            } else {
                for (int i = 0; i < allPieceNum; i++) {
                    //抓下一個要顯示圖塊號碼
					tNum = pd.puzzlePos[i];
					drawPieceByIDir(fCanvas, 
							tNum, 
							rectPuzzle[i].left, 
							rectPuzzle[i].top, 
							pd.puzzleDir[i], 
							i);
					

					if (StaticParam.debugPiece) {
				    	drawPieceInformation(fCanvas, tNum, pd.puzzleDir[i], 
								rectPuzzle[i].left, 
								rectPuzzle[i].top);
					}
					
                }
                
            }

	    }
	    
	    //顯示功能鍵
	    public void drawCommandButton(Canvas fCanvas)  {
			 // Stretches the button image into each of the three rectangles, then draws each label
			 // centered with a two-pixel shadow, using the shared font size fitted in the
			 // constructor.
			 int shadowLevel = 2;

			 Paint tPaint = new Paint();
			 Paint tPaint2 = new Paint();
			 tPaint.setColor(Color.BLACK);
             tPaint.setTextSize(buttonFontSize);
             tPaint2.setColor(Color.WHITE);
             tPaint2.setTextSize(buttonFontSize);
			//繪圖
             		fCanvas.drawBitmap(bmpm.commandButton, 
			                null, 
			                rectButtonSetup, null);
             		fCanvas.drawBitmap(bmpm.commandButton, 
			                null, 
			                rectButtonOKPic, null);
             		fCanvas.drawBitmap(bmpm.commandButton, 
			                null, 
			                rectButtonSaveExit, null);
			         							
					at.dwawTextWithShadow(
								fCanvas, 
								strFunction, 
								at.getButtonTextX(
									strFunction, 
									tPaint, 
									rectButtonSetup), 
						    	at.getButtonTextY(
						    			tPaint, 
						    			rectButtonSetup), 
						    	tPaint, 
						    	tPaint2, 
						    	shadowLevel);
					at.dwawTextWithShadow(
								fCanvas, 
								strOriginPic, 
								at.getButtonTextX(
									strOriginPic, 
									tPaint, 
									rectButtonOKPic), 
						    	at.getButtonTextY(
						    			tPaint, 
						    			rectButtonOKPic), 
						    	tPaint, 
						    	tPaint2, 
						    	shadowLevel);
					at.dwawTextWithShadow(
								fCanvas, 
								strExit, 
								at.getButtonTextX(
									strExit, 
									tPaint, 
									rectButtonSaveExit), 
						    	at.getButtonTextY(
						    			tPaint, 
						    			rectButtonSaveExit), 
						    	tPaint, 
						    	tPaint2, 
						    	shadowLevel);

       }
	   
	   //顯示主題共用資訊
	    public void drawTitleScore(Canvas fCanvas) {
			 int shadowLevel = 2;
			 Paint tPaint = new Paint();
			 Paint tPaint2 = new Paint();
			 tPaint2.setColor(Color.BLACK);
	         tPaint2.setTextSize(titleFontSize);
	         tPaint.setColor(Color.RED);
	         tPaint.setTextSize(titleFontSize);
	         
	    	// Produces text such as label<4X4>: 120, placed one sixteenth of the screen width from
	    	// the title's left edge.
	    	String tScoreStr = 
	    			getStrByName(R.string.m_score) + "<" + scoreType + "X" + scoreType + ">: " + nowScore;
	    	at.dwawTextWithShadow(
					fCanvas, 
					tScoreStr, 
					rectTitle.left + sp.lcdWidth / 16, 
			    	at.getButtonTextY(
			    			tPaint, 
			    			rectTitle), 
			    	tPaint, 
			    	tPaint2, 
			    	shadowLevel);
	    }

	    //文字XY位置調整
	    private int getButtonTextX(String fStr, Paint fPaint, Rect fButtonRect) {
	    	// Centers text horizontally. For example, a 200-pixel-wide text in a rectangle from 12
	    	// to 468 starts at 12 + (456 - 200) / 2 = 140.
	    	int tX = 0;
	    	int tButtonWidth = fButtonRect.right - fButtonRect.left;
	    	float tMeasureWidth = fPaint.measureText(fStr, 0, fStr.length());
	    	tX = (int) (fButtonRect.left + (tButtonWidth - tMeasureWidth) / 2.0F);
	    	return tX;
	    }
	    
	    /**
	     * Puts the baseline one third of the height above the bottom. For example, a rectangle
	     * from 80 to 720 gives 720 - 640 / 3 = 507.
	     */
	    private int getButtonTextY(Rect fButtonRect) {
	    	int tY = 0;
	    	int tButtonHeight = fButtonRect.bottom - fButtonRect.top;
	    	tY = fButtonRect.bottom - tButtonHeight / 3;
	    	return tY;
	    }

	}

}
