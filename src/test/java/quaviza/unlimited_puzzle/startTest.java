package quaviza.unlimited_puzzle;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class startTest
{
	@Before
	public void setUp()
	{
		DeviceFolders.reset();
	}

	/** Launches what the manifest's MAIN/LAUNCHER filter names, as a phone's launcher does. */
	@Test
	public void launcherShowsMainMenu() throws Exception
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("quaviza.unlimited_puzzle");
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof start.MainPlan);
		assertTrue(new File(DeviceFolders.DATA + "version1").exists());
	}
}
