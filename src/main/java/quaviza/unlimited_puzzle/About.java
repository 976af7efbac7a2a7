/*
 * Shows the about text and an exit button whose tap launches the start activity on top of this
 * one, with its own intent rather than by finishing this screen.
 */
package quaviza.unlimited_puzzle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class About extends Activity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.abouta);

		// set about text
		TextView aboutView = (TextView) findViewById(R.id.about_text);
		aboutView.setText(R.string.m_about_quaviza);

		// exit button
		Button HelpButton = (Button) findViewById(R.id.exit);
		HelpButton.setText(R.string.m_exit);
		HelpButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Create an Intent to launch the start Activity
				Intent ContinueGameIntent = new Intent(About.this, start.class);
				// Pressing back from the newly launched screen can bring this one up again, since
				// it stays on the back stack.
				startActivity(ContinueGameIntent);
			}
		});

	}
}
