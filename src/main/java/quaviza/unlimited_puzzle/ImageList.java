/*
 * Loads a list of pictures from a server when the activity starts and shows a button that
 * downloads one picture into an image view. onCreate sizes seven parallel arrays, fills them with
 * defaults, fetches the list text through executeHttpGet and hands it to parserPicList.
 * parserPicList splits the text into items and passes each field to parserCommandValue, which
 * writes into the slot at picCount. The button's handler builds a URL from picID[0] and shows the
 * bitmap from getBitmapFromUrl. Both network helpers run their request through
 * ATools.waitForWorker.
 */
package quaviza.unlimited_puzzle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageList extends Activity {
	
	private ImageView imageView;
	private LinearLayout layout;
	private Button btnButton;
	/**
	 * Parallel arrays with one slot per picture: index n in every array describes the same
	 * picture, for up to MAX_LIST_NUM slots.
	 */
	Long picID[];		//圖示編號
	int picType[];		//圖片種類：0.Web、1.SD、2.Local
	String picAuthor[];	//作者
	int picDownloadCount[];	//下載次數
	int picLikeCount[];		//Like次數	
	String picDate[];		//上傳日期
	String picSecUrl[];		//Web縮圖路徑
	
	int MAX_LIST_NUM = 50;
	String SERVER_URL = "http://puzzle-test.example/";
	
	int type = 0;
	/**
	 * Count of complete items parsed so far; it is also the slot that parserCommandValue writes
	 * into next.
	 */
	int picCount = 0;
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    Bundle extras = getIntent().getExtras();
	    // The Type extra is passed to the server as the type parameter of the list request.
	    type = extras.getInt("Type");

	    layout = new LinearLayout(getApplicationContext());
	    layout.setLayoutParams(new ViewGroup.LayoutParams(
	    		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    
	    imageView = new ImageView(getApplicationContext());
	    imageView.setLayoutParams(new ViewGroup.LayoutParams(
	    		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    
	    //初始化圖片列表
	    picID = new Long[MAX_LIST_NUM];
	    picType = new int[MAX_LIST_NUM];
	    picAuthor = new String[MAX_LIST_NUM];
	    picDownloadCount = new int[MAX_LIST_NUM];
	    picLikeCount = new int[MAX_LIST_NUM];
	    picDate = new String[MAX_LIST_NUM];
	    picSecUrl = new String[MAX_LIST_NUM];
	    // Fills every slot with defaults; picID holds Long objects, so its slots would otherwise
	    // be null rather than 0.
	    for(int i = 0;i < MAX_LIST_NUM;i++){
	    	picID[i] = 0L;
	    	picType[i] = 0;
	    	picAuthor[i] = "";
	    	picDownloadCount[i] = 0;
	    	picLikeCount[i] = 0;
	    	picDate[i] = "";
	    	picSecUrl[i] = "";
	    }
	    
	    // A failed request or a malformed number is printed here, and the screen is still built
	    // with the default lists.
	    try {
			String respHtml = executeHttpGet(SERVER_URL + "*.getlist?type=" + type + "&offset=0&select_mode=0");
			/*執行伺服器參數表單分析*/
			parserPicList(respHtml);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    btnButton = new Button(getApplicationContext());
	    btnButton.setText(R.string.m_download_image);
	    //設置事件
		btnButton.setOnClickListener(new Button.OnClickListener() {
			/**實作OnClickListener事件.*/
			public void onClick(View v) {		
				// Only the first slot is used; if nothing was parsed, picID[0] is still 0L and the
				// request asks for id=0.
				String tUrl = SERVER_URL + "*.getpic?id=" + picID[0] + "&type=L";

				// A null result from a failed download is passed straight to the image view.
				Bitmap bitmap = getBitmapFromUrl(tUrl);
				
				imageView.setImageBitmap(bitmap);
				//繪製
				imageView.invalidate();
			}
		});
	    
	    layout.addView(btnButton);
	    layout.addView(imageView);
	    
	    setContentView(layout);
	}
	
    //從網路端取得圖片
  	private Bitmap getBitmapFromUrl(final String imgUrl) {
  		Bitmap bitmap = null;
  		// Any exception from the worker or the connection is printed and turned into a null
  		// result.
  		try {
  			// read on a worker thread, as Android allows no network access on the UI thread
  			bitmap = new ATools().waitForWorker(new Callable<Bitmap>() {
  				public Bitmap call() throws IOException {
  					URL url = new URL(imgUrl);

  					InputStream is = url.openConnection().getInputStream();
  					BufferedInputStream bis = new BufferedInputStream(is);  // 拿來做緩衝的
  					// decodeStream returns null for data it cannot decode, and that null is
  					// returned unchanged.
  					Bitmap bitmap = BitmapFactory.decodeStream(bis);  // 取得到點陣圖檔了
  					bis.close();
  					return bitmap;
  				}
  			});
  		} catch (Exception e) {
  			e.printStackTrace();
  			bitmap = null;
  		}
  		return bitmap;
    }
  	
  	/**
   	 * 執行Http Get協定.
   	 * @param fUrl 欲執行Get的網址
   	 * @return 回覆內容列表
   	 * @throws Exception 可能拋出的異常
   	 */
   	public String executeHttpGet(final String fUrl) throws Exception {   		
   		// The request runs on a worker thread, as Android allows no network access on the UI thread.
   		return new ATools().waitForWorker(new Callable<String>() {
   			// A new client is built for every call, and the whole response body is read into one
   			// string.
   			public String call() throws Exception {
   				//建立HTTPClient連接物件
   				HttpClient client = new DefaultHttpClient();
   				//建立HTTP GET連接物件
   				HttpGet request = new HttpGet(fUrl);
   				//取得HTTP回應
   				HttpResponse response = client.execute(request);
   				//解析資料
   				String result = EntityUtils.toString(response.getEntity());
   				//回傳值
   				return result;
   			}
   		});
   	}
   	
  	/**
	 * 分析伺服器回覆的命令內容.
	 * @param fCount 目前第幾個圖.
	 * @param fCommand 內容字串.
	 * @return 是否已分析到該圖的最後一個命令(secUrl).
	 */
	public boolean parserCommandValue(int fCount, String fCommand){
		boolean rResult = false;
		// A value that itself contains '=' splits into more than two parts, so that field is
		// skipped.
		String[] tCommand = fCommand.split("=");
		if(tCommand.length == 2){
			//分析命令值
			if(tCommand[0].matches("picID")){
				picID[fCount] = Long.valueOf(tCommand[1]);
			}else if(tCommand[0].matches("type")){
				// Integer.valueOf throws on a non-numeric value, which leaves parsing and reaches
				// the catch in onCreate.
				picType[fCount] = Integer.valueOf(tCommand[1]);
			}else if(tCommand[0].matches("author")){
				picAuthor[fCount] = tCommand[1];
			}else if(tCommand[0].matches("downloadCount")){
				picDownloadCount[fCount] = Integer.valueOf(tCommand[1]);
			}else if(tCommand[0].matches("likeCount")){
				picLikeCount[fCount] = Integer.valueOf(tCommand[1]);
			}else if(tCommand[0].matches("secUrl")){
				picSecUrl[fCount] = tCommand[1];
				// secUrl ends a picture: returning true makes the caller advance picCount, so any
				// fields after it in the same item are written to the next slot.
				rResult = true;
			}else if(tCommand[0].matches("date")){
				picDate[fCount] = tCommand[1];
			}
		}
		return rResult;
	}
	
	/**
	 * 分析伺服器回覆的各式參數表單.
	 * @param fHtml 網頁內容字串.
	 */
	public void parserPicList(String fHtml){
		// Only the count is reset; slots past the new count keep whatever they held before.
		picCount=0;	//先歸零
		//切割資料(取出每一個Item)
		String[] tList = fHtml.split("#");
		if(tList.length>0){
			for(int i=0; i<tList.length; i++){
				//再切割資料(取出每一個Command)
				String[] tCommand = tList[i].split(";");
				//判斷字串長度(標準長度為7)
				if(tCommand.length==7){
					for(int j=0; j<tCommand.length; j++){
						//分析命令(true表示到了命令最後)
						if(parserCommandValue(picCount, tCommand[j])){
							//圖片數加1
							picCount++;
						}
						
					}
				}
			}
		}
	}
}
