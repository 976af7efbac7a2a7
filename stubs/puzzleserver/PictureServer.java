/*
 * Stand-in for the game's picture server, which is not rebuilt here. It answers the calls that the
 * app makes, from the pictures uploaded to it while it runs: the index and status pages, upload
 * (*.putpic), the picture list (*.getlist), download counting (*.getpic) and the pictures
 * themselves (/unlimitpuzzle_pic/uplNNNNNNNN.jpg).
 */
package puzzleserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PictureServer
{
	static final int MAX_LIST_NUM = 50;

	static class Picture
	{
		long id;
		int type;
		String author;
		int downloadCount;
		int likeCount;
		String date;
		byte[] data;
	}

	private final List<Picture> pictures = new ArrayList<Picture>();
	private HttpServer server;

	public void start(String fHost, int fPort) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(fHost, fPort), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	private synchronized void handle(HttpExchange fExchange) throws IOException
	{
		String tPath = fExchange.getRequestURI().getPath();
		Map<String, String> tQuery = query(fExchange.getRequestURI().getRawQuery());
		byte[] tBody = fExchange.getRequestBody().readAllBytes();
		boolean tPicFile = tPath.matches("/unlimitpuzzle_pic/upl[0-9]{8}\\.jpg");
		Picture tAsked = find(tPicFile ? tPath.substring(22, 30) : tQuery.get("id"));
		if (tPath.equals("/index.html"))
		{
			answer(fExchange, 200, "dsgate".getBytes());
		}
		else if (tPath.equals("/serverok.html"))
		{
			answer(fExchange, 200, "serverok".getBytes());
		}
		else if (tPath.endsWith(".putpic") && tBody.length > 0)
		{
			Picture tPicture = new Picture();
			tPicture.id = pictures.size() + 1;
			tPicture.type = Integer.parseInt(tQuery.get("type"));
			tPicture.author = tQuery.get("user_id");
			tPicture.date = LocalDate.now().toString();
			tPicture.data = tBody;
			pictures.add(tPicture);
			answer(fExchange, 200, "put pic ok".getBytes());
		}
		else if (tPath.endsWith(".getlist"))
		{
			answer(fExchange, 200, list(Integer.parseInt(tQuery.get("type")), Integer.parseInt(tQuery.get("offset")),
					Integer.parseInt(tQuery.get("select_mode"))).getBytes());
		}
		else if (tPath.endsWith(".getpic") && tAsked != null)
		{
			tAsked.downloadCount++;
			answer(fExchange, 200, tAsked.data);
		}
		else if (tPicFile && tAsked != null)
		{
			answer(fExchange, 200, tAsked.data);
		}
		else
		{
			answer(fExchange, 404, "not found".getBytes());
		}
	}

	// the pictures of fType (0: all), most downloaded first (fSelectMode 0) or newest first (1)
	private String list(int fType, int fOffset, int fSelectMode)
	{
		List<Picture> tList = new ArrayList<Picture>();
		for (Picture tPicture : pictures)
		{
			if (fType == 0 || tPicture.type == fType)
				tList.add(tPicture);
		}
		if (fSelectMode == 0)
			tList.sort(Comparator.comparingInt((Picture p) -> -p.downloadCount).thenComparingLong(p -> p.id));
		else
			tList.sort(Comparator.comparingLong((Picture p) -> -p.id));
		StringBuilder tAnswer = new StringBuilder();
		for (int i = fOffset; i < tList.size() && i < fOffset + MAX_LIST_NUM; i++)
		{
			Picture tPicture = tList.get(i);
			if (tAnswer.length() > 0)
				tAnswer.append('#');
			tAnswer.append("picID=" + tPicture.id + ";type=" + tPicture.type + ";author=" + tPicture.author
					+ ";downloadCount=" + tPicture.downloadCount + ";likeCount=" + tPicture.likeCount + ";date="
					+ tPicture.date + ";secUrl=" + String.format("/unlimitpuzzle_pic/upl%08d.jpg", tPicture.id));
		}
		return tAnswer.length() > 0 ? tAnswer.toString() : "NODATA";
	}

	private Picture find(String fID)
	{
		for (Picture tPicture : pictures)
		{
			if (fID != null && fID.matches("[0-9]+") && tPicture.id == Long.parseLong(fID))
				return tPicture;
		}
		return null;
	}

	private static Map<String, String> query(String fRawQuery) throws IOException
	{
		Map<String, String> tQuery = new HashMap<String, String>();
		if (fRawQuery != null)
		{
			for (String tPair : fRawQuery.split("&"))
			{
				String[] tValue = tPair.split("=", 2);
				tQuery.put(tValue[0], tValue.length == 2 ? URLDecoder.decode(tValue[1], "UTF-8") : "");
			}
		}
		return tQuery;
	}

	private static void answer(HttpExchange fExchange, int fCode, byte[] fBody) throws IOException
	{
		fExchange.sendResponseHeaders(fCode, fBody.length);
		OutputStream tOut = fExchange.getResponseBody();
		tOut.write(fBody);
		tOut.close();
	}
}
