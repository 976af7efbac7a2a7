/*
 * An activity that pages through a server-side picture list four at a time, draws the pictures as
 * a 2x2 grid on a surface view, and lets the user save a picture to local storage ("get") or hide
 * it from later paging ("drop"). onCreate measures the screen, decodes the fixed bitmaps, computes
 * every rectangle, fetches the first page and fills the four tiles, then shows the surface with an
 * ad banner. The loaded page lives in parallel arrays indexed by page position, and nowViewerIdx
 * is a cursor into them. lastDoCommand records whether the last move went forward or backward, so
 * the next move can first re-align the cursor. A drawing thread repaints continuously while
 * commands clear the stopDraw flag only after the tiles are ready, and every move skips IDs listed
 * in a local drop file.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageViewer extends Activity  {
	/**
	 * Banner created and loaded in StartVersusPanel, then added to the layout beside the drawing
	 * surface.
	 */
	private AdView adView;
	BMPManager bmpm;
	/**
	 * Title and background areas, recomputed from the screen size by calSysRectByLCDSize.
	 */
	Rect rectBackGround, rectTitle;
	/**
	 * The four command buttons, laid out side by side along the bottom band.
	 */
	Rect rectButtonNext, rectButtonLast, rectButtonSort, rectButtonExit;
	/**
	 * Each array has four entries, one per tile (the "channel" 0 to 3): tiles 0 and 1 are the top
	 * row and tiles 2 and 3 the bottom row.
	 */
	Rect rectImage[], rectButtonGet[], rectButtonDrop[];
	ATools at;
	StaticParam sp;
	private DisplayMetrics dm;
	MainPlan drawPlan;
	/**
	 * Page size of the server list. A parsed page shorter than this is taken as the end of the
	 * list. It also sizes the per-entry arrays.
	 */
	int MAX_LIST_NUM = 50;
	/**
	 * picID and the arrays below are filled per position by parserCommandValue for the loaded page
	 * only. viewPicID holds the ID shown in each tile, with 0 meaning a placeholder, and get and
	 * drop are ignored on such a tile.
	 */
	Long picID[], viewPicID[];
	int picType[];
    String picAuthor[];        
    int picDownloadCount[];    
    int picLikeCount[];         
    String picDate[];
    String picSecUrl[];
    /**
     * ID label area in the top-left corner of each tile.
     */
    Rect rectImageID[];
    /**
     * When false, printf writes nothing.
     */
    boolean debugLog = false;
    /**
     * Directory for saved JPEGs and for the pic_list.bin index that lists them.
     */
    String localDataPath = "/sdcard/quaviza.unlimited_puzzle/";
    //-------------------------------            
    int type = 0;
    /**
     * Number of entries parsed into the current page; only positions 0 to picGetListIdx-1 hold
     * current data.
     */
    int picGetListIdx = 0;
    /**
     * Server offset just past the loaded page; getPicList returns the old offset plus the number
     * of entries parsed.
     */
    int picGetStartOffset = 0;
    /**
     * After a forward move this points at the next entry to show. After a backward move it points
     * just before the first shown entry and can be -1.
     */
    int nowViewerIdx = 0;
    /**
     * 0 after a forward move (next, get, drop, sort, first load), 1 after a backward move.
     */
    int lastDoCommand = 0;
    /**
     * Toggled between 0 and 1 by commandSort, sent to the server as select_mode, and used to pick
     * the sort button label.
     */
    int sortType = 0;
    
	/**
	 * Order matters here: the helpers must exist before loadBMP and calSysRectByLCDSize fill them.
	 * The rectangles must exist before MainPlan is built, because its constructor sizes fonts from
	 * them. The first tiles are fetched, blocking, before the view is shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		sp = new StaticParam();
		at = new ATools();
		bmpm = new BMPManager();
		
		//取得螢幕的大小------------------------------------------
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Both window settings must be in place before setContentView, which runs later in
		// StartVersusPanel.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		System.gc();
		dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        sp.lcdWidth = dm.widthPixels;
        sp.lcdHeight = dm.heightPixels;
        // Full screen, so the status bar takes no height in the layout arithmetic.
        sp.statusBarHeight = 0;
        loadBMP();
        calSysRectByLCDSize(sp.statusBarHeight, sp.lcdWidth, sp.lcdHeight);
        //取得螢幕的大小------------------------------------------
        
		super.onCreate(savedInstanceState);

		//接收遊戲模式的參數---------------------------------------------
		type = this.getIntent().getExtras().getInt("Type");
		//接收遊戲模式的參數---------------------------------------------
		
        drawPlan = new MainPlan(this); 
        // Every slot is set to a neutral value so a field missing from a record reads as 0 or an
        // empty string.
        int i;
		picID = new Long[MAX_LIST_NUM];
		picType = new int[MAX_LIST_NUM];
	    picAuthor = new String[MAX_LIST_NUM];        
	    picDownloadCount = new int[MAX_LIST_NUM];    
	    picLikeCount = new int[MAX_LIST_NUM];    
	    picDate  = new String[MAX_LIST_NUM];
	    picSecUrl = new String[MAX_LIST_NUM];
		for(i = 0;i < MAX_LIST_NUM;i++){
			picID[i] = 0L;
			picType[i] = 0;
			picAuthor[i] = "";
		    picDownloadCount[i] = 0;
		    picLikeCount[i] = 0;
		    picDate[i] = "";
		    picSecUrl[i] = "";
		}
		// All four tiles start with ID 0, meaning nothing shown.
		viewPicID = new Long[4];
		for(i = 0;i < 4;i++){
			viewPicID[i] = 0L;
		}
		// Fills the four tiles before drawing is enabled; MainPlan starts with stopDraw true.
		getPicFirst();
		drawPlan.setStopDraw(false);
		StartVersusPanel();
	}
	/**
	 * Top of the visible display frame, which is the status bar height once the window is laid
	 * out.
	 */
	public int getStatusHeight (){ 
		Rect frame = new Rect(); 
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame); 
		return frame.top; 
	}
	/**
	 * Decodes the fixed drawables once. viewBitmap will hold each tile's full downloaded picture
	 * (kept for saving), and viewSmallBitmap the copy scaled to the tile, which is what gets
	 * drawn.
	 */
	public void loadBMP(){
		System.gc();
		bmpm.title = BitmapFactory.decodeResource(this.getResources(), R.drawable.title);
		bmpm.puzzleBG = BitmapFactory.decodeResource(this.getResources(), R.drawable.puzzle_bg);
		bmpm.commandButton = BitmapFactory.decodeResource(this.getResources(), R.drawable.command_button_75);
		bmpm.getBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.get);
		bmpm.dropBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.drop);
		bmpm.noImageBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.no_image);
		bmpm.viewBitmap = new Bitmap[4];
		bmpm.viewSmallBitmap = new Bitmap[4];
	}
	/**
	 * Splits the usable screen into a 40 by 40 grid of baseW by baseH cells. For 480x800 with no
	 * status bar, baseW=12 and baseH=20, the title covers y 0 to 80, and buttons 114 wide span x
	 * 12 to 468 at y 720 to 800. Tiles are 228x320 at x 12/240 and y 80/400.
	 */
	public void calSysRectByLCDSize(int fStatusBarHeight, int fW,int fH)
	{
		int baseW = fW/40;
		int baseH = (fH - fStatusBarHeight)/40;
		//------------------------------------------------------------
		int buttonCountX = 4;
		int buttonCountY = 1;
		int buttonLeaveSideW = 1;
		// One grid column is left free on each side, and the remaining 38 are split among the four
		// buttons.
		int buttonW = baseW*(40 - buttonLeaveSideW*2)/buttonCountX;
		int buttonH = baseH*4*buttonCountY; 
		//------------------------------------------------------------
		// 40格
		int baseBorderXL = baseW*1;
		int baseBorderXR = baseW*39;
		int baseTitleH = baseH*4;
		int baseCommandBY = baseH*36;
		// The title takes the top four grid rows, and the background covers the rest of the
		// screen.
		rectTitle = new Rect(0,0,fW,fStatusBarHeight+baseTitleH);
        rectBackGround = new Rect(0,fStatusBarHeight+baseTitleH,
        		fW,fH-fStatusBarHeight);
        rectButtonLast = new Rect(baseBorderXL+buttonW*0,
        		fStatusBarHeight+baseCommandBY,
        		baseBorderXL+buttonW*1,
        		fStatusBarHeight+baseCommandBY+buttonH);
        rectButtonNext = new Rect(baseBorderXL+buttonW*1,
        		fStatusBarHeight+baseCommandBY,
        		baseBorderXL+buttonW*2,
        		fStatusBarHeight+baseCommandBY+buttonH);
        rectButtonSort = new Rect(baseBorderXL+buttonW*2,
        		fStatusBarHeight+baseCommandBY,
        		baseBorderXL+buttonW*3,
        		fStatusBarHeight+baseCommandBY+buttonH);
        rectButtonExit = new Rect(baseBorderXL+buttonW*3,
        		fStatusBarHeight+baseCommandBY,
        		baseBorderXL+buttonW*4,
        		fStatusBarHeight+baseCommandBY+buttonH);
        // Each tile is half of the 38 inner columns wide and half of the band between title and
        // buttons high, so the 2x2 grid fills that band exactly.
        int imageRectW = (baseW*38)*1/2;
        int imageRectH = (fStatusBarHeight+baseCommandBY-baseTitleH)*1/2;
        int clickButtonW = imageRectW*1/3;
        int clickButtonH = imageRectH*1/3;
        rectImage = new Rect[4];
        rectImage[0] = new Rect(baseBorderXL+0,
        		fStatusBarHeight+baseTitleH,
        		baseBorderXL+imageRectW,
        		fStatusBarHeight+baseTitleH+imageRectH);
        rectImage[1] = new Rect(baseBorderXL+imageRectW,
        		fStatusBarHeight+baseTitleH,
        		baseBorderXL+imageRectW*2,
        		fStatusBarHeight+baseTitleH+imageRectH);
        rectImage[2] = new Rect(baseBorderXL+0,
        		fStatusBarHeight+baseTitleH+imageRectH,
        		baseBorderXL+imageRectW,
        		fStatusBarHeight+baseTitleH+imageRectH*2);
        rectImage[3] = new Rect(baseBorderXL+imageRectW,
        		fStatusBarHeight+baseTitleH+imageRectH,
        		baseBorderXL+imageRectW*2,
        		fStatusBarHeight+baseTitleH+imageRectH*2);
        // Get sits in the bottom-left corner of each tile and Drop in the top-right, each a third
        // of the tile in both directions. With 228x320 tiles they are 76x106.
        rectButtonGet = new Rect[4];
        rectButtonDrop = new Rect[4];
        for(int i = 0;i < 4;i++){
        	rectButtonGet[i] = new Rect(rectImage[i].left+0,
        			rectImage[i].top+imageRectH-clickButtonH,
        			rectImage[i].left+clickButtonW,
        			rectImage[i].top+imageRectH);
        	rectButtonDrop[i] = new Rect(rectImage[i].left+imageRectW-clickButtonW,
        			rectImage[i].top+0,
        			rectImage[i].left+imageRectW,
        			rectImage[i].top+clickButtonH);
        }
        // The label is two thirds of the tile wide, so it ends where the Drop button begins, and a
        // quarter high.
        int imageIDRectW = imageRectW*2/3;
        int imageIDRectH = imageRectH/4;
        rectImageID = new Rect[4];
        for(int i = 0;i < 4;i++){
        	rectImageID[i] = new Rect(rectImage[i].left,
        			rectImage[i].top,
        			rectImage[i].left+imageIDRectW,
        			rectImage[i].top+imageIDRectH);
        }
	}
	/**
	 * Both views are added with no layout rules, so both anchor at the top-left of the
	 * RelativeLayout.
	 */
	public void StartVersusPanel(){
        adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID"); 
        adView.loadAd(new AdRequest());
        
        RelativeLayout rl = new RelativeLayout(this);
        rl.addView(drawPlan);
        rl.addView(adView);
        setContentView(rl);
	}
	/**
	 * Writes to the debug log only when debugLog is set.
	 */
	public void printf(String fLog){
		if(debugLog){
		    Log.d("debug", fLog);
		}
	}
	/**
	 * Looks up a string resource by ID.
	 */
	private String getStrByName(int fID) {
		String tStr = getString(fID);
		return tStr;
	}
	/******************************
	 * 取得圖片列表
	 * @param fType	模式
	 * @param fPicGetStartOffset 要取的開頭偏移值
	 * @return 加上取得數量後的偏移值
	 */
	int getPicList(int fType, int fPicGetStartOffset){
		// If the request or the parse throws, addOffset stays 0 and the returned offset equals the
		// one passed in. For offset 50 and a full page, the result is 100. parserPicList replaces
		// the loaded page only when a reply arrives.
		int addOffset = 0;
		
		try
		{
		    String getUrl = sp.SERVER_URL+"*.getlist?type="+fType+"&offset="+fPicGetStartOffset+"&select_mode="+sortType;
			String respHtml = executeHttpGet(getUrl);
		    addOffset = parserPicList(respHtml);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		fPicGetStartOffset += addOffset;
		return fPicGetStartOffset;
	}
	/******************************
	 * 增加下載數
	 * @param fID 圖片ID
	 */
	void addDownloadCount(Long fID){
		// The reply is ignored, and errors are only printed.
		try
		{
		    String getUrl = sp.SERVER_URL+"*.getpic?id="+fID+"&type=0";
			executeHttpGet(getUrl);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
    /**
     * Left-pads the decimal ID with zeros to eight digits by choosing the prefix by length, e.g.
     * 123 has length 3, so ss[3]="00000" gives "00000123".
     */
    public String transfreInt(Long fValue){
    	String xs = String.valueOf(fValue);
		String[] ss = { "00000000", "0000000",
				"000000", "00000", "0000", "000",
				"00", "0" };
		String ms = ss[xs.length()] + xs;
		return ms;
    }
    /*******************************
     * 取得下一頁圖。
     * 
     * @param fCh		顯示在哪一個頻道，0~3
     * @param bmpProcess true:真的要抓下一個 false:純粹假裝沒動作空跑一下
     * @return 沒有下一個回傳false。
     */
    boolean getNextBmp(int fCh, boolean bmpProcess){
    	// With bmpProcess false, only the cursor moves. The commands use this to re-align before a
    	// real fill. Returns true when an entry was taken, even if its download then failed.
    	boolean result = false;
    	printf("getNextBmp nowViewerIdx="+nowViewerIdx+",bmpProcess="+bmpProcess);
    	// A previous backward move can leave the cursor at -1.
    	if(nowViewerIdx < 0){
    		nowViewerIdx = 0;
    	}
		// nowViewerIdx is the next entry to show. Past the end of the list, a short page means the
		// server has no more entries, so the slot gets the placeholder and ID 0. A full page means
		// the next page is requested and reading restarts at entry 0; when that page is empty,
		// the slot gets the placeholder too.
		while(nowViewerIdx >= picGetListIdx){
			if(picGetListIdx < MAX_LIST_NUM){
				if(bmpProcess){
			    	viewPicID[fCh] = 0L;
			    	bmpm.viewSmallBitmap[fCh] = Bitmap.createScaledBitmap(bmpm.noImageBitmap, 
							rectImage[fCh].width(), rectImage[fCh].height(), true);
				}
		    	// The slot keeps the placeholder, and the cursor is left past the end.
		    	return result;
			} else {
				picGetStartOffset = getPicList(type, picGetStartOffset);
				nowViewerIdx = 0;
			}
		} 
		// Skips dropped entries. The first condition also catches an empty page after a reload, so
		// picID is never read past the parsed count.
		while(true){
        	// Each skip rescans the drop file.
        	if(nowViewerIdx >= picGetListIdx || findDropImageID(picID[nowViewerIdx]) == 1){
    			nowViewerIdx++;
    			printf("getNextBmp DropImage nowViewerIdx="+nowViewerIdx);
	    		if(nowViewerIdx >= picGetListIdx){
					if(picGetListIdx < MAX_LIST_NUM){
						if(bmpProcess){
					    	viewPicID[fCh] = 0L;
					    	bmpm.viewSmallBitmap[fCh] = Bitmap.createScaledBitmap(bmpm.noImageBitmap, 
									rectImage[fCh].width(), rectImage[fCh].height(), true);
						}
						// At the end of the list, the cursor is parked on the last entry instead
						// of past it.
						nowViewerIdx = picGetListIdx-1;
				    	break;
					} else {
						picGetStartOffset = getPicList(type, picGetStartOffset);
						nowViewerIdx = 0;
					}
				} 
        	} else {
        		if(bmpProcess){
                	// The picture URL is built from the padded ID, e.g. ID 123 gives
                	// "upl00000123.jpg" under sp.SERVER_PIC_URL.
                	String tUrl = sp.SERVER_PIC_URL+"upl"+transfreInt(picID[nowViewerIdx])+".jpg";
                	viewPicID[fCh] = picID[nowViewerIdx];
                	bmpm.viewBitmap[fCh] = getBitmapFromUrl(tUrl);
                	// A failed download gives null. The tile gets the placeholder and ID 0, so get
                	// and drop stay disabled for it, yet the entry still counts as taken.
                	if(bmpm.viewBitmap[fCh] == null){
                		printf("getNextBmp viewBitmap=null");
                    	viewPicID[fCh] = 0L;
                    	bmpm.viewSmallBitmap[fCh] = Bitmap.createScaledBitmap(bmpm.noImageBitmap, 
    							rectImage[fCh].width(), rectImage[fCh].height(), true);
                	} else {
                		// The full bitmap stays in viewBitmap, and only the scaled copy is drawn.
                		bmpm.viewSmallBitmap[fCh] = Bitmap.createScaledBitmap(bmpm.viewBitmap[fCh], 
							rectImage[fCh].width(), rectImage[fCh].height(), true);
                	}
        		}
    			printf("getNextBmp get nowViewerIdx="+nowViewerIdx);
    			// Step past the taken entry so the next call moves on.
    			nowViewerIdx++;
    			result = true;
    	    	break;
        	}
		}
    	return result;
    }
    /*******************************
     * 取得上一頁圖。
     * @param fCh		顯示在哪一個頻道，0~3
     * @param bmpProcess true:真的要拿上一頁 false:純粹假裝沒動作空跑一下
     * @return 沒有上一個回傳false。
     */
    boolean getLastBmp(int fCh, boolean bmpProcess){
    	// Mirror of getNextBmp, walking the cursor downward. It takes the entry at the cursor and
    	// then decrements, so after four calls the cursor sits just before the first shown entry.
    	int tLastOffset;
    	boolean result = false;
    	printf("getLastBmp nowViewerIdx="+nowViewerIdx);
		// -1 means the cursor is before the start of the loaded page.
		if(nowViewerIdx < 0){
			// The loaded page starts at picGetStartOffset - picGetListIdx. Below MAX_LIST_NUM it is
			// the first one, so there is nothing earlier.
			if(picGetStartOffset - picGetListIdx < MAX_LIST_NUM){
		    	return result;
		    } else {
		    	// The previous page starts one page size before the loaded one. With 104 entries
		    	// and the 4 of the last page loaded, 104 - 4 - 50 = 50 loads entries 50 to 99, and
		    	// the offset becomes 50 + 50 = 100.
		    	tLastOffset = picGetStartOffset - picGetListIdx - MAX_LIST_NUM;
		    	// Clamped so a previous page shorter than the page size starts at the beginning of
		    	// the list.
		    	if(tLastOffset < 0)  tLastOffset = 0;
		    	picGetStartOffset = getPicList(type, tLastOffset);
				// Resume at the last entry of the newly loaded page.
				nowViewerIdx = picGetListIdx-1;
		    }
		}
		// If the reloaded page was empty, the cursor is still -1 and the method returns false
		// without touching the tile.
		if(nowViewerIdx >= 0){
	    	//檢查是不是被DROP了 start---------------------------
	        while(findDropImageID(picID[nowViewerIdx]) == 1){
	        	// Dropped entries are skipped backward. Falling below 0 loads the previous page in
	        	// the same way as above, or, on the first page, parks the cursor at 0 and returns
	        	// false.
	        	printf("getLastBmp DropImage nowViewerIdx="+nowViewerIdx);
	        	nowViewerIdx--;
	        	if(nowViewerIdx < 0){
	        		if(picGetStartOffset - picGetListIdx < MAX_LIST_NUM){
	        			nowViewerIdx = 0;
	        			return result;
	        		} else {
	        	    	tLastOffset = picGetStartOffset - picGetListIdx - MAX_LIST_NUM;
	        	    	if(tLastOffset < 0)  tLastOffset = 0;
	        	    	picGetStartOffset = getPicList(type, tLastOffset);
	    				nowViewerIdx = picGetListIdx-1;
	        		}
	        	}
	        }
	        //檢查是不是被DROP了 end-----------------------------
			if(bmpProcess){
		    	// Same fetch, scale and placeholder handling as in getNextBmp.
		    	String tUrl = sp.SERVER_PIC_URL+"upl"+transfreInt(picID[nowViewerIdx])+".jpg";
		    	viewPicID[fCh] = picID[nowViewerIdx];
		    	bmpm.viewBitmap[fCh] = getBitmapFromUrl(tUrl);
		    	if(bmpm.viewBitmap[fCh] == null){
		    		printf("getLastBmp viewBitmap=null");
			    	viewPicID[fCh] = 0L;
			    	bmpm.viewSmallBitmap[fCh] = Bitmap.createScaledBitmap(bmpm.noImageBitmap, 
							rectImage[fCh].width(), rectImage[fCh].height(), true);
		    	} else {
		    		bmpm.viewSmallBitmap[fCh] = Bitmap.createScaledBitmap(bmpm.viewBitmap[fCh], 
							rectImage[fCh].width(), rectImage[fCh].height(), true);
		    	}
	        }
			printf("getLastBmp get nowViewerIdx="+nowViewerIdx);
			// Step back so the next call looks at the earlier entry.
			nowViewerIdx--;
	    	return true;
    	}
    	return result;
    }
	/**
	 * A dialog that cannot be dismissed by cancel and has one close button. The size is set after
	 * show(): three quarters of the screen width and half its height.
	 */
	public void showMsgDialog(String fMsg){
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(fMsg)
	           .setCancelable(false)
	           .setNegativeButton(R.string.m_close, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
	    AlertDialog alert = builder.create();
	    alert.show();
	    alert.getWindow().setLayout(dm.widthPixels*3/4, dm.heightPixels/2);
	}
	
	/**
	 * Reads the stream in 1 KB chunks until end of stream and returns all bytes; an empty stream
	 * gives an empty array.
	 */
	private byte[] getBytes(InputStream is) throws IOException {

		int len;
		int size = 1024;
		byte[] buf;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		buf = new byte[size];
		while ((len = is.read(buf, 0, size)) != -1)
			bos.write(buf, 0, len);
		buf = bos.toByteArray();

		return buf;
	}
	/**
	 * Returns null when the connection or the read throws, or when the bytes do not decode as an
	 * image.
	 */
	private Bitmap getBitmapFromUrl(final String imgUrl) {
		Bitmap bitmap = null;
		try {
			// read on a worker thread, as Android allows no network access on the UI thread
			bitmap = at.waitForWorker(new Callable<Bitmap>() {
				public Bitmap call() throws IOException {
					URL url = new URL(imgUrl);
					InputStream is = url.openConnection().getInputStream();
					// The available() counts are only logged for debugging.
					printf("is.available="+is.available());
					BufferedInputStream bis = new BufferedInputStream(is);
					printf("bis.available="+bis.available());
					byte[] data = getBytes(is);
					// decodeByteArray returns null for data it cannot decode, which callers treat
					// like a failed download.
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					bis.close();
					return bitmap;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	/**
	 * Blocks until the whole body is read and returns it whatever the HTTP status. A new client is
	 * made for each call, and the request runs on a worker thread, as Android allows no network
	 * access on the UI thread.
	 */
	public String executeHttpGet(final String fUrl)throws Exception {
		return at.waitForWorker(new Callable<String>() {
			public String call() throws Exception {
		        HttpClient client = new DefaultHttpClient();
		        HttpGet request = new HttpGet(fUrl);
		        HttpResponse response = client.execute(request);
		        return EntityUtils.toString(response.getEntity());
			}
		});
    }
	/**
	 * Parses one "key=value" field into position fCount. A field whose split gives other than two
	 * parts, or an unknown key, is ignored. A malformed number throws, and getPicList catches
	 * that. Returns true only for secUrl, which closes the record.
	 */
	public boolean parserCommandValue(int fCount, String fCommand){
		boolean isPicSecUrl = false;
		// The split is on every '=', so a value containing '=' gives more than two parts and is
		// dropped.
		String[] tCommand = fCommand.split("\\=");
		if(tCommand.length == 2){
			// matches() with a plain word as the pattern is equivalent to an exact string
			// comparison here.
			if(tCommand[0].matches("picID")){ 		//圖片ID
				picID[fCount] = Long.valueOf(tCommand[1]);
				printf("fCount="+fCount+",picID="+picID[fCount]);
			} else if(tCommand[0].matches("type")){	//圖片類型
				picType[fCount] = Integer.valueOf(tCommand[1]);
			} else if(tCommand[0].matches("author")){ //圖片作者
				picAuthor[fCount] = tCommand[1];
			} else if(tCommand[0].matches("downloadCount")){ //下載次數
				picDownloadCount[fCount] = Integer.valueOf(tCommand[1]);
			} else if(tCommand[0].matches("likeCount")){     //喜好次數
				picLikeCount[fCount] = Integer.valueOf(tCommand[1]);
			} else if(tCommand[0].matches("secUrl")){        //每筆資料的最後一項
				picSecUrl[fCount] = tCommand[1];
				isPicSecUrl = true;
			} else if(tCommand[0].matches("date")){
				picDate[fCount] = tCommand[1];
			}
		}
		return isPicSecUrl;
	}
	/**
	 * Parses a reply of '#'-separated records with ';'-separated fields. For example,
	 * "picID=5;type=0;author=a;downloadCount=3;likeCount=1;date=d;secUrl=u" fills position 0 and
	 * returns 1. Returns the number of records taken, which equals the new picGetListIdx.
	 */
	public int parserPicList(String fHtml){
		int tPicCount; 
		tPicCount = 0;
		// Reset so the new page replaces the old one; older values past the new count remain in
		// the arrays but are never read.
		picGetListIdx = 0;
		// A reply of exactly "NODATA" yields an empty page.
		if(!fHtml.matches("NODATA")){
			String[] tList;
			String[] tCommand;
			tList = fHtml.split("\\#");
			if(tList.length <= 0) return tPicCount;
			// Stops at the page size even if the server sends more records.
			for(int i = 0;i < tList.length && picGetListIdx < MAX_LIST_NUM;i++){
			    tCommand = tList[i].split("\\;");
			    // Only records with exactly seven fields are parsed.
			    if(tCommand.length == 7){
				    for(int j = 0;j < tCommand.length;j++){
					    if(parserCommandValue(picGetListIdx, tCommand[j])){
					    	// The position advances on secUrl, so fields before it fill the
					    	// current entry.
					    	picGetListIdx++;
						    tPicCount++;
					    }
				    }
			    }
		    }
		}
		return tPicCount;
	}
	//---------------------------------------------------------------------------------------------
    /*******************************
     * 檢查某一個ID圖是不是Drop了
     * @param fID 圖片ID
     * @return 0:不是 1:有被Drop了
     */
	int findDropImageID(Long fID){
		// Any IOException reads as "not dropped", so a missing or unreadable file hides nothing.
		int ret = 0;
		try{
			ret = checkDropPicList(fID);
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return ret;
	}
    /*******************************
     * 開啟並檢查某一個ID圖是不是Drop了
     * @param fID 圖片ID
     * @return 0:不是 1:有被Drop了
     */
    int checkDropPicList(Long fID) throws IOException{
    	// A missing file means nothing has been dropped yet.
    	int ret = 0;
    	FileInputStream fisFile;
        // Same fixed path as addDropImageID writes.
        String dropFileName = "/data/data/quaviza.unlimited_puzzle/drop.bin"; 
    	File dropFile = new File(dropFileName);
    	if(dropFile.exists()){
    		try {
				fisFile = new FileInputStream(dropFileName);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return 0;
			}
    		// Read with the platform default charset; the contents are ASCII lines written by
    		// addDropImageID.
    		BufferedReader bufferReader = new BufferedReader(new InputStreamReader(fisFile));
            ret = readDropPicList(bufferReader, fID);
            try {
				fisFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	return ret;
    }
    /*******************************
     * 讀取並檢查某一個ID圖是不是Drop了
     * @param fBR BufferedReader
     * @param fID 圖片ID
     * @return 0:不是 1:有被Drop了
     */
    int readDropPicList(BufferedReader fBR, Long fID) throws IOException{
    	// The first line must be the "<DropPicList>" header, otherwise nothing counts as dropped.
    	// The scan stops at the first match.
    	String getString;
    	String[] spString;
    	getString = fBR.readLine();
    	if (getString != null && getString.matches("<DropPicList>")) {
    		do {
    			try {
					getString = fBR.readLine();
				} catch (IOException e) {
					e.printStackTrace();
				}
    			if(getString != null){
    				// Split into at most two parts, key and value.
    				spString = getString.split("=",2);
                    if((spString != null) && (spString[0].matches("DropPic"))){
            	    	// The value is compared as a number, so "DropPic=007" matches ID 7.
            	    	if(fID.compareTo(Long.valueOf(spString[1])) == 0){
            	    		return 1;
            	    	}
                    }
    			}
            } while(getString != null);
    	}
    	return 0;
    }
    /*******************************
     * 增加一個要DROP的ID圖
     * @param fID 圖片ID
     */
    void addDropImageID(Long fID) throws IOException{
        // The file is created with its header line on first use, then one "DropPic=<id>" line is
        // appended per call. Repeated IDs add repeated lines, which lookup tolerates because it
        // returns on the first match.
        String dropFileName = "/data/data/quaviza.unlimited_puzzle/drop.bin"; 
    	File dropFile = new File(dropFileName);
    	//開啟檔案------------------
    	if(!dropFile.exists()){
    		dropFile.createNewFile();
    		//----------------
	        RandomAccessFile randomFile = new RandomAccessFile(dropFileName, "rw");
	        long fileLength = randomFile.length();
	        // Seeking to the end makes the write an append.
	        randomFile.seek(fileLength);
		    randomFile.writeBytes("<DropPicList>\n");
	        randomFile.close();
    		//----------------
    	}
        try {
        	//增加一個ID
	        RandomAccessFile randomFile = new RandomAccessFile(dropFileName, "rw");
	        // Each append reopens the file and seeks to its current end.
	        long fileLength = randomFile.length();
	        randomFile.seek(fileLength);
		    randomFile.writeBytes("DropPic="+fID+"\n");
	        randomFile.close();
	    } catch(IOException e) {
	        e.printStackTrace();
	    }
    }
	//---------------------------------------------------------------------------------------------
    public void commandLast(){
    	// Drawing pauses while the tiles are replaced. For example, after a forward move that
    	// showed entries 4 to 7, the cursor is 8. The decrement gives 7, five dry steps take 7 to
    	// 3 and leave it at 2, and the increment gives 3. The real pass then fills tiles 3..0 with
    	// entries 3..0.
    	printf("commandLast 1");
		drawPlan.setStopDraw(true);
		if(lastDoCommand == 0){
			nowViewerIdx--;
			// The fifth dry step checks that an entry exists before the shown tiles; the increment
			// afterwards undoes that extra step.
			for(int i = 0;i < 5;i++){
				if(!getLastBmp(0, false)){
					showMsgDialog(getStrByName(R.string.m_no_next_image_in_network));
					drawPlan.setStopDraw(false);
					// The cursor is now before the shown tiles, as after a backward move.
					lastDoCommand = 1;
					return;
				}
			}
			nowViewerIdx++;
		}
		printf("commandLast2");
		// Tiles are filled from 3 down to 0 so they stay in list order. On failure, the tiles
		// already replaced keep their new pictures and lastDoCommand is left as it was.
		for(int i = 3;i >= 0;i--){
			if(!getLastBmp(i, true)){
	    		showMsgDialog(getStrByName(R.string.m_no_next_image_in_network));
    			drawPlan.setStopDraw(false);
    			return;
			}
		}
		drawPlan.setStopDraw(false);
		System.gc();
		lastDoCommand = 1;
    }
    /**
     * Mirror of commandLast. If a backward move left entries 4 to 7 shown with the cursor at 3,
     * the increment gives 4, and five dry steps take 4 to 8 and leave it at 9. The decrement gives
     * 8, so the real pass fills the tiles with entries 8 to 11.
     */
    public void commandNext(){
    	printf("commandNext 1");
		drawPlan.setStopDraw(true);
		if(lastDoCommand == 1){
			nowViewerIdx++;
			// Four dry steps pass the shown tiles, and the fifth checks that a following entry
			// exists.
			for(int i = 0;i < 5;i++){
				if(!getNextBmp(0, false)){
					showMsgDialog(getStrByName(R.string.m_no_next_image_in_network));
					drawPlan.setStopDraw(false);
					return;
				}
			}
			nowViewerIdx--;
		}
		printf("commandNext 2");
		// On failure, the earlier tiles keep their new pictures and lastDoCommand stays unchanged.
		for(int i = 0;i < 4;i++){
			if(!getNextBmp(i, true)){
	    		showMsgDialog(getStrByName(R.string.m_no_next_image_in_network));
    			drawPlan.setStopDraw(false);
    			return;
			}
		}
		drawPlan.setStopDraw(false);
		System.gc();
		lastDoCommand = 0;
    }
    public void getPicFirst(){
    	// Restarts from offset 0 with a forward direction, fills the four tiles in order while
    	// skipping dropped entries, and leaves the cursor just past the last tile filled.
    	lastDoCommand = 0;
		picGetListIdx = 0;
		picGetStartOffset = 0;
		picGetStartOffset = getPicList(type, picGetStartOffset);
		// Nothing at all was parsed: every tile shows the placeholder and a message is shown.
		if(picGetListIdx > 0){
			nowViewerIdx = 0;
			for(int i = 0;i < 4;i++){
				boolean tNoImage = false;
				// Past the end of the page counts as dropped, so a short page gives placeholders.
				while(nowViewerIdx >= picGetListIdx || findDropImageID(picID[nowViewerIdx]) == 1){
	    			nowViewerIdx++;
    				printf("getPicFirst DropImage nowViewerIdx="+nowViewerIdx);
                    if(nowViewerIdx < picGetListIdx){
                    	//尋找下一張
                    } else {
    					// A short page means no more entries, so this tile and the ones after it
    					// become placeholders.
    					if(picGetListIdx < MAX_LIST_NUM){
    						tNoImage = true;
    						break;
    					} else {
    						// A full page was exhausted, so the next page is loaded and scanning
    						// restarts at its first entry.
    						picGetStartOffset = getPicList(type, picGetStartOffset);
    						nowViewerIdx = 0;
    					}
                    }
				}
				// A placeholder tile gets ID 0, which disables get and drop for it.
				if(tNoImage){
					viewPicID[i] = 0L;
			    	bmpm.viewSmallBitmap[i] = Bitmap.createScaledBitmap(bmpm.noImageBitmap, 
							rectImage[i].width(), rectImage[i].height(), true);
				} else {
		        	String tUrl = sp.SERVER_PIC_URL+"upl"+transfreInt(picID[nowViewerIdx])+".jpg";
		        	viewPicID[i] = picID[nowViewerIdx];
		        	bmpm.viewBitmap[i] = getBitmapFromUrl(tUrl);
		        	if(bmpm.viewBitmap[i] == null){
		        		printf("getPicFirst viewBitmap=null");
				    	viewPicID[i] = 0L;
				    	bmpm.viewSmallBitmap[i] = Bitmap.createScaledBitmap(bmpm.noImageBitmap, 
								rectImage[i].width(), rectImage[i].height(), true);
		        	} else {
		        		bmpm.viewSmallBitmap[i] = Bitmap.createScaledBitmap(bmpm.viewBitmap[i], 
								rectImage[i].width(), rectImage[i].height(), true);
		        	}
	    			printf("getPicFirst get nowViewerIdx="+nowViewerIdx);
	    			nowViewerIdx++;
				}
			}
		} else {
			// Only the drawn bitmaps are reset on this path.
			for(int i = 0;i < 4;i++){
		    	bmpm.viewSmallBitmap[i] = Bitmap.createScaledBitmap(bmpm.noImageBitmap, 
						rectImage[i].width(), rectImage[i].height(), true);
			}
			showMsgDialog(getStrByName(R.string.m_no_image_in_network));
		}
    }
    /**
     * Flipping the sort mode invalidates the current position, so the list is reloaded from the
     * first page.
     */
    public void commandSort(){
		drawPlan.setStopDraw(true);
		if(sortType == 0){
			sortType = 1;
		} else {
			sortType = 0;
		}
		// getPicFirst already sets lastDoCommand to 0; the later assignment repeats it.
		getPicFirst();
		drawPlan.setStopDraw(false);
		System.gc();
		lastDoCommand = 0;
    }
    /**
     * Starts the unlimited_puzzle activity with SELECT_MODE 1. finish() is not called, so this
     * activity stays on the back stack.
     */
    public void commandExit(){
        Bundle bundleToGamePlan = new Bundle(); 
        bundleToGamePlan.putInt("SELECT_MODE", 1);
        Intent ContinueGameIntent = new Intent(this, unlimited_puzzle.class);
        ContinueGameIntent.putExtras(bundleToGamePlan);
        startActivity(ContinueGameIntent);	
    }
    /**
     * Saves the tile's full picture locally, adds its ID to the drop list so it is not offered
     * again, reports the download to the server, and refills only that tile with the next entry.
     * The other tiles are untouched.
     */
    public void commandGet(int fWin){
		System.gc();
		printf("commandGet 1");
		drawPlan.setStopDraw(true);
    	// A backward move left the cursor before the shown tiles. Four dry forward steps move it
    	// just past them before a replacement is fetched, and the direction is reset to forward.
    	if(lastDoCommand == 1){
	    	nowViewerIdx++;
	    	for(int i = 1;i < 5;i++){
				if(!getNextBmp(0, false)){
					showMsgDialog(getStrByName(R.string.m_no_next_image_in_network));
					drawPlan.setStopDraw(false);
					return;
				}
			}
	    	lastDoCommand = 0;
    	}
		// The dialog does not block, so the save below runs while it is shown.
		showMsgDialog(getStrByName(R.string.m_add_image_to_local));
    	addBmp2Local(fWin);
    	try {
			// Dropping the ID after saving keeps the saved picture out of later pages.
			addDropImageID(viewPicID[fWin]);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	addDownloadCount(viewPicID[fWin]);
		printf("commandGet 2");
		// The tile takes the entry at the cursor, which after a forward move is the one just past
		// the shown tiles.
		if(!getNextBmp(fWin, true)){
    		showMsgDialog(getStrByName(R.string.m_no_next_image_in_network));
		}
		drawPlan.setStopDraw(false);
    }
    /**
     * Hides a tile's picture without saving it, then refills that tile with the next entry. The
     * re-alignment here runs before drawing is paused.
     */
    public void commandDrop(int fWin){
		printf("commandDrop 1");
    	if(lastDoCommand == 1){
	    	nowViewerIdx++;
	    	for(int i = 1;i < 5;i++){
				if(!getNextBmp(0, false)){
					showMsgDialog(getStrByName(R.string.m_no_next_image_in_network));
					drawPlan.setStopDraw(false);
					return;
				}
			}
	    	lastDoCommand = 0;
    	}
		// Drawing pauses only for the drop-file write and the refill.
		drawPlan.setStopDraw(true);
    	try {
			addDropImageID(viewPicID[fWin]);
		} catch (IOException e) {
			e.printStackTrace();
		}
		printf("commandDrop 2");
		if(!getNextBmp(fWin, true)){
    		showMsgDialog(getStrByName(R.string.m_no_next_image_in_network));
		}
		drawPlan.setStopDraw(false);
    }
    //---------------------------------------------------------------------------------------------
    boolean addBmp2Local(int fCh){
        // Writes web_<id>.jpg at JPEG quality 90 and then records its path in pic_list.bin. The
        // path is recorded even when the write failed, and the result reports only whether the
        // write succeeded.
        boolean tBooleanRet = false;
        String fFileName = localDataPath+"web_"+viewPicID[fCh]+".jpg";
        try {
			saveBitmap2JPEG(fFileName,bmpm.viewBitmap[fCh],90);
			tBooleanRet = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			addOnePathToLocalPicList(fFileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
        return tBooleanRet;
    }
    /*****************************
     * 把一個圖的Path加入到檔案中
     * @param fPathName   圖片的Path
     * @return 1
     */
    public int addOnePathToLocalPicList(String fPathName) throws IOException{
		  // Same header-then-append layout as the drop file, with a "<LocalPicList>" header and
		  // "Path=" lines. Returns 1 in every case where no exception escapes.
		  String picListFileName = localDataPath + "pic_list.bin";
		  File picListFile = new File(picListFileName);
		
		  	//開啟檔案------------------
		  	if(!picListFile.exists()){
		  		// The header is written only when the file is first created.
		  		picListFile.createNewFile();
				//----------------
		        RandomAccessFile randomFile = new RandomAccessFile(picListFileName, "rw");
		        long fileLength = randomFile.length();
		        randomFile.seek(fileLength);
			    randomFile.writeBytes("<LocalPicList>\n");
		        randomFile.close();
				//----------------
		  	}
		  //開啟檔案------------------
		    
	        try {
	        	//增加一個Path
		        RandomAccessFile randomFile = new RandomAccessFile(picListFileName, "rw");
		        long fileLength = randomFile.length();
		        randomFile.seek(fileLength);
			    randomFile.writeBytes("Path="+fPathName+"\n");
		        randomFile.close();
			}  catch(IOException e) {
		         e.printStackTrace();
		    }
	  return 1;
    }
    /**
     * Opening failures are rethrown to the caller, while flush and close failures are only
     * printed. An existing file is truncated when opened for output.
     */
    public void saveBitmap2JPEG(String fFileName,Bitmap fBitmap,int fLvevl) throws IOException{
           File f = new File(fFileName);
           f.createNewFile();
           FileOutputStream fOut = null;
           try {
                     fOut = new FileOutputStream(f);
           } catch (FileNotFoundException e) {
                     e.printStackTrace();
                     throw e;
           }
           // fLvevl is the JPEG quality from 0 to 100.
           fBitmap.compress(Bitmap.CompressFormat.JPEG,fLvevl, fOut);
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
	 * Repaints the surface as fast as it can for as long as the running flag is set. The flag is
	 * volatile so that setRunning(false) from the UI thread is seen by the loop.
	 */
	class DrawPlanThread extends Thread{
		private volatile boolean _run = false;
		private SurfaceHolder _surfaceHolder;
		private MainPlan mainMap;
		
		public DrawPlanThread(SurfaceHolder surfaceHolder, MainPlan map){
			_surfaceHolder = surfaceHolder;
			mainMap = map;
		}
		
		public void setRunning(boolean run){
			_run = run;
		}
		
		/**
		 * lockCanvas returns null while the surface is not ready, in which case that pass draws
		 * nothing.
		 */
		@Override
		public void run(){
			Canvas c;
			while(_run){
				c = null;
				try{
					c = _surfaceHolder.lockCanvas(null);
					// Drawing happens under the holder's lock.
					synchronized (_surfaceHolder){
						if(c != null) mainMap.onDraw(c);
					}
				}
				finally{
					// Unlocking in finally posts the canvas even if onDraw throws, so the surface
					// is not left locked.
					if(c != null){
						_surfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}
	}
    /**
     * The drawing surface. The constructor sizes fonts from the precomputed rectangles, touches
     * are mapped to commands, and the DrawPlanThread created in surfaceCreated calls onDraw.
     */
    class MainPlan extends SurfaceView implements SurfaceHolder.Callback {
    	private DrawPlanThread drawplanThread;
    	/**
    	 * Coordinates of the most recent touch.
    	 */
    	private int mx = 0;
    	private int my = 0;
    	private boolean drawMsgEnable = false;
    	private int buttonFontSize = 12;
    	private int imageIDFontSize = 12;
    	private String drawMsgStr = "";
    	
    	/**
    	 * Starts true, so nothing is drawn until onCreate enables drawing after the first tiles
    	 * are filled.
    	 */
    	private boolean stopDraw = true;
    	private int tValue = 0;
    	
    	private String strLastPage;
    	private String strNextPage;
    	private String strSortPageHot;
    	private String strSortPageNew;
    	private String strExitPage;
        public MainPlan(Context context) 
        {
    		super(context);
    		getHolder().addCallback(this);
    		strLastPage = getStrByName(R.string.m_last_page);
    		strNextPage = getStrByName(R.string.m_next_page);
    		strSortPageHot = getStrByName(R.string.m_sort_h);
    		strSortPageNew = getStrByName(R.string.m_sort_n);
    		strExitPage = getStrByName(R.string.m_exit);
    		// The button font is the smallest size that fits every label, including both sort
    		// labels, since that label toggles. This gives all buttons one size.
    		buttonFontSize = at.findFitTextSize(strLastPage, rectButtonLast, 0.7);
    		tValue = at.findFitTextSize(strNextPage, rectButtonNext, 0.7);
    		if(buttonFontSize > tValue) buttonFontSize = tValue;

    		tValue = at.findFitTextSize(strSortPageHot, rectButtonSort, 0.7);
    		if(buttonFontSize > tValue) buttonFontSize = tValue;
    		tValue = at.findFitTextSize(strSortPageNew, rectButtonSort, 0.7);
    		if(buttonFontSize > tValue) buttonFontSize = tValue;
    		
    		tValue = at.findFitTextSize(strExitPage, rectButtonExit, 0.7);
    		if(buttonFontSize > tValue) buttonFontSize = tValue;
    		
    		// All ID labels share this size because the label rectangles are equal in size.
    		String strImageIDMax = "99999";
    		imageIDFontSize = at.findFitTextSize(strImageIDMax, rectImageID[0], 0.7);
        }
        public void setStopDraw(boolean fStopDraw){
    		stopDraw = fStopDraw;
    	}
        /**
         * Only ACTION_DOWN acts. Commands run synchronously in this handler, including their
         * network waits. Returning true keeps the rest of the gesture coming to this view.
         */
        @Override
    	public boolean onTouchEvent(MotionEvent event){
    		mx =(int)event.getX();
    		my =(int)event.getY();
    		//------------------------------------
    		if(event.getAction() == MotionEvent.ACTION_DOWN){
    			// Command buttons are tested first, then each tile's Get and Drop areas. A tile
    			// with ID 0 ignores both.
    			if(rectButtonLast.contains(mx, my)){
    				commandLast();
    			} else if(rectButtonNext.contains(mx, my)){
    		    	commandNext();
    			} else if(rectButtonSort.contains(mx, my)){
    				commandSort();
    			} else if(rectButtonExit.contains(mx, my)){
    				commandExit();
    			} else if(rectButtonGet[0].contains(mx, my)){
        	    	if(viewPicID[0] != 0L){
        	    		commandGet(0);
        	    	}
    			} else if(rectButtonDrop[0].contains(mx, my)){
        	    	if(viewPicID[0] != 0L){
        	    		commandDrop(0);
        	    	}
    			} else if(rectButtonGet[1].contains(mx, my)){
        	    	if(viewPicID[1] != 0L){
        	    		commandGet(1);
        	    	}
    			} else if(rectButtonDrop[1].contains(mx, my)){
        	    	if(viewPicID[1] != 0L){
        	    		commandDrop(1);
        	    	}
    			} else if(rectButtonGet[2].contains(mx, my)){
        	    	if(viewPicID[2] != 0L){
        	    		commandGet(2);
        	    	}
    			} else if(rectButtonDrop[2].contains(mx, my)){
        	    	if(viewPicID[2] != 0L){
        	    		commandDrop(2);
        	    	}
    			} else if(rectButtonGet[3].contains(mx, my)){
        	    	if(viewPicID[3] != 0L){
        	    		commandGet(3);
        	    	}
    			} else if(rectButtonDrop[3].contains(mx, my)){
        	    	if(viewPicID[3] != 0L){
        	    		commandDrop(3);
        	    	}
    			}
			}
    		//------------------------------------
    		if(event.getAction() == MotionEvent.ACTION_UP){
    			
    		}
    		if(event.getAction() == MotionEvent.ACTION_MOVE){
    			
    		}
    		return true;
        }
        /**
         * Tiles with a real ID get their ID text and the Get and Drop icons. Placeholder tiles get
         * neither, matching the touch rule.
         */
        private void drawImageIDAndGet(Canvas fCanvas){
        	String tStr;
        	Rect tTempRect;
    		final int shadowLevel = 2;
    		int left;
    		Paint tPaint = new Paint();
			Paint tPaint2 = new Paint();
			tPaint.setColor(Color.BLACK);
			tPaint.setTextSize(imageIDFontSize); 
			tPaint2.setColor(Color.WHITE);
			tPaint2.setTextSize(imageIDFontSize); 
            for(int i = 0;i < 4;i++){
            	// ID 0 marks a placeholder tile.
            	if(viewPicID[i] != 0L){
	            	tStr = String.valueOf(viewPicID[i]);
	            	left = rectImageID[i].left;
	            	at.dwawTextWithShadow(fCanvas, tStr, 
		        			left+(rectImageID[i].width()/12), 
		        			at.getButtonTextY(tPaint, rectImageID[i]), 
		        			tPaint, tPaint2, shadowLevel);
	            	
	            	tTempRect = at.findRect4ScalarRate(bmpm.getBmp.getWidth(), bmpm.getBmp.getHeight(), rectButtonGet[i], 0);
	            	fCanvas.drawBitmap(bmpm.getBmp, null, tTempRect, null);
	            	tTempRect = at.findRect4ScalarRate(bmpm.dropBmp.getWidth(), bmpm.dropBmp.getHeight(), rectButtonDrop[i], 0);
	            	fCanvas.drawBitmap(bmpm.dropBmp, null, tTempRect, null);
            	}
            }
        }
    	/**
    	 * All four buttons share one background bitmap and one font size.
    	 */
    	private void drawCommandButton(Canvas fCanvas){
    		final int shadowLevel = 2;
    		Paint tPaint = new Paint();
			Paint tPaint2 = new Paint();
			tPaint.setColor(Color.BLACK);
			tPaint.setTextSize(buttonFontSize); 
			tPaint2.setColor(Color.WHITE);
			tPaint2.setTextSize(buttonFontSize); 
			fCanvas.drawBitmap(bmpm.commandButton, null, rectButtonLast, null);
			fCanvas.drawBitmap(bmpm.commandButton, null, rectButtonNext, null);
			fCanvas.drawBitmap(bmpm.commandButton, null, rectButtonSort, null);
			fCanvas.drawBitmap(bmpm.commandButton, null, rectButtonExit, null);

        	at.dwawTextWithShadow(fCanvas, strLastPage, 
        			at.getButtonTextX(strLastPage, tPaint, rectButtonLast), at.getButtonTextY(tPaint, rectButtonLast), 
        			tPaint, tPaint2, shadowLevel);
        	at.dwawTextWithShadow(fCanvas, strNextPage, 
        			at.getButtonTextX(strNextPage, tPaint, rectButtonNext), at.getButtonTextY(tPaint, rectButtonNext), 
        			tPaint, tPaint2, shadowLevel);
        	// The sort label reflects the current sortType.
        	if(sortType == 0){
            	at.dwawTextWithShadow(fCanvas, strSortPageHot, 
            			at.getButtonTextX(strSortPageHot, tPaint, rectButtonSort), at.getButtonTextY(tPaint, rectButtonSort), 
            			tPaint, tPaint2, shadowLevel);
        	} else {
            	at.dwawTextWithShadow(fCanvas, strSortPageNew, 
            			at.getButtonTextX(strSortPageNew, tPaint, rectButtonSort), at.getButtonTextY(tPaint, rectButtonSort), 
            			tPaint, tPaint2, shadowLevel);
        	}
        	at.dwawTextWithShadow(fCanvas, strExitPage, 
        			at.getButtonTextX(strExitPage, tPaint, rectButtonExit), at.getButtonTextY(tPaint, rectButtonExit), 
        			tPaint, tPaint2, shadowLevel);
    	}
    	
        
        /**
         * Called by DrawPlanThread. While stopDraw is set it draws nothing. Otherwise it paints
         * from back to front: title, background, tiles, tile overlays, then buttons.
         */
        @Override
    	public void onDraw(Canvas canvas){
    		if(!stopDraw){
    			canvas.drawBitmap(bmpm.title, null, rectTitle, null);
        		canvas.drawBitmap(bmpm.puzzleBG, null, rectBackGround, null);
        		for(int i = 0;i < 4;i++){
        			// Slots are null until a tile is first filled.
        			if(bmpm.viewSmallBitmap[i] != null){
        				canvas.drawBitmap(bmpm.viewSmallBitmap[i], null, rectImage[i], null);
        			}
        		}
                drawImageIDAndGet(canvas);
                drawCommandButton(canvas);
    		}
    	}
    	/**
    	 * A new drawing thread starts each time the surface is created.
    	 */
    	@Override
        public void surfaceCreated(SurfaceHolder holder) {
    	    drawplanThread = new DrawPlanThread(getHolder(), this);
    		drawplanThread.setRunning(true);
    		drawplanThread.start();
        }
    	
    	/**
    	 * Stops drawing and waits for the thread to end, retrying on interrupt, so the thread
    	 * cannot touch the surface after this returns.
    	 */
    	@Override
        public void surfaceDestroyed(SurfaceHolder holder){
    		boolean retry = true;
    		setStopDraw(true);
    		drawplanThread.setRunning(false);
    		
    		while(retry){
    			try{
    				drawplanThread.join();
    				retry = false;
    			}
    			catch (InterruptedException e){
				}
    		}
    	}
    	@Override
    	public void surfaceChanged(SurfaceHolder holder,int format, int width, int height){
    	}
    }
}
