/*
 * Holds one printer's details and moves them between a database cursor, a service-layer printer
 * model, JSON, Android parcels and plain constructor arguments. The static lookups query
 * PrinterItemProvider's content URIs through the context's ContentResolver and build items with
 * the cursor constructor. They read either the first row or every row, close the cursor in a
 * finally block, and return null when nothing matches or when an exception is caught and logged.
 * toJSON and the JSON constructor share the key constants. writeToParcel and the parcel
 * constructor must keep the same field order.
 */
package com.novell.iprint.android.model.printer;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.novell.iprint.android.db.PrinterItemProvider;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.service.model.PrinterModel;

import org.json.JSONException;
import org.json.JSONObject;

public class PrinterItem  implements Parcelable{

	/**
	 * Tag passed to every IPrintLogger call in this class, so log lines carry the fully qualified
	 * class name.
	 */
	private static final String LOG_TAG = PrinterItem.class.getName();
	/**
	 * JSON keys shared by toJSON and the JSON constructor, so renaming one changes both what is
	 * written and what is read back. PRINTERID is only read by the JSON constructor; toJSON never
	 * writes it.
	 */
	private static final String PRINTERNAME = "printerName";
	private static final String IPPSERVER = "ippServer";
	private static final String DESCRIPTION = "description";
	private static final String LOCATION = "location";
	private static final String IPPURL = "ippUrl";
	private static final String HTTPURL = "httpUrl";
	private static final String EMAILADDRESS = "emailAddress";
	private static final String MECH = "mech";
	private static final String IPPPRINTER ="ippPrinter";
	private static final String FAVOURITE ="favourite";
	private static final String ISSECURE="secure";
	private static final String EMAILENABLED ="emailEnabled";
	private static final String DISPLAYNAME = "displayname";
	private static final String PRINTSERVERID ="printserverid";
	private static final String PRINTERID="_id";
	private static final String WALKUPENABLED="walkupEnabled";
	
	
	
	/**
	 * These defaults remain for any field a constructor or cursor leaves unset. Strings start
	 * empty rather than null, and isEmailEnabled is the only flag that starts true.
	 */
	private String name ="";
	private String description="";
	private String location="";
	private String ippUrl="";
	private String httpUrl="";
	private String eMail="";
	private String ippServer="";
	private String ippPrinter="";
	private int defaultSubmissionMechanism=0;
	private boolean favorite=false;
	private boolean isSecure=false;
	private boolean isEmailEnabled=true;
	private String displayname="";
	private int serverId=0;
	private int printerId=0; 
	private boolean walkupEnabled=false;
	
	/**
	 * Leaves every field at its declared default, for callers that fill the item through setters.
	 */
	public PrinterItem() {
	}
	
	/**
	 * Reads the cursor's current row without moving it, so the caller must position the cursor
	 * first. Each column is looked up by name and applied only when getColumnIndex finds it; a
	 * projection lacking a column leaves that field at its default. These column names are not the
	 * JSON keys, for example "email" here versus "emailAddress" in JSON. Integer flags become true
	 * only when exactly 1, so 0 and 2 both give false.
	 */
	public PrinterItem(Cursor cursor) {
		
		int index = cursor.getColumnIndex("_id");
		if(index != -1)
		{
			this.setPrinterId(cursor.getInt(index));
		}
		index = cursor.getColumnIndex("name");
		if(index != -1)
		{
			this.setName(cursor.getString(index));
		}
		index = cursor.getColumnIndex("ippServer");
		if(index != -1)
		{
			this.setIppServer(cursor.getString(index));
		}
		index = cursor.getColumnIndex("description");
		if(index != -1)
		{
			this.setDescription(cursor.getString(index));
		}
		index = cursor.getColumnIndex("ippUrl");
		if(index != -1)
		{
			this.setIppUrl(cursor.getString(index));
		}
		index = cursor.getColumnIndex("httpUrl");
		if(index != -1)
		{
			this.setHttpUrl(cursor.getString(index));
		}
		index = cursor.getColumnIndex("email");
		if(index != -1)
		{
			this.seteMail(cursor.getString(index));
		}
		index = cursor.getColumnIndex("location");
		if(index != -1)
		{
			this.setLocation(cursor.getString(index));
		}
		index = cursor.getColumnIndex("ippPrintername");
		if(index != -1)
		{
			this.setIppPrinter(cursor.getString(index));
		}
		index = cursor.getColumnIndex("submissionMechanism");
		if(index != -1)
		{
			this.setDefaultSubmissionMechanism(cursor.getInt(index));
		}
		index = cursor.getColumnIndex("facorite");
		if(index != -1)
		{
			this.setFavorite((cursor.getInt(index) == 1) ? true : false);
		}
		index = cursor.getColumnIndex("secure");
		if(index != -1)
		{
			this.setIsSecure((cursor.getInt(index) == 1) ? true : false);
		}
		index = cursor.getColumnIndex("emailenabled");
		if(index != -1)
		{
			this.setEmailEnabled((cursor.getInt(index) == 1 ? true : false));
		}
		index = cursor.getColumnIndex("displayname");
		if(index != -1)
		{
			this.setDisplayName(cursor.getString(index));
		}
		index = cursor.getColumnIndex("printserver");
		if(index != -1)
		{
			this.setServerId(cursor.getInt(index));
		}
		
		index = cursor.getColumnIndex("walkupEnabled");
		if(index != -1)
		{
			this.setWalkupEnabled((cursor.getInt(index) == 1)? true:false);
		}
	}
	

	/**
	 * Copies only the fields the service model supplies. Description, location and email fall back
	 * to "" when null, so later string handling never meets null for those. URLs, display name,
	 * ids, the favorite flag and the submission mechanism keep their defaults.
	 */
	public PrinterItem(PrinterModel printer) {
		
		this.name = printer.getPrinterName();
		this.ippServer = printer.getIppServer();
		this.description = (printer.getDescription() != null) ? printer.getDescription() : "";
		this.isSecure = printer.getSecure();
		this.isEmailEnabled = printer.getEmailEnabled();
		// The walkup flag is checked against null before unboxing, so a missing value becomes
		// false instead of throwing NullPointerException.
		this.walkupEnabled = printer.getWalkupEnabled() != null ? printer.getWalkupEnabled() : false;
		this.ippPrinter = printer.getIppPrinter();
		this.location = (printer.getLocation() != null) ? printer.getLocation() : "";
		this.eMail = (printer.getEmailAddress() != null) ? printer.getEmailAddress() : "";
		
	}

	//Constructor to create printer item from JSON 
	public PrinterItem(JSONObject printerObject)throws JSONException {
		
		// getString throws JSONException when printerName is absent, so the name is the one
		// required key and the whole constructor fails without it. Every other key falls back to a
		// default.
		this.name = printerObject.getString(PRINTERNAME);
		this.ippServer = (printerObject.has(IPPSERVER) && !printerObject.isNull(IPPSERVER)) ? printerObject.getString(IPPSERVER) : "";
		this.description = (printerObject.has(DESCRIPTION) &&  (!printerObject.isNull(DESCRIPTION))) ? printerObject.getString(DESCRIPTION):"";
		this.location = (printerObject.has(LOCATION) && (!printerObject.isNull(LOCATION))) ? printerObject.getString(LOCATION) : "";
		this.ippUrl = (printerObject.has(IPPURL) && (!printerObject.isNull(IPPURL))) ? printerObject.getString(IPPURL) : "";
		this.httpUrl = (printerObject.has(HTTPURL) && (!printerObject.isNull(HTTPURL)))? printerObject.getString(HTTPURL) : "";
		// Unlike the URL and server keys, this key and the display name key are checked only with
		// has and not isNull, so an explicit JSON null still reaches getString.
		this.eMail = (printerObject.has(EMAILADDRESS)) ? printerObject.getString(EMAILADDRESS):"";
		this.ippPrinter = (printerObject.has(IPPPRINTER) && (!printerObject.isNull(IPPPRINTER))) ? printerObject.getString(IPPPRINTER) : "";
		this.defaultSubmissionMechanism = (printerObject.has(MECH)) ? printerObject.getInt(MECH) : 0;
		this.favorite = (printerObject.has(FAVOURITE)) ? printerObject.getBoolean(FAVOURITE) : false;
		// The value is read as a string and compared ignoring case, so a JSON boolean true or the
		// string "TRUE" both give true. Any other value, a missing key or null gives false.
		this.isSecure = (printerObject.has(ISSECURE) && (!printerObject.isNull(ISSECURE))) ? ((printerObject.getString(ISSECURE).equalsIgnoreCase("true"))
				? true:false):false;
		// Same string comparison as the secure flag, but a missing or null key keeps the default
		// true; for example {"emailEnabled":"no"} gives false, while omitting the key gives true.
		this.isEmailEnabled = (printerObject.has(EMAILENABLED) && (!printerObject.isNull(EMAILENABLED))) ? ((printerObject.getString(EMAILENABLED).equalsIgnoreCase("true")) ? true:false):true;
		this.displayname = (printerObject.has(DISPLAYNAME)) ? printerObject.getString(DISPLAYNAME) : "";
		this.serverId = (printerObject.has(PRINTSERVERID)) ? printerObject.getInt(PRINTSERVERID) : 0;
		// Because toJSON never writes this key, an item rebuilt from its own toJSON output ends up
		// with printerId 0.
		this.printerId = (printerObject.has(PRINTERID)) ? printerObject.getInt(PRINTERID) : 0;
		this.walkupEnabled = (printerObject.has(WALKUPENABLED)) ? printerObject.getBoolean(WALKUPENABLED) : false;
	}




	/**
	 * Constructor
	 * @param name name of the printer
	 * @param description - description of the printer
	 * @param location - location of the printer
	 * @param ippUrl ipp URL of the printer
	 * @param httpUrl http URl of the printer
	 * @param eMail email address of the printer
	 * @param defaultSubmissionMechanism default submission mechanism
	 * @param favorite(is printer marked as favorite)
	 * @param ippServer - ipp server to which the printer is associated
	 * @param isSecure - is printer to be accessed over secure channel or not
	 * @param ippPrinter - IPPPrinter of the printer
	 * @param isEmailEnabled enabling email functionality for the printer
	 * @param serverId id of the print server
	 */
	public PrinterItem(String name, String description,String location,String ippUrl,String httpUrl,String eMail,int defaultSubmissionMechanism,boolean favorite
			,String ippServer,boolean isSecure,String ippPrinter,boolean isEmailEnabled,int serverId) {
		// Display name, printerId and walkupEnabled are not parameters, so they stay "", 0 and
		// false until set separately.
		this.name = name;
		this.ippServer = ippServer;
		this.description = description;
		this.location = location;
		this.ippUrl = ippUrl;
		this.httpUrl = httpUrl;
		this.eMail = eMail;
		this.ippPrinter = ippPrinter;
		this.defaultSubmissionMechanism = defaultSubmissionMechanism;
		this.favorite = favorite;
		this.isSecure = isSecure;
		this.isEmailEnabled = isEmailEnabled;
		this.serverId = serverId;
		
		
	}
	
	

	/**
	 * Reads in exactly the order writeToParcel writes: eight strings, the mechanism, three flags,
	 * the display name, both ids and the walkup flag. Changing the order or count in one method
	 * without the other shifts values into the wrong fields.
	 */
	private PrinterItem(Parcel in) {
		
		
		this.name = in.readString();
		this.ippServer=in.readString();
		this.description=in.readString();
		this.location=in.readString();
		this.ippUrl=in.readString();
		this.httpUrl=in.readString();
		this.eMail=in.readString();
		this.ippPrinter=in.readString();
		this.defaultSubmissionMechanism=in.readInt();
		this.favorite= (in.readInt() == 1) ? true : false;
		this.isSecure= (in.readInt() == 1) ? true : false;
		this.isEmailEnabled = (in.readInt() == 1) ? true : false;
		this.displayname = in.readString();
		this.serverId = in.readInt();
		this.printerId = in.readInt();
		this.walkupEnabled = (in.readInt() == 1) ? true : false;
	}

	/**
	 * Booleans are written as 1 or 0 because the parcel constructor turns them back by comparing
	 * with 1.
	 */
	@Override
	public void writeToParcel(Parcel out,int flags) {
		out.writeString(name);
		out.writeString(ippServer);
		out.writeString(description);
		out.writeString(location);
		out.writeString(ippUrl);
		out.writeString(httpUrl);
		out.writeString(eMail);
		out.writeString(ippPrinter);
		out.writeInt(defaultSubmissionMechanism);
		out.writeInt(favorite ? 1 : 0);
		out.writeInt(isSecure ? 1 : 0);
		out.writeInt(isEmailEnabled ? 1 : 0);
		out.writeString(displayname);
		out.writeInt(serverId);
		out.writeInt(printerId);
		out.writeInt(walkupEnabled ? 1 : 0);
	}
	
	@Override
	public int describeContents() {
		// Returning 0 reports that the parcel holds no file descriptors.
		return 0;
	}


	/*
	 * Parcelable.Creator
	 */
	public static final Parcelable.Creator<PrinterItem> CREATOR = new Parcelable.Creator<PrinterItem>() {
		@Override
		public PrinterItem createFromParcel(Parcel in) {
			// Delegates to the private constructor so that all parcel reading stays in one place
			// next to writeToParcel.
			return new PrinterItem(in);
		}

		@Override
		public PrinterItem[] newArray(int size) {
			return new PrinterItem[size];
		}
	};
	
	
	
	

	
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}


	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}


	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}


	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}


	/**
	 * @param location the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}


	/**
	 * @return the ippUrl
	 */
	public String getIppUrl() {
		return ippUrl;
	}


	/**
	 * @param ippUrl the ippUrl to set
	 */
	public void setIppUrl(String ippUrl) {
		this.ippUrl = ippUrl;
	}


	/**
	 * @return the httpUrl
	 */
	public String getHttpUrl() {
		return httpUrl;
	}


	/**
	 * @param httpUrl the httpUrl to set
	 */
	public void setHttpUrl(String httpUrl) {
		this.httpUrl = httpUrl;
	}


	/**
	 * @return the eMail
	 */
	public String geteMail() {
		return eMail;
	}


	/**
	 * @param eMail the eMail to set
	 */
	public void seteMail(String eMail) {
		this.eMail = eMail;
	}

	

	
	/**
	 * @return the ippServer
	 */
	public String getIppServer() {
		return ippServer;
	}


	/**
	 * @param ippServer the ippServer to set
	 */
	public void setIppServer(String ippServer) {
		this.ippServer = ippServer;
	}


	/**
	 * @return the ippPrinter
	 */
	public String getIppPrinter() {
		return ippPrinter;
	}


	/**
	 * @param ippPrinter the ippPrinter to set
	 */
	public void setIppPrinter(String ippPrinter) {
		this.ippPrinter = ippPrinter;
	}


	/**
	 * @return the isSecure
	 */
	public boolean IsSecure() {
		return isSecure;
	}


	/**
	 * @param isSecure the isSecure to set
	 */
	public void setIsSecure(boolean isSecure) {
		this.isSecure = isSecure;
	}


	

	/**
	 * @return the defaultSubmissionMechanism
	 */
	public int getDefaultSubmissionMechanism() {
		return defaultSubmissionMechanism;
	}


	/**
	 * @param defaultSubmissionMechanism the defaultSubmissionMechanism to set
	 */
	public void setDefaultSubmissionMechanism(int defaultSubmissionMechanism) {
		this.defaultSubmissionMechanism = defaultSubmissionMechanism;
	}

	


	/**
	 * @return the favorite
	 */
	public boolean isFavorite() {
		return favorite;
	}


	/**
	 * @param favorite the favorite to set
	 */
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}


	/**
	 * @return the isEmailEnabled
	 */
	public boolean isEmailEnabled() {
		return isEmailEnabled;
	}


	/**
	 * @param isEmailEnabled the isEmailEnabled to set
	 */
	public void setEmailEnabled(boolean isEmailEnabled) {
		this.isEmailEnabled = isEmailEnabled;
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayname;
	}


	/**
	 * @param displayName the displayName to set
	 */
	public void setDisplayName(String displayName) {
		this.displayname = displayName;
	}

	
	public int getServerId() {
		return serverId;
	}


	public void setServerId(int serverId) {
		this.serverId = serverId;
	}
	

	
	/**
	 * @return the printerId
	 */
	public int getPrinterId() {
		return printerId;
	}

	
	/**
	 * @param printerId the printerId to set
	 */
	public void setPrinterId(int printerId) {
		this.printerId = printerId;
	}

	
	
	/**
	 * @return the walkupEnabled
	 */
	public boolean isWalkupEnabled() {
		return walkupEnabled;
	}


	/**
	 * @param walkupEnabled the walkupEnabled to set
	 */
	public void setWalkupEnabled(boolean walkupEnabled) {
		this.walkupEnabled = walkupEnabled;
	}
	

	/**
	 * Finds a printer by name across all servers, ignoring case. When several servers hold the
	 * same name, only the first row the provider returns is used. The result is null when no row
	 * matches, the cursor is null or any exception is caught.
	 */
	public static PrinterItem getPrinterItemByName(Context context,String printer) {
		
		IPrintLogger.debug(LOG_TAG, "getPrinterItemByName called - Printer = "+ printer);
		Cursor cursor = null;
		PrinterItem retval = null;
		
		try
		{
			// A null projection requests every column so the cursor constructor can fill every
			// field it recognises.
			cursor = context.getContentResolver().query(PrinterItemProvider.PRINTERS_URI, null, "name =? COLLATE NOCASE", new String[]{printer}, null);
			if((cursor != null) && (cursor.getCount() > 0))
			{
				// A freshly returned cursor sits before its first row, so it must be moved to the
				// first row before the cursor constructor reads any column.
				cursor.moveToFirst();
				retval = new PrinterItem(cursor);
				
			}
		}
		catch(Exception e)
		{
			IPrintLogger.error(LOG_TAG, "getPrinterItemByName caught exception", e);
			
		}
		finally
		{
			if(null != cursor)
			{
				cursor.close();
			}
		}
		return retval;
	}
	
	
	/**
	 * Limits the name lookup to one server by appending the server id as the last path segment of
	 * PRINTERS_IN_SERVER_URI; server 3 queries that URI with /3 added. The result is null on no
	 * match or on a caught exception.
	 */
	public static PrinterItem getPrinterItemByNameAndServer(Context context,String printer,int server)
	{
		
		
		IPrintLogger.debug(LOG_TAG, "getPrinterItemByNameAndServer called - Printer = "+ printer + " Server id = " + server);
		PrinterItem retval = null;
		Cursor cursor = null;
		
		try{
			cursor = context.getContentResolver().query(ContentUris.withAppendedId(PrinterItemProvider.PRINTERS_IN_SERVER_URI, server), 
					null, "name=? COLLATE NOCASE", new String[]{printer},null);
			if(cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				retval = new PrinterItem(cursor);
				
			}
			
		}catch(Exception e){
			IPrintLogger.error(LOG_TAG,"getPrinterItemByNameAndServer caught exception", e);
			
		}finally
		{
			if(null != cursor)
			{
				cursor.close();
			}
		}
		return retval;
	}
	
	/**
	 * Resolves the server string through PrintServer.getServerInfo and then calls the integer
	 * overload with that server's id. An unknown server gives null without any printer query.
	 * Failures in the server lookup are logged here, while the inner overload catches and logs its
	 * own.
	 */
	public static PrinterItem getPrinterItemByNameAndServer(Context context, String printer,String server)
	{
		
		IPrintLogger.debug(LOG_TAG, "getPrinterItemByNameAndServer called - Printer = "+ printer + " Server = " + server);
		PrinterItem retval=null;
		try{
			PrintServer serverItem = PrintServer.getServerInfo(context, server);
			if(null != serverItem)
			{
				retval = getPrinterItemByNameAndServer(context, printer, serverItem.getServerId());
			}
		}
		catch(Exception e)
		{
			IPrintLogger.error(LOG_TAG,"getPrinterItemByNameAndServer caught exception", e);
			
		}
		return retval;
	}


	/**
	 * Matches the printer argument against either the name or the display name in one query,
	 * binding it twice. If one printer's name and another printer's display name both match,
	 * whichever row the provider returns first is built.
	 */
	public static PrinterItem getPrinterItemByNameOrDisplayNameAndServer(Context context, String printer,String server)
	{
		
		IPrintLogger.debug(LOG_TAG, "getPrinterItemByNameOrDisplayNameAndServer called - Printer = "+ printer + " Server = " + server);
		PrinterItem retval=null;
		Cursor cursor = null;
		try{
			PrintServer serverItem = PrintServer.getServerInfo(context, server);
			if(null != serverItem)
			{
				cursor = context.getContentResolver().query(ContentUris.withAppendedId(PrinterItemProvider.PRINTERS_IN_SERVER_URI, serverItem.getServerId()), 
						null, "name=? OR displayname=? COLLATE NOCASE", new String[]{printer,printer},null);
				if(cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					retval = new PrinterItem(cursor);
					
				}
			}
		}
		catch(Exception e)
		{
			IPrintLogger.error(LOG_TAG,"getPrinterItemByNameOrDisplayNameAndServer caught exception", e);
			
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
		return retval;
	}

	
	/**
	 * Same pattern as the name lookup, but the selection is on the displayname column across all
	 * servers, ignoring case.
	 */
	public static PrinterItem getPrinterItemByDisplayName(Context context,String displayname) {
		
		IPrintLogger.debug(LOG_TAG, "getPrinterItemByDisplayName called - Displayname = "+ displayname);
		Cursor cursor = null;
		PrinterItem retval = null;
		
		try
		{
			cursor = context.getContentResolver().query(PrinterItemProvider.PRINTERS_URI, null, "displayname =? COLLATE NOCASE", new String[]{displayname}, null);
			if((cursor != null) && (cursor.getCount() > 0))
			{
				cursor.moveToFirst();
				retval = new PrinterItem(cursor);
				
			}
		}
		catch(Exception e)
		{
			IPrintLogger.error(LOG_TAG, "getPrinterItemByDisplayName caught exception", e);
			
		}
		finally
		{
			if(null != cursor)
			{
				cursor.close();
			}
		}
		return retval;
	}
	
	/**
	 * printeritem must be non-null, since its name is logged before the try block and a null would
	 * throw out of this method. The printer id is appended to PRINTERS_URI and the server id is
	 * added as a selection, so the result is true only when that row exists under the same server.
	 * For example, printer 5 with server 2 is false when row 5 is stored with printserver 3. Any
	 * caught exception gives false.
	 */
	public static boolean isPrinterAvailableInDB(Context context,PrinterItem printeritem)
	{
		
		
		IPrintLogger.debug(LOG_TAG, "isPrinterAvailableInDB called - PrinterItem = "+ printeritem.getName());
		boolean retval=false;
		Cursor cursor = null;
		
		try{
			cursor = context.getContentResolver().query(ContentUris.withAppendedId(PrinterItemProvider.PRINTERS_URI, printeritem.getPrinterId()),
					null, "printserver=?", new String[]{Integer.toString(printeritem.getServerId())}, null);
			
			if(cursor != null && cursor.getCount() > 0)
			{
				retval = true;
				
			}
			
		}catch(Exception e){
			IPrintLogger.error(LOG_TAG,"isPrinterAvailableInDB caught exception", e);
			
		}finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
		return retval;
	}

	/**
	 * Filters on _id through the selection instead of appending the id to the URI. It returns the
	 * row's item, or null when no row matches or an exception is caught.
	 */
	public static PrinterItem getPrinterItemById(Context context,int id)
	{
		PrinterItem retval = null;
		Cursor cursor = null;
		IPrintLogger.debug(LOG_TAG, "getPrinterItemById called - Printer = "+ id);
		try
		{
			cursor = context.getContentResolver().query(PrinterItemProvider.PRINTERS_URI, null, "_id =?", new String[]{Integer.toString(id)} , null);
			if((null != cursor) && (cursor.getCount() > 0))
			{
				cursor.moveToFirst();
				retval = new PrinterItem(cursor);
				
			}
		}
		catch(Exception e)
		{
			IPrintLogger.error(LOG_TAG,"getPrinterItemById caught exception", e);
			
		}
		finally
		{
			if(null != cursor)
			{
				cursor.close();
			}
		}
		return retval;
		 
	}
	
	
	/**
	 * Returns an array sized to the row count in the provider's favorites order, or null when
	 * there are no rows or an error occurs. An empty array is never returned, so callers must
	 * check for null.
	 */
	public static PrinterItem[] getFavoritePrintersOfEnabledServers(Context context)
	{
		
		PrinterItem[] retval = null;
		Cursor cursor = null;
		IPrintLogger.debug(LOG_TAG, "getFavoritePrintersOfEnabledServers called");
		
		try{
			// sort by display name, falling back to the printer name when it is empty
			cursor = context.getContentResolver().query(PrinterItemProvider.FAVORITE_PRINTERS_URI, 
					null, null, null, "COALESCE (NULLIF(displayname,''),name) COLLATE NOCASE ASC");
			
			if(null != cursor && cursor.getCount() > 0)
			{	
				// The array is sized from getCount before iterating, and index advances with each
				// row, so each slot holds the row at the same position.
				retval = new PrinterItem[cursor.getCount()];
				cursor.moveToFirst();
				int index = 0;
				while(!cursor.isAfterLast())
				{
					retval[index] = new PrinterItem(cursor);
					index++;
					cursor.moveToNext();
				}
			}
		}
		catch(Exception e)
		{
			IPrintLogger.error(LOG_TAG,"getFavoritePrintersOfEnabledServers caught exception", e);
			// Resetting to null on error discards a partly filled array, so callers never receive
			// trailing null slots from a cursor that failed mid-read.
			retval = null;
		}
		finally
		{
			if(null != cursor)
			{
				cursor.close();
			}
		}
		return retval;
		
	}
	
	/**
	 * Builds the array the same way as the favorites query, but from ALL_PRINTERS_URI, and returns
	 * null for no rows or on error.
	 */
	public static PrinterItem[] getAllPrintersofEnabledServers(Context context)
	{
		
		PrinterItem[] retval = null;
		Cursor cursor = null;
		IPrintLogger.debug(LOG_TAG, "getAllPrintersofEnabledServers called");
		
		try{
			// sort by display name, falling back to the printer name when it is empty
			cursor = context.getContentResolver().query(PrinterItemProvider.ALL_PRINTERS_URI, 
					null, null, null, "COALESCE (NULLIF(displayname,''),name) COLLATE NOCASE ASC");
			
			if(null != cursor && cursor.getCount() > 0)
			{	
				retval = new PrinterItem[cursor.getCount()];
				cursor.moveToFirst();
				int index = 0;
				while(!cursor.isAfterLast())
				{
					retval[index] = new PrinterItem(cursor);
					index++;
					cursor.moveToNext();
				}
			}
		}
		catch(Exception e)
		{
			IPrintLogger.error(LOG_TAG,"getAllPrintersofEnabledServers caught exception", e);
			retval = null;
		}
		finally
		{
			if(null != cursor)
			{
				cursor.close();
			}
		}
		return retval;
	
	
	}
	
	
	/**
	 * Lists every printer of one server by appending serverId to PRINTERS_IN_SERVER_URI. No sort
	 * order is passed, so the row order is whatever the provider returns. The result is null
	 * rather than empty when there are no rows or on error.
	 */
	public static PrinterItem[] getPrintersFromServerId(Context context, int serverId)
	{
		PrinterItem[] retval = null;
		Cursor cursor = null;
		IPrintLogger.debug(LOG_TAG, "getAllPrintersofEnabledServers called");
		
		try{
			cursor = context.getContentResolver().query(ContentUris.withAppendedId(PrinterItemProvider.PRINTERS_IN_SERVER_URI, serverId), 
					null, null, null, null);
			
			if(null != cursor && cursor.getCount() > 0)
			{	
				retval = new PrinterItem[cursor.getCount()];
				cursor.moveToFirst();
				int index = 0;
				while(!cursor.isAfterLast())
				{
					retval[index] = new PrinterItem(cursor);
					index++;
					cursor.moveToNext();
				}
			}
		}
		catch(Exception e)
		{
			IPrintLogger.error(LOG_TAG,"getPrintersFromServerId caught exception", e);
			retval = null;
		}
		finally
		{
			if(null != cursor)
			{
				cursor.close();
			}
		}
		return retval;
	}
	
	
	
	/**
	 * Writes fifteen keys, omitting the printer id, so the JSON constructor restores every field
	 * except printerId. If any put throws, the method returns null instead of a partly filled
	 * object, so callers must check for null.
	 */
	public JSONObject toJSON()
	{
		
		JSONObject jsonObj = null;
		try 
		{
			jsonObj = new JSONObject();
			jsonObj.put(PRINTERNAME, name);
			jsonObj.put(IPPSERVER, ippServer);
			jsonObj.put(DESCRIPTION, description);
			jsonObj.put(LOCATION, location);
			jsonObj.put(IPPURL, ippUrl);
			jsonObj.put(HTTPURL, httpUrl);
			jsonObj.put(EMAILADDRESS, eMail);
			jsonObj.put(IPPPRINTER,ippPrinter);
			jsonObj.put(MECH, defaultSubmissionMechanism);
			jsonObj.put(FAVOURITE, favorite);
			jsonObj.put(ISSECURE, isSecure);
			jsonObj.put(EMAILENABLED, isEmailEnabled);
			jsonObj.put(DISPLAYNAME, displayname);
			jsonObj.put(PRINTSERVERID, serverId);
			jsonObj.put(WALKUPENABLED, walkupEnabled);
		}
		catch(JSONException e)
		{
			IPrintLogger.warn(LOG_TAG, "Caught JSON exception in toJSON ", e);
			jsonObj = null;
		}
		return jsonObj;
	}
	

	/**
	 * Returns the current row's _id without moving the cursor, or -1 when the cursor has no _id
	 * column, so -1 can be told apart from a stored id.
	 */
	public static int getPrinterItemIdFromCursor(Cursor cursor)
	{
		int ret =-1;
		int index = cursor.getColumnIndex("_id");
		if(index != -1)
		{
			ret = cursor.getInt(index);
		}
		return ret;
	}
	
}
