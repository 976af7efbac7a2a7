/*
 * Holds a puzzle's piece positions and directions and saves or restores them as a text file at a
 * fixed path. savePos rewrites the file as a tagged block of pos= lines followed by a block of
 * dir= lines. loadPos reads the same blocks back in the same order. Both methods rely on puzzlePos
 * and puzzleDir having been allocated by the caller. Only the two arrays are written; grid size,
 * picture name and the other fields are not stored in the file.
 */
package quaviza.unlimited_puzzle;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

public class PosData implements Serializable {
	
	/**
	 * Never allocated here; the caller must create both arrays, with at least xPieceNum *
	 * yPieceNum entries for savePos.
	 */
	int puzzlePos[];//拼圖位置
	int puzzleDir[];//拼圖方向
	int useCount;
	
	String picName = "";
	int xPieceNum;
	int yPieceNum;
	int allPieceNum;
	int rollType;//預留參數
	int useTime;//預留參數
	
	public PosData(){
		picName ="default_pic";
		xPieceNum = 5;
		yPieceNum = 5;
		// Derived once, giving 25 for the default 5 by 5 grid; it is not updated if the piece
		// counts change, and savePos uses the product directly.
		allPieceNum = xPieceNum * yPieceNum;
		rollType = 0;//預留參數
		useTime = 0;//預留參數
	}
	
	public void savePos() throws IOException{
		String tFileName = "/data/data/quaviza.unlimited_puzzle/postion.bin";
		//重新生成存檔
		File posFile = new File(tFileName);
		// Deleting and recreating the file makes every save start from an empty file, so no lines
		// from a longer earlier save remain.
		posFile.delete();
		posFile.createNewFile();
		RandomAccessFile randomFile = new RandomAccessFile(tFileName, "rw");
		
		randomFile.seek(0);// 指定此隨機存取檔案的檔標，稍後將從該位置開始進行讀取或寫入。 
		//-------------------------------------------------------------------		
		// 儲存位置資料
		randomFile.writeBytes("<postion>\n");
		for(int i = 0;i < xPieceNum * yPieceNum;i++){
			randomFile.writeBytes("pos=" + puzzlePos[i] + "\n");
		}
		randomFile.writeBytes("<postion_end>\n");
		
		//儲存方向資料
		randomFile.writeBytes("<direction>\n");
		for(int i = 0;i < xPieceNum * yPieceNum;i++){
			randomFile.writeBytes("dir=" + puzzleDir[i] + "\n");
		}
		randomFile.writeBytes("<direction_end>\n");
		randomFile.close();
	}
	
	public void loadPos() throws IOException{
		String tFileName = "/data/data/quaviza.unlimited_puzzle/postion.bin";
		
		// Caps the lines read in each block at 200, so a file without an end tag cannot keep the
		// loop running past that.
		int maxScanNum = 200;
		int i = 0;
		boolean loopRead = true;		
		String readStr = "";		
		
		// The position array's length also bounds writes into puzzleDir, so puzzleDir must be at
		// least as long.
		int maxPickCount = puzzlePos.length;

		//開啟設定檔(不存在不回存)
		File posFile = new File(tFileName);
		// With no file, both arrays keep their current values.
		if(posFile.exists()){
			//開啟設定檔
			RandomAccessFile randomFile = new RandomAccessFile(tFileName, "rw");
			
			randomFile.seek(0);// 指定此隨機存取檔案的檔標，稍後將從該位置開始進行讀取或寫入。 
			//-------------------------------------------------------------------		
			// 讀取位置資料
			readStr = randomFile.readLine();	
			if(readStr != null){
				if ( readStr.matches("<postion>") ){
				    while(loopRead && maxScanNum > 0){
				    	maxScanNum--;
				    	readStr = randomFile.readLine();	
					    if(readStr != null){
					    	//找到結尾，停止讀取
							if(readStr.matches("<postion_end>")){
								loopRead = false;
							}				 		    	 
					    	// 切割屬性名稱和值
							String[] readValue = readStr.split("=");
							if(readValue != null){
								if( readValue.length == 2){
							    		if(readValue[0].matches("pos")){//此样式屬於什麼
							    			// Entries beyond the array length are counted but not
							    			// stored.
							    			if(i < maxPickCount){
							    				puzzlePos[i] = Integer.valueOf(readValue[1]);	
							    			}
							    			i++;
						    			}   		
								}	
							}else{
								//已經無頭可讀，停止讀取
								loopRead = false;
							}
					    }else{
							//已經無尾可讀，停止讀取
							loopRead = false;				    	
					    }
				    }
				}  	
			}
			//-------------------------------------------------------------------		
			// reading direction
			loopRead = true;		
			maxScanNum = 200;
			i = 0;
			// 讀取方向資料
			readStr = randomFile.readLine();	
			if(readStr != null){
				if ( readStr.matches("<direction>") ){
				    while(loopRead && maxScanNum > 0){
				    	maxScanNum--;
				    	readStr = randomFile.readLine();	
					    if(readStr != null){
					    	//找到結尾，停止讀取
							if(readStr.matches("<direction_end>")){
								loopRead = false;
							}				 		    	 
					    	// 切割屬性名稱和值
							String[] readValue = readStr.split("=");
							if(readValue != null){
								if( readValue.length == 2){
							    		if(readValue[0].matches("dir")){//此样式屬於什麼
							    			if(i < maxPickCount){
							    				puzzleDir[i] = Integer.valueOf(readValue[1]);	
							    			}
							    			i++;
						    			}   		
								}	
							}else{
								//已經無頭可讀，停止讀取
								loopRead = false;
							}
					    }else{
							//已經無尾可讀，停止讀取
							loopRead = false;				    	
					    }
				    }
				}  	
			}
			
			//-----------------------------------------------------------------
			randomFile.close();
		}
	}
}
