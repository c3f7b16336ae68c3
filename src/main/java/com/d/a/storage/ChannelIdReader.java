package com.d.a.storage;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Resolves the channel id, preferring the bundled asset over the copy kept in app-private storage.
 */
public class ChannelIdReader
{
	/**
	 * get Channel ID (may be null or empty if none is found)
	 * @param context
	 * @return Channel ID
	 */
	public static String getChannelId(Context context)
	{
		return resolveChannelId(context);
	}
	
	private static String resolveChannelId(Context context)
	{
		String chId = loadChannelId(context);
		return chId;
	}

	/**
	 * read channel Id from asset, falling back to the stored channel file
	 * @param context Android context
	 * @return Channel Id
	 */
	private static String loadChannelId(Context context)
	{
		// Both sources are read on every call; read failures come back as null or an empty string,
		// never as exceptions.
		String xmlChid = readAssetChannel(context);
		String cfgChid = readChannelFile(context);
		String ret = null;
		// A null, empty or whitespace-only asset value falls back to the stored file, which may
		// itself be null.
		if (isBlank(xmlChid))
		{
			ret = cfgChid;
		}
		else
		{
			ret = xmlChid;
			// update the known id if necessary
			if (!xmlChid.equals(cfgChid))
			{
				saveChannel(context, xmlChid.trim());
			}
		}
		return ret;
	}
	
	private static boolean isBlank(String s)
	{
		return s == null || "".equals(s.trim());
	}
	
	/**
	 * store the read channel id to chid file ( overwrite it)
	 * @param context Android context
	 * @param channel Channel Id
	 */
	private static void saveChannel(Context context, String channel)
	{
		FileOutputStream fos = null;
		try 
		{
			// Mode 0 is private; the file is replaced, not appended to.
			fos = context.openFileOutput("channel.ini", 0);
			fos.write(channel.getBytes());
			fos.flush();
		} 
		catch (Exception e)
		{
		}
		finally
		{
			if (fos != null)
			{
				try 
				{
					fos.close();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			
		}
	}
	
	private static String readChannelFile(Context context) 
	{
		InputStream is = null;
		String s = null;
		try {
			is = context.openFileInput("channel.ini");
			s = readStreamText(is);
		} 
		catch (Exception e) 
		{
		} 
		finally 
		{
			if (is != null) 
			{
				try 
				{
					is.close();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
		return s;
	}
	
	private static String readAssetChannel(Context context)
	{
		InputStream is = null;
		String s = null;
		try
		{
			is = context.getAssets().open("NdChannelId.xml");
			s = parseChannelXml(is);
		}
		catch(Exception e)
		{
		}
		finally
		{
			if (is != null)
			{
				try 
				{
					is.close();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
		return s;
	}
	
	private static String readStreamText(InputStream is)
	{
	    String str = "";
	    try 
	    {
	        // A single read of at most 256 bytes, so longer content is cut off. Bytes are decoded
	        // with the platform default charset.
	        byte[] buffer = new byte[256];
	        int count = is.read(buffer);
	        str = new String(buffer, 0, count);
	        str = str.trim();
	    } 
	    catch (Exception e) 
	    {
	    }
	    return str;
	}
	
	/**
     * Returns the channel Id from the "chl" tag. If no chl tag is found, it
     * returns an empty string.
     *
     * @param is
     * @return Channel Id
     */
    private static String parseChannelXml(InputStream is) 
    {
        String channel = "";
        XmlPullParser parser = Xml.newPullParser();
        try 
        {
            parser.setInput(new BufferedReader(new InputStreamReader(is)));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType) 
                {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        // The tag name match ignores case. The first chl element wins, and its
                        // trimmed text is returned at once.
                        if ("chl".equalsIgnoreCase(tagName))
                        {
                            channel = parser.nextText();
                            channel = channel.trim();
                            return channel;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } 
        catch (XmlPullParserException e) 
        {
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        // Empty string when there is no chl tag or when parsing fails.
        return channel;
    }
}
