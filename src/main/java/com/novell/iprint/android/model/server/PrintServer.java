/*
 * Models one print server and its default print options, moving them between rows of the print
 * servers content provider, a JSON configuration object, an Android Parcel and the global printing
 * options. Every constructor first sets the same defaults (enabled, no color, duplex, portrait,
 * A4, one copy, not MDM-configured) and then overrides only the values its source provides. The
 * static helpers query the provider, build one instance per row and close the cursor whether or
 * not the query succeeds. They return null when nothing matches or the query fails, and the count
 * helpers return -1 on failure. The Parcel constructor reads fields in the same fixed order that
 * writeToParcel writes them.
 */
package com.novell.iprint.android.model.server;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.novell.iprint.android.db.PrintServersProvider;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.service.model.GlobalPrintingOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintServer implements Parcelable
{
	private static final String LOG_TAG = PrintServer.class.getName();
	
	//serverId is the row id in the SQLite DB
	private int serverId;
	//holds the server address in ip or dns style.
	private String server;
	//whether this server is enabled or not. 
	private boolean isServerEnabled;
	//Below are the default options for this particular server.
	private boolean color;
	private boolean duplex;
	private String orientation;
	private String pageSize;
	//the number of copies of the print job
	private int copies;     
	/**
	 * Filled from the mdmConfiguredServer column, where 1 means true; getMDMConfiguredServers
	 * selects rows by this column.
	 */
	private boolean mdmConfiguredServer;
	/**
	 * Stored beside the server address; getServerInfo matches a lookup string against either of
	 * the two.
	 */
	private String proxyAddress;
	
	//JSON keys of the per server default options
	private final static String DEFAULT_COLOR = "color";
	private final static String DEFAULT_DUPLEX_MODE = "duplex";
	private final static String DEFAULT_COPIES = "copies";
	
	/**
	 * The value under this key is a boolean: true selects the Landscape orientation string and
	 * false selects Portrait.
	 */
	private final  static String DEFAULT_ORIENTATION = "landscapeMode";

	//media type on a per server basis
	private final static String DEFAULT_MEDIATYPE = "mediaType";
	
	
	/**
	 * Page size is assigned directly because setPageSize is private and would reformat the
	 * constant.
	 */
	public PrintServer()
	{
		setServerEnabled(true);
		setColor(false);
		setDuplex(true);
		setOrientation(Constants.orientation.Portrait.getOrientation());
		this.pageSize = Constants.pageSize.A4.getPageSize();
		setCopies(1);
		setMdmConfiguredServer(false);
	}
	/**
	 * The caller must have moved the cursor onto a row, because each getter reads the current row
	 * only.
	 */
	public PrintServer(Cursor cursor)
	{
		setMdmConfiguredServer(false);
		
		// This is the default values, overridden below if there are corresponding columns in the cursor
		setServerEnabled(true);
		setColor(false);
		setDuplex(true);
		setOrientation(Constants.orientation.Portrait.getOrientation());
		this.pageSize = Constants.pageSize.A4.getPageSize();
		// No copies column is read below, so a server loaded from the provider always reports one
		// copy.
		setCopies(1);
		
		int index;
		// getColumnIndex returns -1 for a column the projection lacks, and that value is then left
		// at its default.
		index = cursor.getColumnIndex("_id");
	    if(index != -1)
	    {
	    	this.setServerId(cursor.getInt(index));
	    }
	    
	    index = cursor.getColumnIndex("server");
	    if(index != -1)
	    {
	    	this.setServer(cursor.getString(index));
	    }
	    index = cursor.getColumnIndex("serverenabled");
	    if(index != -1)
	    {
	    	// Integer flags count as true only when they equal 1, so 0 or any other value gives
	    	// false.
	    	this.setServerEnabled(cursor.getInt(index) == 1);
	    }
	    index = cursor.getColumnIndex("color");
	    if(index != -1)
	    {
	    	this.setColor(cursor.getInt(index) == 1);
	    }
	    index = cursor.getColumnIndex("duplex");
	    if(index != -1)
	    {
	    	this.setDuplex(cursor.getInt(index) == 1);
	    }
	    index = cursor.getColumnIndex("orientation");
	    if(index != -1)
	    {
	    	this.setOrientation(cursor.getString(index));
	    }
	    index = cursor.getColumnIndex("pageSize");
	    if(index != -1)
	    {
	    	this.setPageSize(cursor.getString(index));
	    }
	    index = cursor.getColumnIndex("mdmConfiguredServer");
	    if(index != -1)
	    {
	    	this.setMdmConfiguredServer(cursor.getInt(index) == 1);
	    }
	    index = cursor.getColumnIndex("proxyAddress");
	    if(index != -1)
	    {
	    	this.setProxyAddress(cursor.getString(index));
	    }
	}
	/**
	 * Reached only through CREATOR.createFromParcel.
	 */
	private PrintServer(Parcel parcel)
	{
		setMdmConfiguredServer(false);
		// This is the default values, overridden below by the values in the parcel
		setServerEnabled(true);
		setColor(false);
		setDuplex(true);
		setOrientation(Constants.orientation.Portrait.getOrientation());
	    this.pageSize = Constants.pageSize.A4.getPageSize();
		setCopies(1);
		
		//Note: The sequence in write and read are the same
		setServerId(parcel.readInt());
		setServer(parcel.readString());
		setServerEnabled(parcel.readInt() == 1);
		setColor((parcel.readInt() == 1));
		setDuplex((parcel.readInt() == 1));
		setOrientation(parcel.readString());
		this.pageSize = parcel.readString();
		setCopies(parcel.readInt());
		setMdmConfiguredServer(parcel.readInt() == 1);
		setProxyAddress(parcel.readString());
	}
	//builds the server from its options in the JSON configuration
	public PrintServer(final String server, final JSONObject options) throws JSONException
	{
		setMdmConfiguredServer(false);
		// This is the default values, overridden below if there are corresponding values in the JSON
		setServerEnabled(true);
		setColor(false);
		setDuplex(true);
		setOrientation(Constants.orientation.Portrait.getOrientation());
		this.pageSize = Constants.pageSize.A4.getPageSize();
		setCopies(1);

		// The server address comes from the caller, not from the options object.
		this.setServer(server);
		this.setServerEnabled(true); 					//by default, the server is enabled
		// getBoolean throws JSONException if the value cannot be read as a boolean, and the
		// exception propagates out of the constructor.
		if(options.has(DEFAULT_COLOR)) 
		{
			this.setColor(options.getBoolean(DEFAULT_COLOR));
		}
		if(options.has(DEFAULT_DUPLEX_MODE))
		{
			this.setDuplex(options.getBoolean(DEFAULT_DUPLEX_MODE));
		}
		else
		{
			// Unlike the other constructors, a JSON entry without a "duplex" key turns duplex off.
			this.setDuplex(false);
		}
		if(options.has(DEFAULT_ORIENTATION))
		{
			// For example, {"landscapeMode": true} stores the Landscape orientation string, and
			// false stores Portrait.
			setOrientation(options.getBoolean(DEFAULT_ORIENTATION)?Constants.orientation.Landscape.getOrientation():
				  Constants.orientation.Portrait.getOrientation());
		}
		if(options.has(DEFAULT_MEDIATYPE))
		{
				// The media type is normalized by setPageSize, so "LETTER" is stored as "Letter".
				this.setPageSize(options.getString(DEFAULT_MEDIATYPE));
		}
		if(options.has(DEFAULT_COPIES))
		{
			// getInt throws JSONException if the value cannot be read as an int.
			this.setCopies(options.getInt(DEFAULT_COPIES));
		}
	}

	@Override
	public int describeContents()
	{
		// Returns 0 because no file descriptors are written to the parcel.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		//Note: The sequence in Write and Read are the same
		dest.writeInt(serverId);
		dest.writeString(server);
		dest.writeInt(isServerEnabled? 1:0);
		dest.writeInt(color? 1:0);
		dest.writeInt(duplex? 1:0);
		dest.writeString(orientation);
		dest.writeString(pageSize);
		dest.writeInt(copies);
		dest.writeInt(mdmConfiguredServer? 1:0);
		dest.writeString(proxyAddress);
	}
	public String getServer()
	{
		return server;
	}
	public void setServer(String server)
	{
		this.server = server;
	}
	public boolean isServerEnabled()
	{
		return isServerEnabled;
	}
	public void setServerEnabled(boolean isServerEnabled)
	{
		this.isServerEnabled = isServerEnabled;
	}
	public boolean isColor()
	{
		return color;
	}
	public void setColor(boolean color)
	{
		this.color = color;
	}
	public boolean isDuplex()
	{
		return duplex;
	}
	public void setDuplex(boolean duplex)
	{
		this.duplex = duplex;
	}
	
    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

	public String getPageSize()
	{
		return pageSize;
	}
	//stores the page size with the first letter in upper case and the rest in lower case
	private void setPageSize(String pageSize)
	{
		// For example, "a4" becomes "A4" and "LETTER" becomes "Letter". A null or empty value
		// leaves the current page size unchanged. The default and Parcel constructors assign the
		// field directly, so their values skip this reformatting.
		if(!TextUtils.isEmpty(pageSize) && pageSize.length() >= 1)
		{
			char[] array =  pageSize.toLowerCase().toCharArray();
			array[0] = Character.toUpperCase(array[0]);
			this.pageSize = String.valueOf(array);
		}
	}
	public int getCopies()
	{
		return copies;
	}
	public void setCopies(int copies)
	{
		this.copies = copies;
	}
	public int getServerId()
	{
		return serverId;
	}
	public void setServerId(int serverId)
	{
		this.serverId = serverId;
	}
	
	public boolean isMdmConfiguredServer() {
		return mdmConfiguredServer;
	}
	public void setMdmConfiguredServer(boolean mdmConfiguredServer) {
		this.mdmConfiguredServer = mdmConfiguredServer;
	}
	public String getProxyAddress() {
		return proxyAddress;
	}
	public void setProxyAddress(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}
	public void setDefaultGlobalPrintOptions(GlobalPrintingOptions options)
	{
		// Color and duplex are always copied, while orientation, media type and copies are copied
		// only when the global options hold a value.
		this.setColor(options.getColor());
		this.setDuplex(options.getDuplex());
		if(options.getLandscapeMode() != null)
		{
			// A landscape flag of true selects the Landscape orientation string and false selects
			// Portrait.
			setOrientation(options.getLandscapeMode().booleanValue()? Constants.orientation.Landscape.getOrientation():
			  Constants.orientation.Portrait.getOrientation());
		}
		if(options.getMediaType() != null)
		{
			this.setPageSize(options.getMediaType());
		}
		
		// The null check comes before the value is unboxed into setCopies.
		if(options.getCopies() != null)
		{
			this.setCopies(options.getCopies());
		}
	}
	/**
	 * Android uses this to rebuild instances and arrays from a Parcel; it hands the parcel to the
	 * private constructor.
	 */
	public static final Parcelable.Creator<PrintServer> CREATOR = new Parcelable.Creator<PrintServer>() 
	{
		@Override
		public PrintServer createFromParcel(final Parcel parcel)
		{
			return new PrintServer(parcel);
		}

		@Override
		public PrintServer[] newArray(int size)
		{
			return new PrintServer[size];
		}
	};
	
	public static PrintServer getServerInfo(Context context, String server)
	{
		IPrintLogger.debug(LOG_TAG,"getServerInfo called for server = " + server);
		
    	PrintServer printServer = null;
        Cursor cursor = null;
        // The same string is bound to both placeholders, so a row matches on either its server
        // address or its proxy address.
        String selection = "server =? OR proxyAddress =? ";
        String[] selectionArgs = { server, server };
        try
        {
        	cursor = context.getContentResolver().query(PrintServersProvider.PRINT_SERVERS_URI,null, selection,selectionArgs,null);
        	if(cursor != null && cursor.getCount() > 0)
       	 	{
       		 // If several rows match, only the first row the provider returns is used.
       		 cursor.moveToFirst();
       		 printServer = new PrintServer(cursor);
       		 
       		 if(cursor.getString((cursor.getColumnIndexOrThrow("server"))) == server)
       		 {
       			printServer.setServer(server);
       		 }
       		 else
       		 {
       			printServer.setServer(cursor.getString((cursor.getColumnIndexOrThrow("server"))));
       		 }
       	 	}
        }
        catch(Exception ex)
        {
        	IPrintLogger.error(LOG_TAG, "getServerInfo query failed", ex);
        }
        finally
        {
        	if(cursor != null)
        	{
        		cursor.close();
        	}
        }
        return printServer;
	}
	public static PrintServer getServerInfoById(Context context, int serverId)
	{
		IPrintLogger.debug(LOG_TAG,"getServerInfoById called for server Id = " + serverId);
		
    	PrintServer printServer = null;
        Cursor cursor = null;
        try
        {
        	// The id is appended to the provider URI, so no selection is passed and the provider
        	// picks the row from the URI.
        	cursor = context.getContentResolver().query(ContentUris.withAppendedId(PrintServersProvider.PRINT_SERVERS_URI,serverId),null, null,null,null);
        	if(cursor != null && cursor.getCount() > 0)
       	 	{
       		 cursor.moveToFirst();
       		 printServer = new PrintServer(cursor);
       		 // The requested id overwrites whatever id the constructor read from the _id column.
       		 printServer.setServerId(serverId);
       	 	}
        }
        catch(Exception ex)
        {
        	IPrintLogger.error(LOG_TAG, "getServerInfoById query failed", ex);
        }
        finally
        {
        	if(cursor != null)
        	{
        		cursor.close();
        	}
        }
        return printServer;
	}
	public static PrintServer[] getEnabledServers(Context context)
	{
		IPrintLogger.debug(LOG_TAG,"getEnabledServers called");
		
		PrintServer[] printServer = null;
        Cursor cursor = null;
        try
        {
        	// Enabled rows store 1 in serverenabled, so the filter binds the string "1".
        	cursor = context.getContentResolver().query(PrintServersProvider.PRINT_SERVERS_URI,null, "serverenabled=?",new String[] {Integer.toString(1)},null);
        	if(cursor != null && cursor.getCount() > 0)
       	 	{
       			int size = cursor.getCount();
       			int index = 0;
       			// The array is sized from the row count and filled by the do-while loop, which
       			// starts at the first row. With zero rows the result stays null rather than an
       			// empty array.
       			printServer = new PrintServer[size];
       			cursor.moveToFirst();
       			do
       			{
       				printServer[index] = new PrintServer(cursor);
       				index++;
       			}while(cursor.moveToNext());
       	 	}
        }
        catch(Exception ex)
        {
        	IPrintLogger.error(LOG_TAG, "getEnabledServers query failed", ex);
        }
        finally
        {
        	if(cursor != null)
        	{
        		cursor.close();
        	}
        }
        return printServer;
	}
	
	public static PrintServer[] getAllServers(Context context)
	{
		IPrintLogger.debug(LOG_TAG,"getAllServers called");
		
		PrintServer[] printServer = null;
        Cursor cursor = null;
        try
        {
        	// No selection is passed, so disabled servers are included.
        	cursor = context.getContentResolver().query(PrintServersProvider.PRINT_SERVERS_URI,null, null,null,null);
        	if(cursor != null && cursor.getCount() > 0)
       	 	{
       			int size = cursor.getCount();
       			int index = 0;
       			printServer = new PrintServer[size];
       			cursor.moveToFirst();
       			do
       			{
       				printServer[index] = new PrintServer(cursor);
       				index++;
       			}while(cursor.moveToNext());
       	 	}
        }
        catch(Exception ex)
        {
        	IPrintLogger.error(LOG_TAG, "getAllServers query failed", ex);
        }
        finally
        {
        	if(cursor != null)
        	{
        		cursor.close();
        	}
        }
        return printServer;
	}
	public static long getEnabledServerCount(Context context)
	{
		IPrintLogger.debug(LOG_TAG,"getEnabledServersCount called");
		
        Cursor cursor = null;
        try
        {
        	cursor = context.getContentResolver().query(PrintServersProvider.PRINT_SERVERS_URI,null, "serverenabled=?",new String[] {Integer.toString(1)},null);
        	if(cursor != null)
       	 	{
        		IPrintLogger.debug(LOG_TAG,"getEnabledServersCount = " + cursor.getCount());
        		// The cursor is still closed by the finally block after this return.
        		return cursor.getCount();
       	 	}
        }
        catch(Exception ex)
        {
        	IPrintLogger.error(LOG_TAG, "getEnabledServersCount query failed", ex);
        }
        finally
        {
        	if(cursor != null)
        	{
        		cursor.close();
        	}
        }
        // Reached only when the query throws or returns no cursor, so -1 can be told apart from a
        // real count of 0.
        return -1;
	}
	
	public static long getServerCount(Context context)
	{
		IPrintLogger.debug(LOG_TAG,"GetServersCount called");
		
        Cursor cursor = null;
        try
        {
        	// The count includes every stored server, enabled or not.
        	cursor = context.getContentResolver().query(PrintServersProvider.PRINT_SERVERS_URI,null, null,null,null);
        	if(cursor != null)
       	 	{
        		IPrintLogger.debug(LOG_TAG,"GetServersCount = " + cursor.getCount());
        		return cursor.getCount();
       	 	}
        }
        catch(Exception ex)
        {
        	IPrintLogger.error(LOG_TAG, "GetServersCount query failed", ex);
        }
        finally
        {
        	if(cursor != null)
        	{
        		cursor.close();
        	}
        }
        return -1;
	}

	public static PrintServer[] getMDMConfiguredServers(Context context)
	{
		IPrintLogger.debug(LOG_TAG,"getMDMConfiguredServers called");
		PrintServer[] printServer = null;
        Cursor cursor = null;
        try
        {
        	// The filter is written into the selection string itself, so no selection arguments
        	// are passed.
        	cursor = context.getContentResolver().query(PrintServersProvider.PRINT_SERVERS_URI,null, "mdmConfiguredServer=1",null,null);
        	if(cursor != null && cursor.getCount() > 0)
       	 	{
       			int size = cursor.getCount();
       			int index = 0;
       			printServer = new PrintServer[size];
       			cursor.moveToFirst();
       			do
       			{
       				printServer[index] = new PrintServer(cursor);
       				index++;
       			}while(cursor.moveToNext());
       	 	}
        }
        catch(Exception ex)
        {
        	IPrintLogger.error(LOG_TAG, "getMDMConfiguredServers query failed", ex);
        }
        finally
        {
        	if(cursor != null)
        	{
        		cursor.close();
        	}
        }
        return printServer;
	}
}
