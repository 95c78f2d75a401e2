/*
 * Settings store: credentials, save-password flag, selected server index and cached server and
 * token results are read and written straight through LocalStorage. The server list and
 * demo-registration setup are parsed from bundled XML resources in the constructor. Saved accounts
 * share one string, each encoded as "user&password&server$". Reads of the server index are clamped
 * to the parsed list. Margin mode is kept only in memory.
 */
package com.dorvovik.model;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import client.info.R;

import com.dorvovik.model.records.AccountInfo;
import com.dorvovik.model.records.RegField;
import com.dorvovik.model.records.ServerInfo;
import com.dorvovik.model.records.XmlEntry;
import com.dorvovik.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SettingsBox {
	public static final int REGISTRATION_NONE = 0;
	public static final int REGISTRATION_FORM = 1;
	public static final int REGISTRATION_WEB = 2;
	
	public static final int MARGIN_DONT_USE = 0;
	public static final int MARGIN_USE_ALL = 1;
	public static final int MARGIN_USE_PROFIT = 2;
	public static final int MARGIN_USE_LOSS = 3;
	
	private int mMarginMode;
	
	private LocalStorage mLocalStorage; 
	
	private final String LS_LOGIN = "login";
	private final String LS_PASSWORD = "password";
	private final String LS_TEMP_PASSWORD = "temppassword";
	private final String LS_SAVE_PASSWORD = "savepassword";
	private final String LS_SERVER = "server";
	private final String LS_ACCOUNTS = "savedAccounts2";
	private final String LS_GET_SERVER_RESULT = "getServerResult";
	private final String LS_GET_TOKEN_RESULT = "getTokenResult";
	private Context mContext;

	/**
	 * Seed array for toArray: it is reused when parsing finds at most one server (a lone null if
	 * none), otherwise a new array replaces it.
	 */
	private ServerInfo[] mServers = new ServerInfo[1];
	
	private int mRegistrationSrc = REGISTRATION_NONE;
	private String mRegistrationTarget = "";
	/**
	 * Same seed behaviour for the registration fields parsed by getRegFields.
	 */
	private RegField[] mRegField = new RegField[1];
	
	
	public SettingsBox( LocalStorage localStorage, Context context ) {
		mLocalStorage = localStorage;
		mContext = context;
		// Each parse is caught separately, so a bad servers resource still lets demo registration
		// info load.
		try {
			getClientServers(context);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			getDemoRegistrationInfo(context);
		} catch (XmlPullParserException e2) {
			e2.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		
	}

	public void setSavePassword(int save) {
		mLocalStorage.putInt(LS_SAVE_PASSWORD, save);
	}
	
	public int getSavePassword() {
		return mLocalStorage.getInt(LS_SAVE_PASSWORD);
	}
	
	public void setGetServerResult(String value) {
		mLocalStorage.putString(LS_GET_SERVER_RESULT, value);
	}
	
	public String getGetServerResult() {
		return mLocalStorage.getString(LS_GET_SERVER_RESULT);
	}
	
	public void setGetTokenResult(String value) {
		mLocalStorage.putString(LS_GET_TOKEN_RESULT, value);
	}
	
	public String getGetTokenResult() {
		return mLocalStorage.getString(LS_GET_TOKEN_RESULT);
	}

	public String getLogin() {
		return mLocalStorage.getString(LS_LOGIN);
	}
	
	public void setLogin( String value ) {
		mLocalStorage.putString(LS_LOGIN, value );
	}

	public String getPassword() {
		return mLocalStorage.getString(LS_PASSWORD);
	}
	
	public void setPassword( String value ) {
		mLocalStorage.putString( LS_PASSWORD, value );

	}

	public String getTempPassword() {
		return mLocalStorage.getString(LS_TEMP_PASSWORD);
	}
	
	public void setTempPassword( String value ) {
		mLocalStorage.putString(LS_TEMP_PASSWORD, value );
	}
	
	public ServerInfo[] getServers() {
		
		if(mServers == null || mServers.length==0){
			try {
				getClientServers(mContext);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return mServers;
	}
	
	public int getServer() {
		int serverIndex = mLocalStorage.getInt(LS_SERVER);
		// An out-of-range stored index falls back to 0, e.g. a stored 5 with three servers returns
		// 0.
		if(serverIndex<0 || serverIndex >= mServers.length) 
			serverIndex=0;
		return serverIndex;
	}
	

	public void setServer(int serverIndex ) {
		mLocalStorage.putInt(LS_SERVER, serverIndex);
	}
	
	public List<AccountInfo> getSavedAccounts(){
		List<AccountInfo> list = new ArrayList<AccountInfo>();
		
		if(mLocalStorage!=null){
			// Splits on "$" and then "&"; pieces without exactly three parts are skipped, so
			// "a&b&c$d&e$" yields one account.
			String[] accounts = mLocalStorage.getString(LS_ACCOUNTS).split("\\$");
			for (int i=0;i<accounts.length;i++){
				String[] acc = accounts[i].split("&");
				if(acc.length==3)
					list.add(new AccountInfo(acc[0],acc[1],acc[2].replace("$", "")));
			}
			return list;
		}
		
		return list;
	}
	
	private void saveAccountList(List<AccountInfo> list) {
		String strToSave = "";
		for( int i=0; i<list.size(); i++) {
			strToSave +=list.get(i).getUsername() + "&" + list.get(i).getPassword() +"&" + list.get(i).getServer() + "$";
		}
		
		mLocalStorage.putString(LS_ACCOUNTS, strToSave);
	}
	
	public void RemoveAccountAtIndex(int index){
		List<AccountInfo> list = getSavedAccounts();
		
		// An index outside the saved list throws IndexOutOfBoundsException and nothing is written.
		list.remove(index);
		saveAccountList(list);
		
	}
	
	public void RemoveAccount(AccountInfo account){
		List<AccountInfo> list = getSavedAccounts();
		
		for( int i=0; i<list.size(); i++) {
			AccountInfo _acc = list.get(i);
			// Only the first matching account is removed; storage is rewritten only when a match
			// is found.
			if( StringUtil.areEqual(account, _acc))
			{
				list.remove(i);
				saveAccountList(list);
				
				break;
			}
		}
	}
	//login, password, server
	public void addAccount(AccountInfo accInfo) {
		List<AccountInfo> list = getSavedAccounts();
		
		String strToSave = "";
		boolean notFound = true;
		
		for( int i=0; i<list.size(); i++) {
			// An account with the same username and server is replaced in place with the new
			// password, keeping its position; otherwise the new account is appended last.
			if( list.get(i).getUsername().compareTo( accInfo.getUsername()) == 0 && list.get(i).getServer().compareTo(accInfo.getServer())== 0) {
				
				strToSave +=accInfo.getUsername() + "&" + accInfo.getPassword() +"&" + accInfo.getServer() + "$";
				notFound=false;
			} else {
				
				strToSave +=list.get(i).getUsername() + "&" + list.get(i).getPassword() +"&" + list.get(i).getServer() + "$";
			}
		}
		
		if(notFound)
			strToSave +=accInfo.getUsername() + "&" + accInfo.getPassword() +"&" + accInfo.getServer() + "$";

		
		mLocalStorage.putString(LS_ACCOUNTS, strToSave);
	}
	
	public String getBaseUri(){
		int serverIndex = mLocalStorage.getInt(LS_SERVER);
		// Same clamping as getServer, so index 0 is used when the stored value is out of range.
		if(serverIndex <0 || serverIndex >= mServers.length) 
			serverIndex = 0;
		return mServers[serverIndex].baseUri;
	}
	
	public String getBackupUri(){
		int serverIndex = mLocalStorage.getInt(LS_SERVER);
		if(serverIndex <0 || serverIndex >= mServers.length)
			serverIndex = 0;
		return mServers[serverIndex].backUpUri;
	}

	public void setMarginMode(int marginMode){
		mMarginMode = marginMode;
	}
	
	public int getMarginMode(){
		return mMarginMode;
	}
	
	
	
	private void getClientServers(Context context) throws XmlPullParserException, IOException{
		Vector<ServerInfo> servers = new Vector<ServerInfo>();
		XmlResourceParser xpp = context.getResources().getXml(R.xml.servers);

		int eventType;
		// The first next() steps past the parser's starting position; then each START_TAG named
		// "server" adds one ServerInfo and other tags are ignored.
		xpp.next();
		eventType = xpp.getEventType();
		while ( eventType != XmlPullParser.END_DOCUMENT ) {
			if ( eventType == XmlPullParser.START_DOCUMENT ) 
			{
				  // eat it                    
			} 
			else if ( eventType == XmlPullParser.START_TAG ) 
			{
				if(xpp.getName().compareTo("server") == 0){
        
					  String name = xpp.getAttributeValue( null, "name" );
					  String url = xpp.getAttributeValue( null, "url" );
					  String backup = xpp.getAttributeValue( null, "backup" );
					  // A server without a demo attribute counts as non-demo.
					  boolean demoServer = xpp.getAttributeBooleanValue( null, "demo", false );
					  String group = xpp.getAttributeValue( null, "group" );
					  servers.add( new ServerInfo( name, url, backup, demoServer, group ) );					  
				  }					  
			}
         
			eventType = xpp.next();
		}
		xpp.close();
		mServers = servers.toArray(mServers);
		
	}
	
	
	/**
	 * Reads the XML resource whose name is given as a string and builds one XmlEntry per "item"
	 * element: filter and alias come from attributes, the element's text becomes value, and the
	 * entry is added at its END_TAG.
	 */
	private ArrayList<XmlEntry> getXmlEntries(Context context, String xml) throws XmlPullParserException, IOException {
		ArrayList<XmlEntry> xmlEntries= new ArrayList<XmlEntry>();
		XmlEntry entry=new XmlEntry("","","");
		
		Resources res = context.getResources();  
		// The resource is found by name at runtime with getIdentifier, so xml is a resource name,
		// not an id.
		XmlResourceParser xpp = res.getXml( context.getResources().getIdentifier(xml, "xml", context.getPackageName()) );
		
		int eventType;
		xpp.next();
		eventType = xpp.getEventType();
		while ( eventType != XmlPullParser.END_DOCUMENT ) {
			if ( eventType == XmlPullParser.START_DOCUMENT ) 
			{
				  // eat it                    
			} 
			else{if ( eventType == XmlPullParser.START_TAG ) 
				{
					if(xpp.getName().compareTo("item") == 0){
					  String filter = xpp.getAttributeValue( null, "filter" );
					  String alias = xpp.getAttributeValue( null, "alias" );
					  entry = new XmlEntry(alias,"", filter);					  
				  }
				}
				if ( eventType == XmlPullParser.END_TAG ) 
				{
					if(xpp.getName().compareTo("item") == 0){
						xmlEntries.add(entry);
						entry = null;
					}
				}else{if ( eventType == XmlPullParser.TEXT ) 
				{
					entry.value=xpp.getText();
				}}}
			
			eventType = xpp.next();
		}
		xpp.close();
			  
		return xmlEntries;
		
	}
	private void getRegFields(Context context) throws XmlPullParserException, IOException{
		Vector<RegField> regFields = new Vector<RegField>();
		
		Resources res = context.getResources();  
		XmlResourceParser xpp = res.getXml(R.xml.reg_fields);
		
		int eventType;
		xpp.next();
		eventType = xpp.getEventType();
		while ( eventType != XmlPullParser.END_DOCUMENT ) {
			if ( eventType == XmlPullParser.START_DOCUMENT ) 
			{
				  // eat it                    
			} 
			else{if ( eventType == XmlPullParser.START_TAG ) 
				{
					if(xpp.getName().compareTo("field") == 0){
					  String id = xpp.getAttributeValue( null, "id" );					  
					  // The label is the string resource named by the name attribute.
					  String name = context.getResources().getString(
										context.getResources().getIdentifier(
											xpp.getAttributeValue( null, "name" ), "string",
											context.getPackageName()));
					  boolean visible = xpp.getAttributeBooleanValue( null, "visible", true );
					  boolean mandatory = xpp.getAttributeBooleanValue( null, "mandatory", false );
					  boolean editable = xpp.getAttributeBooleanValue( null, "editable", false );
					  String type = xpp.getAttributeValue( null, "type" );
					  RegField rf = new RegField(id,name,visible,mandatory,editable,type);
					  // 1: select field, 0: input field
					  if(rf.type==RegField.FIELD_SELECT){
						  
						  // Only the last attribute is checked for the option source, so
						  // "resource" (a string array) or "xml" (read by getXmlEntries) must come
						  // last on the element.
						  if(xpp.getAttributeName(xpp.getAttributeCount()-1).compareTo("resource")==0){
							  ArrayList<String> values = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(context.getResources().getIdentifier(xpp.getAttributeValue( null, "resource" ), "array", context.getPackageName()))));
							  // The first array entry is a string resource name; its text replaces
							  // it to serve as the select prompt.
							  int resourceId = context.getResources().getIdentifier(values.get(0), "string", context.getPackageName());
							  String selectLabel =  context.getResources().getString(resourceId);
							  values.set(0,selectLabel);
							  rf.setValues(values);
						  }else{if(xpp.getAttributeName(xpp.getAttributeCount()-1).compareTo("xml")==0){
							  ArrayList<XmlEntry> values = getXmlEntries(context, xpp.getAttributeValue( null, "xml" ));
							  XmlEntry firstXmlEntry = values.get(0);
							  // Same prompt rule for XML options: the first entry's alias is a
							  // string resource name.
							  int resourceId = context.getResources().getIdentifier(firstXmlEntry.alias, "string", context.getPackageName());
							  String selectLabel =  context.getResources().getString(resourceId);
							  firstXmlEntry.alias=selectLabel;
							  rf.setValues(values);
						  
						  }}
					  }else{if(rf.type==RegField.FIELD_TEXT){
							  // Text fields take their input kind from the input attribute.
							  String input= xpp.getAttributeValue( null, "input" );
							  rf.setInputType(input);
						  };}
					  
					  regFields.add( rf );					  
				  }					  
			}}
         
			eventType = xpp.next();
		}
		xpp.close();
		mRegField = regFields.toArray(mRegField);
		
	}
	
	private void getDemoRegistrationInfo(Context context) throws XmlPullParserException, IOException{
		XmlResourceParser xpp = context.getResources().getXml(R.xml.demo);

		int eventType;
		xpp.next();
		eventType = xpp.getEventType();
		while ( eventType != XmlPullParser.END_DOCUMENT ) {
			if ( eventType == XmlPullParser.START_DOCUMENT ) 
			{
				  // eat it                    
			} 
			else if ( eventType == XmlPullParser.START_TAG ) 
			{
				if(xpp.getName().compareTo("demo") == 0){
        
					  String src = xpp.getAttributeValue( null, "src" );
					  String target = xpp.getAttributeValue( null, "target" );
					  
					  // "form" also loads the field list from reg_fields, and "web" keeps the
					  // target; any other src value leaves the mode unchanged.
					  if(src.compareTo("form")==0){
						  mRegistrationSrc=REGISTRATION_FORM;
						  getRegFields(context);
					  }else{if(src.compareTo("web")==0){
						  mRegistrationSrc=REGISTRATION_WEB;
						  mRegistrationTarget=target;
					  }else{if(src.compareTo("none")==0){
						  mRegistrationSrc=REGISTRATION_NONE;
					  }}}
				  }					  
			}
         
			eventType = xpp.next();
		}
		xpp.close();
		
		
	}
	
	public RegField[] getRegFields() {
		
		return mRegField;
	}
	
	public ServerInfo[] getDemoServers() {
		ServerInfo[] demoServers = new ServerInfo[1];
		
		ArrayList<ServerInfo> array = new ArrayList<ServerInfo>();
		for(int i=0; i<mServers.length;i++){
			if(mServers[i].isDemo)
				array.add(mServers[i]);
		}
		array.trimToSize();
		// Returns null, not an empty array, when no server is marked demo.
		return (array.size()>0)?array.toArray(demoServers):null;
		
	}
	public int getRegistrationSrc(){
		return mRegistrationSrc;
	}
	public String getRegistrationTarget() {
		return mRegistrationTarget;
	}
	
	public void CleanCachedConnection(){
		// Clears both cached results by storing empty strings.
		mLocalStorage.putString(LS_GET_TOKEN_RESULT, "");
		mLocalStorage.putString(LS_GET_SERVER_RESULT, "");
	}
}
