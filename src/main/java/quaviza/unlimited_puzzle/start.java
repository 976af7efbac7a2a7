/*
 * The main menu: onCreate measures the screen, loads and scales the menu bitmaps, and lays out
 * three button rectangles before building the MainPlan surface view, whose constructor sizes its
 * font from those rectangles. While the surface exists, a DrawPlanThread repaints MainPlan in a
 * loop. A touch released on a button opens the new-game dialog, resumes a saved game when
 * postion.bin exists, or opens About. Starting a new game deletes the save, copies 28 bundled
 * pictures to the SD card once (guarded by the firstPic.bin marker), and then launches GridImage.
 */
package quaviza.unlimited_puzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Start game Menu (main menu) */

public class start extends Activity {
	private DisplayMetrics dm;
	StaticParam sp;
	MainPlan drawPlan;
	ATools at;
	
	BMPManager bmpm;
	
	Rect rectStartGame;
	Rect rectContiune;
	Rect rectAbout;
	
	/**
	 * The JPEG names and pic_list.bin are appended straight onto this prefix, so it must end with
	 * a slash.
	 */
	String localDataPath = "/sdcard/quaviza.unlimited_puzzle/";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	
    	// These helpers must exist before loadBMP and calSysRectByLCDSize run, because both write
    	// into bmpm or call at.
    	sp = new StaticParam();
    	at = new ATools();
    	bmpm = new BMPManager();
    	
    	// requestWindowFeature only takes effect before any setContentView call, which is why it
    	// comes ahead of the layout calls below.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);                

        sp.lcdWidth = dm.widthPixels;
        sp.lcdHeight = dm.heightPixels;
        // The window is made full screen above, so no status bar offset is applied to the button
        // layout and getStatusHeight is not consulted.
        sp.statusBarHeight = 0;
               
        // Order matters: the rectangle layout reads the button bitmaps' sizes, and the MainPlan
        // constructor reads the rectangles, so both must be done before drawPlan is created.
        loadBMP();               
        calSysRectByLCDSize(sp.statusBarHeight, sp.lcdWidth, sp.lcdHeight);
        	        
        super.onCreate(savedInstanceState);
        // This layout is replaced at once by the drawPlan view on the next call.
        setContentView(R.layout.start_game);        
        drawPlan = new MainPlan(this);
        setContentView(drawPlan);
        
        // Create File doesn't exists
    	String testFileName = "/data/data/quaviza.unlimited_puzzle/version1";
    	File testFile = new File(testFileName);
    	
		// The version1 marker is missing only on the first launch that runs this code. Deleting
		// firstPic.bin then makes checkFirstPicCP return true on the next new game, so the
		// pictures are copied again. File.delete just returns false when a file is absent.
		if(!testFile.exists()) {
			try {
				testFile.createNewFile();								
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Delete OLD version file
			String tFileName1 = "/data/data/quaviza.unlimited_puzzle/postion.bin";
	    	File delFile1 = new File(tFileName1);
	    	delFile1.delete();
	    	String tFileName2 = "/data/data/quaviza.unlimited_puzzle/firstPic.bin";
	    	File delFile2 = new File(tFileName2);
	    	delFile2.delete();
		}
    }    
    
    /** Get Status Bar Height */
    public int getStatusHeight() {
    	Rect frame = new Rect();
		
    	// The visible display frame starts below the status bar, so its top y equals the bar's
    	// height.
    	getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);  //Get Stauts Bar Height
    	return frame.top;    	
    }
    
    public void loadBMP() {    	    	
    	Bitmap tbmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.menu_bg);
    	// Only the background is stretched to the screen size so that drawing it at 0,0 covers the
    	// surface; the button bitmaps keep their size and are scaled into their rectangles when
    	// drawn.
    	bmpm.menuBackGround = at.resizeBMP(tbmp, sp.lcdWidth, sp.lcdHeight);
    	
    	bmpm.menuButton1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.menu_button);
    	bmpm.menuButton2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.menu_button_2);
    }
    
    public void calSysRectByLCDSize(int fStatusBarHeight, int fW, int fH) {
    	// The screen is split into a 40 by 40 grid, and each button box is 20 columns by 5 rows.
    	// For example, at 480x800 with no status bar the blocks are 12x20 and each box is 240x100;
    	// Start sits at (240,400), Continue at (240,520) and About at (0,640). Integer division
    	// leaves the remainder pixels unused at the right and bottom.
    	int blockWidth = fW / 40;
    	int blockHeight = (fH - fStatusBarHeight) / 40;
    	
    	int baseW = blockWidth * 20;
    	int baseH = blockHeight * 5;
    	
    	int baseX = blockWidth * 20;
    	int baseY = fStatusBarHeight + blockHeight * 20;    	    	
    	Rect tTempRect = new Rect(baseX, baseY, baseX + baseW, baseY + baseH);
        // The box is passed together with the button bitmap's width and height, so the final
        // rectangle comes from at.findRect4ScalarRate rather than being the box itself.
        rectStartGame = at.findRect4ScalarRate(bmpm.menuButton1.getWidth(), bmpm.menuButton1.getHeight(), tTempRect, 0);        
        
        baseX = blockWidth * 20;
        baseY = fStatusBarHeight + blockHeight * 26;
        tTempRect = new Rect(baseX, baseY, baseX + baseW, baseY + baseH);
        rectContiune = at.findRect4ScalarRate(bmpm.menuButton1.getWidth(), bmpm.menuButton1.getHeight(), tTempRect, 0);
        
        // About is placed in the left half of the screen, while the other two buttons share the
        // right half.
        baseX = blockWidth * 0;
        baseY = fStatusBarHeight + blockHeight * 32;
        tTempRect = new Rect(baseX, baseY, baseX + baseW, baseY + baseH);
        rectAbout = at.findRect4ScalarRate(bmpm.menuButton2.getWidth(), bmpm.menuButton2.getHeight(), tTempRect, 0);
    }    
    
    //=================Begin getString by Name =========================
    
    /** Get String by String Name ID **/
	public String getStrByName(int fID)
	{			
		String tStr = getString(fID);		

		return tStr;			
	}
    
	public void createDir(String fDirName) throws IOException {
		// Create Local Data Path DIR
		File tFile = new File(fDirName);
		// mkdir creates only the last directory level and its result is ignored, so a missing
		// parent directory leaves the path uncreated without any error.
		if(!tFile.isDirectory()) {
			tFile.mkdir();
		}
	}
	
    //=========Copy First Pic to SDcard======================
    boolean checkFirstPicCP() {
    	// Create File doesn't exists
    	String firstPicFileName = "/data/data/quaviza.unlimited_puzzle/firstPic.bin";
    	File firstPicFile = new File(firstPicFileName);
    	
		// Returns true only when the marker is absent, and creates it in the same step, so the
		// copy runs once. It still returns true if creating the marker fails, and then the next
		// new game copies again.
		if(!firstPicFile.exists()) {
			try {
				firstPicFile.createNewFile();								
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		}else {
			return false;			
		}
	}
    
    /**
     * The file name is relative to localDataPath, and quality is Bitmap.compress's 0 to 100 JPEG
     * quality. createNewFile throws if the directory does not exist. Failures of flush and close
     * are only printed, so the caller is not told of them.
     */
    public void saveBitmap2JPEG(String fFileName, Bitmap fBitmap, int quality) throws IOException {
    	String saveFile = localDataPath + fFileName;
    	File f = new File(saveFile);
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
     * The first call creates the file with a <LocalPicList> header line. Each call then appends
     * one Path= line by seeking to the end. Write failures after creation are printed rather than
     * thrown, and the method always returns 1.
     */
    public int addOnePathToLocalPicList(String fPathName) throws IOException {
    	
    	String picListFileName = localDataPath + "pic_list.bin";
    	
    	File picListFile = new File(picListFileName);    	    	   
    				
    	if(!picListFile.exists()) {
    		picListFile.createNewFile();
    			    		
    		RandomAccessFile randomFile = new RandomAccessFile(picListFileName, "rw");
    		
    		long fileLength = randomFile.length();  		
    		randomFile.seek(fileLength);
    		randomFile.writeBytes("<LocalPicList>\n");
    		randomFile.close();
    	}
    	
		try {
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
     * pic_list.bin is deleted first so the list is rebuilt, not appended to with duplicate paths.
     * The loop reads 28 drawables by offset from default_000001, so their resource IDs must be
     * consecutive. Because tCount is incremented before use, the files are named default_2.jpg to
     * default_29.jpg.
     */
    void cpFirstPic2SD() throws IOException {
    	int tCount = 1;
    	String picListFileName = localDataPath + "pic_list.bin";
    	
    	File picListFile = new File(picListFileName);
    	picListFile.delete();
    	    	
    	for(int i = 0; i <= 27; i ++) {
    		tCount ++;
    			
    		String tLocalJPGStr = "default_" + tCount + ".jpg";
    		Bitmap tTempBMP = BitmapFactory.decodeResource(this.getResources(), R.drawable.default_000001 + i);
    			    			
    		// System.gc is requested after every fifth decode to free earlier bitmaps while the
    		// loop allocates new ones.
    		if(i == 5 || i == 10 || i == 15 || i == 20 || i == 25) System.gc();
    			
    		// Save to SD card
    		saveBitmap2JPEG(tLocalJPGStr, tTempBMP, 90);
    			
    		// Update File for each pic to config file "pic_list.bin"
   			String tLocalJPGPath = localDataPath + tLocalJPGStr;
   					
   			addOnePathToLocalPicList(tLocalJPGPath);
   			
    	}
    		    	
    }
    //=========END: Copy First Pic to SDcard======================
    
    /** Resume from history **/
    public void showResumeDialog() {
    	// setCancelable(false) stops the back key from dismissing the dialog, so the user must
    	// choose OK or Cancel; Cancel only closes it.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);    	
     	
    	builder.setMessage(getStrByName(R.string.m_start_game_will_cover_your_old_game_save_file))
    	       .setCancelable(false)
    	       .setPositiveButton(getStrByName(R.string.m_ok), new DialogInterface.OnClickListener() {
    	           @Override
    	           public void onClick(DialogInterface dialog, int id) {    	        	   
    	        	   String tFileName = "/data/data/quaviza.unlimited_puzzle/postion.bin";
    	        	   File saveFile = new File(tFileName);
    	        	   // Removing the save makes Continue do nothing until the game writes a new
    	        	   // postion.bin.
    	        	   saveFile.delete();
    	        		
    				   // Create Local Data Path 
    				   try {
    					  // The SD directory must exist before cpFirstPic2SD, because
    					  // saveBitmap2JPEG does not create it.
    					  createDir(localDataPath);
    				   } catch (IOException e) {
    					  e.printStackTrace();
    				   }    	        	   
    	        	   
    				   // Check First Time copy Bitmap to SD
    				   if(checkFirstPicCP()) { 	    				
    			    		try {
    							cpFirstPic2SD();
    						} catch (IOException e) {
    							e.printStackTrace();
    							// the next Start copies them again
    							new File("/data/data/quaviza.unlimited_puzzle/firstPic.bin").delete();
    						}
    			    	} 
    				   
    	        	   
    	        	   dialog.cancel();
    	        	 
	  	        		Bundle bundleToGamePlan = new Bundle();
	  	        		// GridImage receives Grid_MODE 0, while the Continue path sends
	  	        		// SELECT_MODE 1 to unlimited_puzzle.
	  	        		bundleToGamePlan.putInt( "Grid_MODE", 0);				//In New Game(0) or Continue Game(1)
	  	        		Intent StartGameIntent = new Intent(start.this, GridImage.class);
	  	        		StartGameIntent.putExtras(bundleToGamePlan);
	  	        		startActivity(StartGameIntent);
    	           }
    	       })
    	       .setNegativeButton(getStrByName(R.string.m_cancel), new DialogInterface.OnClickListener() {
    	           @Override
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       });
    	AlertDialog alert = builder.create();
    	alert.show();    
    } 
    
    
    /** Plan Thread **/
    class DrawPlanThread extends Thread {
    	/**
    	 * Each instance draws into one holder, and MainPlan creates a new one every time the
    	 * surface is created.
    	 */
    	public DrawPlanThread(SurfaceHolder surfaceHolder, MainPlan map) {
    		_surfaceHolder = surfaceHolder;
    		mainMap = map;
    	}
    	
    	public void setRunning(boolean run)
    	{ 
    		_run = run; 
    	}
    	
    	@Override
    	public void run() {
    		Canvas c;
    		// There is no sleep, so frames are redrawn as fast as lockCanvas returns a canvas.
    		while (_run) {
    			c = null;
    			
    			// lockCanvas can return null, so the canvas is drawn and unlocked only when it was
    			// locked. The finally block posts the frame even if onDraw throws.
    			try {
    				c = _surfaceHolder.lockCanvas(null); //Lock Canvas
    				// The holder serves as the lock, so drawing does not overlap other code that
    				// synchronizes on the same holder.
    				synchronized (_surfaceHolder) {
    					if(_run && c != null)
    						mainMap.onDraw(c);
    				}
    			} finally {
    				if(c != null) _surfaceHolder.unlockCanvasAndPost(c); //Unlock Canvas
    			}
    		}
    	}
    	
    	private SurfaceHolder _surfaceHolder;    	
    	private MainPlan mainMap;	//The view drawn by this thread
    	/**
    	 * volatile lets setRunning(false), called from the UI thread in surfaceDestroyed, be seen
    	 * by the loop in run.
    	 */
    	private volatile boolean _run = false;
    }
    
    
    /** Draw Main Plan */
    class MainPlan extends SurfaceView implements SurfaceHolder.Callback {
    	private DrawPlanThread drawplanThread;

    	private String strStartGame;
    	private String strContinue;
    	private String strAbout;
    	
    	/**
    	 * These hold the coordinates of the last touch event.
    	 */
    	private int mx = 0;
    	private int my = 0;
    	private boolean touchDown = false;
    	
    	/** Font size that fits all button labels */
    	private int fitFontSize = 12;
    	/**
    	 * tValue holds each label's candidate font size before the smaller one is kept.
    	 */
    	int tValue = 0;
    	
        public MainPlan(Context context) {
            super(context);
            getHolder().addCallback(this);                         
         
            strStartGame = getString(R.string.m_start_game); 
            strContinue = getString(R.string.m_continu_game); 
            strAbout = getString(R.string.m_about); 
            
            // Calculate fitFontSize for all buttons and save
            fitFontSize = at.findFitTextSize(strStartGame, rectStartGame, 0.7);

            tValue = at.findFitTextSize(strContinue, rectContiune, 0.7);
            // Keeping the minimum gives all three labels one shared size that fits every button.
            if(fitFontSize > tValue) fitFontSize = tValue;

            tValue = at.findFitTextSize(strAbout, rectAbout, 0.7);
            if(fitFontSize > tValue) fitFontSize = tValue;
        }
        
        /**
         * The checks run in order, so if rectangles overlapped, Start Game would win, then
         * Continue.
         */
        private int findbuttonType(int fX, int fY) {
       	 	int ret = 0;
       	 	//menuButtonType 0:NoMatch 1:StartGame 2:Continue 3:About
        	   
       	 	if(rectStartGame.contains(fX, fY)) { ret = 1; }
       	 	else if(rectContiune.contains(fX, fY)) { ret = 2; }
       	 	else if(rectAbout.contains(fX, fY)) { ret = 3; }
        	   
       	 	return ret;
        }
        
        
        /** Touch Event function For Class mainthread ... */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
        	int ret = 0;
           mx = (int)event.getX();
           my = (int)event.getY();                      
           
           // Only a release is checked against the buttons; down and move events leave ret at 0,
           // so each tap acts once.
           if(event.getAction() == MotionEvent.ACTION_UP) {
          	 ret = findbuttonType(mx, my);
           }
           if(ret == 1) {	//MainWindow ---> StartGame                      
       			showResumeDialog();
           } else if(ret == 2) {
        	   String tFileName = "/data/data/quaviza.unlimited_puzzle/postion.bin";
        	   File saveFile = new File(tFileName);
        	   // Continue does nothing when there is no saved position.
        	   if(!saveFile.exists()) return true;
			    
        	 Bundle bundleToGamePlan = new Bundle();
       		 bundleToGamePlan.putInt( "SELECT_MODE", 1);				//In New Game(0) or Continue Game(1)
       		 Intent ContinueGameIntent = new Intent(start.this, unlimited_puzzle.class);
       		 ContinueGameIntent.putExtras(bundleToGamePlan);
       		 startActivity(ContinueGameIntent);
           } else if(ret == 3) {	//MainWindow ---> About
        	  Intent aboutIntent = new Intent(start.this, About.class);
        	  startActivity(aboutIntent);
           }
           
           // Returning true for every event keeps the view receiving the move and up events that
           // follow a down.
           return true;
        }
        
        
        /** Draw Content on the Map */
        @Override
        public void onDraw(Canvas fCanvas) {
       	 	
       	 	int shadowLevel = 1;
       	 	
       	 	// Both paints share fitFontSize so the two text layers drawn by dwawTextWithShadow
       	 	// line up; only their colours differ.
       	 	Paint tPaint = new Paint();        	 	        	               	                          	 	      	        	
       	 	Paint tPaint2 = new Paint();
       	 	
			tPaint2.setColor(Color.WHITE);
			tPaint2.setFakeBoldText(true);
			tPaint2.setTextSize(fitFontSize);			
			
			tPaint.setColor(Color.rgb(27, 92, 114));
			tPaint.setFakeBoldText(true);                          		
			tPaint.setTextSize(fitFontSize);
			
			// The surface is filled with black before the background is drawn, so any area the
			// background does not cover is black rather than the previous frame.
			fCanvas.drawColor(Color.BLACK);
							
			fCanvas.drawBitmap(bmpm.menuBackGround, 0, 0, null);
			
        	// A null source rectangle draws the whole button bitmap, scaled into the target
        	// rectangle.
        	fCanvas.drawBitmap(bmpm.menuButton1, null, rectStartGame, null);
            fCanvas.drawBitmap(bmpm.menuButton1, null, rectContiune, null);
        	fCanvas.drawBitmap(bmpm.menuButton2, null, rectAbout, null);

            /** Draw All String */
        	at.dwawTextWithShadow(fCanvas, strStartGame, at.getButtonTextX(strStartGame, tPaint, rectStartGame), at.getButtonTextY(tPaint, rectStartGame), tPaint, tPaint2, shadowLevel);
        	at.dwawTextWithShadow(fCanvas, strContinue, at.getButtonTextX(strContinue, tPaint, rectContiune), at.getButtonTextY(tPaint, rectContiune), tPaint, tPaint2, shadowLevel);
        	at.dwawTextWithShadow(fCanvas, strAbout, at.getButtonTextX(strAbout, tPaint, rectAbout), at.getButtonTextY(tPaint, rectAbout), tPaint, tPaint2, shadowLevel);
        }
                       
        /** callback */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        	// A Thread cannot be started twice, so a new one is created each time the surface
        	// comes back.
        	drawplanThread = new DrawPlanThread(getHolder(), this);
        	drawplanThread.setRunning(true);
        	drawplanThread.start();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        	boolean retry = true;
        	// The loop is stopped first, then joined, retrying after an interrupt, so this method
        	// does not return while the thread may still lock the surface.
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
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
   }
}
