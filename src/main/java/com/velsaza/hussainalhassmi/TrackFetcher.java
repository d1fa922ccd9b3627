/*
 * Starts one AsyncTask per fetch. doInBackground downloads and parses the list into a
 * PlaylistResult and records any failure in the task's message and code fields. onPostExecute, on
 * the main thread, calls onStatus when code is set and then always calls onFetched. Blank lines
 * and lines starting with # are skipped.
 */
package com.velsaza.hussainalhassmi;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a remote playlist file (.m3u) off the main thread and hands its stream addresses back on
 * the main thread. A failure is told through onStatus first: -1 when the file cannot be fetched,
 * -3 when it lists no stream; the result is then empty.
 */
public class TrackFetcher
{
	public interface FetchListener
	{
		void onFetched(PlaylistResult result);

		void onStatus(String message, int code);
	}

	static void fetch(final String playlistUrl, final FetchListener listener)
	{
		new AsyncTask<Void, Void, PlaylistResult>()
		{
			private String message;
			// Stays 0 on success, and onPostExecute takes 0 to mean no error.
			private int code;

			@Override
			protected PlaylistResult doInBackground(Void... params)
			{
				PlaylistResult result = new PlaylistResult();
				try
				{
					URL url = new URL(playlistUrl);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					try
					{
						// Any status other than 200 becomes an IOException and is reported with
						// code -1.
						if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
						{
							throw new IOException("HTTP " + connection.getResponseCode());
						}
						BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
						String line;
						while ((line = reader.readLine()) != null)
						{
							// Lines starting with # are comments and #EXTINF headers.
							line = line.trim();
							if (line.length() > 0 && !line.startsWith("#"))
							{
								result.urls.add(new URL(url, line).toString());
							}
						}
						reader.close();
					}
					finally
					{
						connection.disconnect();
					}
					// Reached only after a clean read, so -3 never overwrites -1.
					if (result.urls.isEmpty())
					{
						message = "No stream in " + playlistUrl;
						code = -3;
					}
				}
				catch (IOException e)
				{
					message = "Unable to fetch " + playlistUrl + " (" + e.getMessage() + ")";
					code = -1;
				}
				return result;
			}

			@Override
			protected void onPostExecute(PlaylistResult result)
			{
				if (code != 0)
				{
					listener.onStatus(message, code);
				}
				listener.onFetched(result);
			}
		}.execute();
	}
}
