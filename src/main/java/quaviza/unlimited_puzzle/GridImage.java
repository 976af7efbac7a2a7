/*
 * Shows the pictures named in a local list file as a grid and acts on a tap by the Grid_MODE
 * extra: 0 starts the game with that picture, 1 opens an upload dialog and 2 asks to delete it.
 * The list file holds a "<LocalPicList>" header line, then one "Path=" line per picture.
 * reloadGridView parses it into localPicPath, which the tap handler indexes by grid position.
 * Deletion rewrites the file before reloading. Uploads keep the user name in a file of their own,
 * post on a worker thread and report back on the UI thread.
 */
package quaviza.unlimited_puzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class GridImage extends Activity
{
	ProgressBar circleProgressBar;
	Dialog processDialog;
	GridView gridview;
	private DisplayMetrics dm;

	// For Local Pictures Path
	int MAX_BMP_DISCOVERY_NUM = 512;
	final int selectItemNum = 13;

	String localDataPath = "/sdcard/quaviza.unlimited_puzzle/";
	/**
	 * Its capacity caps how many listed pictures are read; localPicPathCount counts the filled
	 * slots from index 0.
	 */
	String localPicPath[] = new String[MAX_BMP_DISCOVERY_NUM];
	String SERVER_URL = "http://puzzle-server.example/tomcat/up/";

	int localPicPathCount = 0;
	int ret = 0;
	/**
	 * Category number sent with an upload, set from the spinner position.
	 */
	int selectType = 0;
	// 0 start ; 1 upload ; 2 delete ;
	int gridMode = 0;
	/**
	 * Stepped by the progress thread, which keeps looping while processEnabble is true.
	 */
	int processCount = 0;
	boolean processEnabble = true;
	/**
	 * Replaced by the stored name when the upload dialog opens, and saved again when the edited
	 * name differs.
	 */
	String user = "default";

	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		System.gc();
		Bundle myBundle_GamePlan = this.getIntent().getExtras();
		// Bundle.getInt gives 0 for a missing key, so without the extra a tap starts the game.
		gridMode = myBundle_GamePlan.getInt("Grid_MODE");

		dm = new DisplayMetrics();
		// The screen size is kept so each dialog can be set to three quarters of its width and
		// half its height.
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		setContentView(R.layout.grid_image);

		gridview = (GridView) findViewById(R.id.gridview);
		reloadGridView();

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{

				if (gridMode == 0)
				{
					Bundle bundleToGamePlan = new Bundle();
					bundleToGamePlan.putInt("SELECT_MODE", 2);
					// SELECT_MODE 2 hands the game a local file path in SELECT_FILE; the back key
					// uses mode 1 with no file.
					bundleToGamePlan.putString("SELECT_FILE", localPicPath[position]);
					Intent StartGameIntent = new Intent(GridImage.this, unlimited_puzzle.class);
					StartGameIntent.putExtras(bundleToGamePlan);
					startActivity(StartGameIntent);
				}
				else if (gridMode == 1)
				{
					showUploadDialog(localPicPath[position]);
				}
				else if (gridMode == 2)
				{
					showDelDialog(localPicPath[position]);
				}
			}
		});

	}

	void reloadGridView()
	{
		// Cleared first so that a missing list file leaves an empty grid rather than the earlier
		// entries.
		localPicPathCount = 0;
		ImageAdapter ia = new ImageAdapter(this);
		try
		{
			ret = getLocalPicList();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		// ret is 1 only when the list file existed and was opened. The paths go to the adapter in
		// list order, matching the index the tap handler reads.
		if (ret == 1)
		{
			for (int i = 0; i < localPicPathCount; i++)
			{
				ia.setImagePath(localPicPath[i]);
			}
		}

		gridview.setAdapter(ia);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back-key event is handled here, and returning true consumes it. It opens
		// the game with SELECT_MODE 1 instead of finishing this activity; other keys get the
		// default handling.
		boolean result = true;
		// back key goes back to the game
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			Bundle bundleToGamePlan = new Bundle();
			bundleToGamePlan.putInt("SELECT_MODE", 1);
			Intent StartGameIntent = new Intent(GridImage.this, unlimited_puzzle.class);
			StartGameIntent.putExtras(bundleToGamePlan);
			startActivity(StartGameIntent);
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	public void startProcessBar()
	{
		processDialog = new Dialog(this);
		processDialog.setContentView(R.layout.processbar);
		processDialog.setTitle("rrrr");

		circleProgressBar = (ProgressBar) processDialog.findViewById(R.id.circleProgressBar);
		circleProgressBar.setIndeterminate(false);
		circleProgressBar.setVisibility(View.VISIBLE);
		circleProgressBar.setProgress(0);

		processEnabble = true;
		// Each second the value steps 20, 40, 60, 80, 100, then back to 0, and repeats until
		// processEnabble goes false.
		Thread mThread = new Thread(new Runnable()
		{
			public void run()
			{
				while (processEnabble)
				{
					try
					{
						if (processCount >= 100)
							processCount = 0;
						else
							processCount += 20;
						Thread.sleep(1000);
						circleProgressBar.setProgress(processCount);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
		mThread.start();

		processDialog.show();

	}

	public void stopProcessBar()
	{
		// The loop sees the cleared flag only after its current sleep, so one more step can
		// follow.
		processEnabble = false;
		processDialog.hide();
	}

	int getLocalPicList() throws IOException
	{
		// Returns 1 when the list file exists and could be opened, 0 otherwise; a read error while
		// parsing propagates as IOException.
		int ret = 0;
		String picListFileName;
		// get pic list bin
		picListFileName = localDataPath.concat("pic_list.bin");
		File picListFile = new File(picListFileName);
		if (picListFile.exists() == true)
		{
			FileInputStream fisFile;
			try
			{
				fisFile = new FileInputStream(picListFileName);
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
				return ret;
			}
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(fisFile));
			readLocalPicListToString(bufferReader);
			try
			{
				fisFile.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			ret = 1;
		}
		return ret;
	}

	// ---X---------------X---
	public int addOnePathToLocalPicList(String fPathName) throws IOException
	{
		String picListFileName;
		// get pic list bin
		picListFileName = localDataPath.concat("pic_list.bin");
		File picListFile = new File(picListFileName);
		if (picListFile.exists() == false)
		{
			// A new file gets the header line first, since readLocalPicListToString lists nothing
			// unless the first line is exactly <LocalPicList>.
			picListFile.createNewFile();
			RandomAccessFile randomFile = new RandomAccessFile(picListFileName, "rw");
			long fileLength = randomFile.length();
			randomFile.seek(fileLength);
			randomFile.writeBytes("<LocalPicList>\n");
			randomFile.close();
		}

		RandomAccessFile randomFile;
		try
		{
			randomFile = new RandomAccessFile(picListFileName, "rw");
			long fileLength = randomFile.length();
			// Seeking to the length makes this an append; in rw mode RandomAccessFile otherwise
			// writes over the start of the file.
			randomFile.seek(fileLength);
			randomFile.writeBytes("Path=" + fPathName + "\n");
			randomFile.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		// Returns 1 even when the append failed, as that IOException is only printed.
		return 1;
	}

	// ---X---------------X---
	int delOnePathFromLocalPicList(String fPath) throws IOException
	{
		int ret = 0;
		String picListWFileName;
		String picListRFileName;
		// get pic list bin
		picListWFileName = localDataPath.concat("pic_list.bin");
		picListRFileName = localDataPath.concat("pic_list_bak.bin");
		// The copy must be made before the FileOutputStream below truncates the list file; the
		// lines are then read back from the copy.
		FileAccess.Copy(picListWFileName, picListRFileName);

		File picListWFile = new File(picListWFileName);
		File picListRFile = new File(picListRFileName);

		FileOutputStream fosFile;
		try
		{
			fosFile = new FileOutputStream(picListWFile);
		} catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
			return ret;
		}
		FileInputStream fisFile;
		try
		{
			fisFile = new FileInputStream(picListRFile);
		} catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
			fosFile.close();
			return ret;
		}

		BufferedReader bufferReader = new BufferedReader(new InputStreamReader(fisFile));
		BufferedWriter bufferWriter = new BufferedWriter(new OutputStreamWriter(fosFile));

		String getString;
		String putString;

		localPicPathCount = 0;
		// copy every line back except the one of the deleted path
		for (getString = bufferReader.readLine(); getString != null; getString = bufferReader.readLine())
		{
			// Every line equal to "Path=" plus fPath is dropped, so duplicate entries go together.
			// The header and all other lines are written back with a newline.
			if (getString.equals("Path=" + fPath) == false)
			{
				putString = getString + "\n";
				bufferWriter.write(putString);
			}
		}
		bufferWriter.close();
		fosFile.close();
		bufferReader.close();
		return 1;
	}

	void readLocalPicListToString(BufferedReader fBR) throws IOException
	{
		String getString;
		localPicPathCount = 0;
		getString = fBR.readLine();
		// An empty file has no header line and lists nothing.
		if (getString != null && getString.matches("<LocalPicList>") == true)
		{
			do
			{
				try
				{
					getString = fBR.readLine();
				} catch (IOException e)
				{
					e.printStackTrace();
				}

				if (getString == null)
					return;
				// Splitting at the first = only keeps any = inside the path: "Path=a=b.jpg" gives
				// "Path" and "a=b.jpg".
				String[] spString = getString.split("=", 2);
				// Paths past MAX_BMP_DISCOVERY_NUM are left out.
				if (spString != null && localPicPathCount < MAX_BMP_DISCOVERY_NUM)
					if (spString[0].matches("Path") == true)
					{
						localPicPath[localPicPathCount] = new String(spString[1]);
						localPicPathCount++;
					}
			} while (getString != null);
		}
	}

	public void showDelDialog(final String fFilePath)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so only the Delete or Cancel button closes it.
		builder.setMessage(R.string.m_del_pic).setCancelable(false)
				.setPositiveButton(R.string.m_del, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						try
						{
							// The list entry is removed before the file itself is deleted, and the
							// grid is reloaded afterwards even if this threw.
							delOnePathFromLocalPicList(fFilePath);
							File file = new File(fFilePath);
							file.delete();
						} catch (IOException e)
						{
							e.printStackTrace();
						}
						reloadGridView();
					}
				}).setNegativeButton(R.string.m_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
		// On a 1080 by 1920 screen the dialog becomes 810 by 960 pixels.
		alert.getWindow().setLayout(dm.widthPixels * 3 / 4, dm.heightPixels / 2);
	}

	public void showUploadDialog(final String fFilePath)
	{

		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.m_upload);
		dialog.setContentView(R.layout.upload_dialog);
		// set up text
		TextView textName = (TextView) dialog.findViewById(R.id.upload_select_str);
		textName.setText(R.string.m_select_sort);

		// set up Spinner Select Mode
		Spinner Spinner_SelectMode = (Spinner) dialog.findViewById(R.id.spinner_select_mode);
		TextView view1 = (TextView) dialog.findViewById(R.id.upload_name_str);
		final EditText nameEdit = (EditText) dialog.findViewById(R.id.edit_name);
		try
		{
			user = getUploadName();
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}
		nameEdit.setText(user);

		// set up select listItem
		String[] selectItem = new String[selectItemNum];
		selectItem[0] = getString(R.string.m_group_digital_art);
		selectItem[1] = getString(R.string.m_group_animal);
		selectItem[2] = getString(R.string.m_group_comic);
		selectItem[3] = getString(R.string.m_group_photograph);
		selectItem[4] = getString(R.string.m_group_art);
		selectItem[5] = getString(R.string.m_group_scenes);
		selectItem[6] = getString(R.string.m_group_model);
		selectItem[7] = getString(R.string.m_group_movie);
		selectItem[8] = getString(R.string.m_group_cute);
		selectItem[9] = getString(R.string.m_group_marvel);
		selectItem[10] = getString(R.string.m_group_special);
		selectItem[11] = getString(R.string.m_group_other);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[] {
				selectItem[0], selectItem[1], selectItem[2], selectItem[3], selectItem[4], selectItem[5], selectItem[6],
				selectItem[7], selectItem[8], selectItem[9], selectItem[10], selectItem[11] });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner_SelectMode.setAdapter(adapter);
		Spinner_SelectMode.setSelection(0);
		Spinner_SelectMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView adapterView, View view, int position, long id)
			{
				// Spinner positions start at 0 while the sent type starts at 1, so the first entry
				// sends type=1.
				selectType = position + 1;
			}

			public void onNothingSelected(AdapterView arg0)
			{
			}
		});

		// set up upload button
		Button uploadButton = (Button) dialog.findViewById(R.id.upload);
		uploadButton.setText(R.string.m_upload);
		uploadButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String tNewName = nameEdit.getText().toString();
				// user name changed, save it; the stored name is null when its file is empty
				if (tNewName.equals(user) == false)
				{
					user = tNewName;
					try
					{
						setUploadName(user);
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				// The upload runs on its own thread, as Android allows no network access on the UI
				// thread, and its result is shown back on the UI thread.
				new Thread(new Runnable()
				{
					public void run()
					{
						// ret stays 0 if putPic2Net throws. It returns 1 on success and -1 on its
						// own failure paths, and only 1 is reported as success.
						int ret = 0;
						try
						{
							ret = putPic2Net(fFilePath, selectType, user);
						} catch (ParseException e)
						{
							e.printStackTrace();
						} catch (IOException e)
						{
							e.printStackTrace();
						}
						// A final copy lets the inner Runnable capture the result.
						final int tRet = ret;
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								if (tRet == 1)
									showMsgDialog(getStrByName(R.string.m_upload_success));
								else
									showMsgDialog(getStrByName(R.string.m_upload_fail));
							}
						});
					}
				}).start();
				// The dialog closes at once without waiting for the upload; the outcome appears
				// later in a message dialog.
				dialog.cancel();
			}
		});

		// set up cancel button
		Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
		cancelButton.setText(R.string.m_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});

		dialog.show();
		dialog.getWindow().setLayout(dm.widthPixels * 3 / 4, dm.heightPixels / 2);
	}

	// ---X---------------X---input usr name,返回成功标志
	public int setUploadName(String fName) throws IOException
	{
		String saveNameFile = "/data/data/quaviza.unlimited_puzzle/upload_name.bin";
		File file = new File(saveNameFile);
		// The file is deleted and recreated because RandomAccessFile in rw mode does not truncate,
		// so a shorter name would otherwise leave the tail of the old one.
		file.delete();
		File nameFile = new File(saveNameFile);
		nameFile.createNewFile();
		RandomAccessFile randomFile = new RandomAccessFile(saveNameFile, "rw");
		randomFile.writeBytes(fName);
		randomFile.close();
		return 1;
	}

	// ---X---------------X---get local save usr name
	public String getUploadName() throws IOException
	{
		// Stays "default" when the file is absent or can't be opened; otherwise only the file's
		// first line is returned.
		String tName = "default";
		String saveNameFile = "/data/data/quaviza.unlimited_puzzle/upload_name.bin";
		File nameFile = new File(saveNameFile);
		if (nameFile.exists() == true)
		{

			FileInputStream fisFile;
			try
			{
				fisFile = new FileInputStream(saveNameFile);
			} catch (FileNotFoundException e1)
			{
				e1.printStackTrace();
				return tName;
			}
			BufferedReader bufferReader;
			bufferReader = new BufferedReader(new InputStreamReader(fisFile));

			tName = bufferReader.readLine();
			try
			{
				fisFile.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return tName;
	}

	/**
	 * Resolves a string resource for the Runnable that reports the upload result.
	 */
	public String getStrByName(int fID)
	{
		String tStr;
		tStr = getString(fID);
		return tStr;
	}

	public void showMsgDialog(String fMsg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Only its Close button dismisses it.
		builder.setMessage(fMsg).setCancelable(false)
				.setNegativeButton(R.string.m_close, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
		alert.getWindow().setLayout(dm.widthPixels * 3 / 4, dm.heightPixels / 2);
	}

	public int putPic2Net(String fPutFileName, int fType, String fUserID) throws ParseException, IOException
	{
		// For type 3 and user "default" this appends "*.putpic?type=3&user_id=default" to
		// SERVER_URL. String.valueOf turns a null user into the text "null" before encoding.
		String tUrlStr = SERVER_URL.concat("*.putpic?" + "type=" + fType + "&user_id="
				+ URLEncoder.encode(String.valueOf(fUserID), "UTF-8"));

		HttpResponse response = null;

		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		// The timeout is in milliseconds, so the post waits up to 90 seconds for data.
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(90000));

		HttpPost httppost = new HttpPost(tUrlStr);

		File file = new File(fPutFileName);
		if (!file.exists())
		{
			Log.v("Debug", "Image file not found.");
			return -1;
		}
		// The file is sent as a chunked binary body, so no length is declared up front.
		FileEntity entity = new FileEntity(file, "binary/octet-stream");
		entity.setChunked(true);
		httppost.setEntity(entity);

		try
		{
			// Any exception from execute leaves response null, which returns -1 below.
			response = httpclient.execute(httppost);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		if (response == null)
		{
			Log.v("Debug", "response== null");
			return -1;
		}
		else if (response.getStatusLine().getStatusCode() != 200)
		{
			Log.v("Debug", " doPost Error!" + response.getStatusLine().getStatusCode());
			httpclient.getConnectionManager().shutdown();
			return -1;
		}
		else
		{
			// 得到服务器返回信息
			String tContent = EntityUtils.toString(response.getEntity());
			// The reply text is only logged; any 200 response returns 1, whatever the body says.
			if (tContent.matches("put pic ok"))
			{
				Log.v("Debug", "response=" + tContent);
			}
		}
		httpclient.getConnectionManager().shutdown();
		return 1;
	}
}
