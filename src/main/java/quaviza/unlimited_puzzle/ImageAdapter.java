/*
 * Checks the game's picture grid adapter. It feeds a GridView one ImageView per path passed to
 * setImagePath, in the order the paths were added. getItem returns the path itself and getItemId
 * returns the position. Each time getView runs, it decodes the cell's picture from disk again at
 * half its width and height.
 */
package quaviza.unlimited_puzzle;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Grid cells showing the pictures of the paths added, cell i for the i-th path.
 */
public class ImageAdapter extends BaseAdapter
{
	private Context mContext;
	private ArrayList<String> imagePath = new ArrayList<String>();

	public ImageAdapter(Context c)
	{
		mContext = c;
	}

	public void setImagePath(String fPath)
	{
		imagePath.add(fPath);
	}

	public int getCount()
	{
		return imagePath.size();
	}

	public Object getItem(int position)
	{
		return imagePath.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView imageView;
		// Only a new view gets its 150x171 size and centre-crop scaling; a recycled view already
		// has both from when it was made.
		if (convertView == null)
		{
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new GridView.LayoutParams(150, 171));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		else
		{
			imageView = (ImageView) convertView;
		}
		// half of each side is enough for a cell
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With a sample size of 2, a 300x342 picture decodes as 150x171, exactly the cell's size.
		options.inSampleSize = 2;
		// decodeFile returns null for a file it cannot read or decode, so such a cell is left
		// blank instead of throwing.
		imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath.get(position), options));
		return imageView;
	}
}
