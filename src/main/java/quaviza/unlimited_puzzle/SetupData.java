/*
 * Serializable holder for puzzle setup: grid size, edge style, local image counter and ordering
 * type.
 */
package quaviza.unlimited_puzzle;

import java.io.Serializable;

public class SetupData implements Serializable {

	//拼圖塊數(橫)
	int xPieceNum = 5;
	//拼圖塊數(直)
	int yPieceNum = 5;
	//使用邊界圖
	int pieceSideType = 0;
	//本地端所提取的圖形檔予以編號
	int localPicNameCount = 0;
	//排序型式
    int rollType = 1;
	
}
