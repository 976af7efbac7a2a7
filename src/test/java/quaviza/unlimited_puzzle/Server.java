package quaviza.unlimited_puzzle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import puzzleserver.PictureServer;

/** The picture-server stand-in on this machine's port 80, where the hosts file points the game's server names. */
public class Server
{
	static PictureServer start() throws IOException
	{
		PictureServer tServer = new PictureServer();
		tServer.start("127.0.0.1", 80);
		return tServer;
	}

	/** Uploads a picture as another player's phone does. */
	static void upload(byte[] fData, int fType) throws IOException
	{
		HttpURLConnection tConnection = (HttpURLConnection) new URL(
				"http://puzzle-server.example/tomcat/up/*.putpic?type=" + fType + "&user_id=bob").openConnection();
		tConnection.setDoOutput(true);
		OutputStream tOut = tConnection.getOutputStream();
		tOut.write(fData);
		tOut.close();
		tConnection.getInputStream().close();
	}

	static String get(String fUrl) throws IOException
	{
		InputStream tIn = new URL(fUrl).openStream();
		String tBody = new String(tIn.readAllBytes(), "ISO-8859-1");
		tIn.close();
		return tBody;
	}
}
