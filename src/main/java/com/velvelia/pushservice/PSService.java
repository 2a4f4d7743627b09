/*
 * Runs a background Android service that polls a push server, turns its answer into notification
 * broadcasts, and keeps itself scheduled through an alarm. onStartCommand starts the single worker
 * thread. That thread arms an alarm through PSRunApp, then wakes every three minutes. Every
 * fifteenth wake inside an evening hour window it calls getPSData. getPSData fetches notification
 * lines, resolves group entries to an installed package, and fetches news text for each entry
 * before broadcasting one intent per entry. The static flags isRunning, PSError and count are
 * shared by the loop, PSRunApp and onDestroy, and decide when the loop ends.
 */
package com.velvelia.pushservice;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;

public class PSService extends Service {
	
	final static String LOG_TAG = "psvpush_UnityPlugin";
    private boolean isRunning = false;
    private String PSURL;
    /**
     * Static, so PSRunApp can set it without an instance. Once true, the worker loop ends and the
     * service stops itself. onCreate clears it for the next instance.
     */
    private static boolean PSError = false;
    private static long    updateTime = 3*60*1000; // 3 min in millis
    private String android_id = "";
 
    /**
     * Passed as the threshold to PSInit.checktimediff; its unit is whatever that method compares
     * in.
     */
    private static int     checkservicetime = 900;

    /**
     * Starts at 14 so the first three-minute sleep raises it to 15 and the first server check
     * comes after 3 minutes. After each check it is reset to 0, so later checks come 15 sleeps
     * apart: 15 × 3 min = 45 min.
     */
    private static int     count = 14;
    
    /**
     * Joined with the android id and the locale or group name before hashing, to form the hash
     * query parameter of server requests.
     */
    private static String secretKey = "YOUR_SECRET_KEY"; 
    
    private static String PSGetData = "psgetdata.php?"; 
    private static String PSGetGroup = "psgetgroup.php?"; 
    /**
     * Ends inside a query parameter value; getPSData appends a package name and an hl parameter to
     * complete it.
     */
    private static String PSGetPMData = "psgetpmdata.php?q=https://play.google.com/store/apps/details?id="; 
    
    /**
     * Action of the alarm broadcast that PSRunApp sends to PSBootReceiver.
     */
    private static String ACTION_WATCHDOG_OF_SERVICE = "com.velvelia.pushservice.PSBootReceiver";
 	
 	@Override
 	public IBinder onBind(Intent intent) {
 		// Returns null, so the service can only be started, never bound.
 		return null;
 	}
 
 	@SuppressLint("NewApi")
 	@Override
 	public void onCreate() {
 		super.onCreate();
 		PSError = false;
 		// Read once per instance and used in every data and group query and in their hashes.
 		this.android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
 		Log.d(LOG_TAG, "android_id=" + android_id);
 	}
 	
 	@Override
 	public int onStartCommand(Intent intent, int flags, int startId) {
 		
 		Log.d(LOG_TAG, "PSService.onStartCommand.Start ok");
 		this.readFlags(flags);
 	    isRunning = true;
 	    // A Thread can only be started once. On later start commands the thread is past NEW, so
 	    // the call only sets isRunning again. START_NOT_STICKY keeps the system from recreating
 	    // the service after it is killed.
 	    if (PSServiceTask.getState() == Thread.State.NEW) PSServiceTask.start();
 	    return Service.START_NOT_STICKY;
 	}
 	

 	
 	/**
 	 * Only logs whether the start was a redelivery or a retry; it doesn't change behavior.
 	 */
 	void readFlags(int w) {
 	    if ((w & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY) Log.d(LOG_TAG, "START_FLAG_REDELIVERY");
 	    if ((w & START_FLAG_RETRY) == START_FLAG_RETRY) Log.d(LOG_TAG, "START_FLAG_RETRY");
 	}
 	
 	/**
 	 * Created together with the service instance, so each new instance gets its own thread, while
 	 * count and PSError stay shared through the static fields.
 	 */
 	Thread PSServiceTask = new Thread(new Runnable() 
 	{
 		
 		public void run() {
 		    Context currContext = getApplicationContext();
 		    String currdate = PSInit.currentdatetime(currContext);
 		    PSInit.SetLastRunTime(currContext,currdate);
 		    // Arms an alarm 45 minutes ahead before the first sleep. The time check inside
 		    // PSRunApp can set PSError here, in which case the loop body never runs.
 		    PSService.PSRunApp(PSService.this.getApplicationContext(), true,45*60*1000);
 		    while (isRunning && !PSError)
 		    {
 		    	try {
 		      		// The last-run time is stored after every sleep, so PSInit can tell how long
 		      		// ago the loop was last alive.
 		      		Thread.sleep(updateTime);		      	
 		      		count = count + 1;
 		      		currdate = PSInit.currentdatetime(currContext);
 		      		PSInit.SetLastRunTime(currContext,currdate);		      		
 		      		Log.d(LOG_TAG, "PSService.run currcount=" + count );	 		      		
 		      		if (count>= 15)
 		      		{
 	 		      	
 		      			if (isRunning && (!PSError))
 		      			{
 		      				Calendar cal = Calendar.getInstance();
 		      				int currhour = cal.get(Calendar.HOUR_OF_DAY);  
 		      				Log.d(LOG_TAG, "PSService.run currhour=" + currhour );		      				
 		      				count = 0;
 		      				// Query the server only between 17:00 and 20:00
 		      				if ((currhour >= 17) & (currhour < 20))
 		      				{		      					
 		      					PSService.this.PSURL = PSInit.GetPSUrl(currContext);
 		      					String query_url = "";
 		      					String hash = "";
 		      					String pslocale = "en";
 		      					
 		      					try {
 		      						pslocale = Locale.getDefault().getLanguage();
 	 		      				} catch (Exception ee) {}
 		      					
 		      		        	hash = MD5Sum(android_id + pslocale + secretKey); 
 		      		        	query_url = PSService.this.PSURL + PSGetData + "psaid=" + android_id + "&pslocale=" + pslocale + "&hash=" + hash;
 		      		        	
 		  		        	    String psencoding = "UTF-8";
 		  		        	    // The boolean result is ignored. Any runtime exception from
 		  		        	    // parsing the answer reaches the catch below, and the loop
 		  		        	    // continues with its next sleep.
 		  		        	    getPSData(psencoding, query_url, PSService.this.PSURL,pslocale);
 		      				}
 		      			}
 		      			else
 		      			{
 		      				break;
 		      			}
 	 		      	}
 		      		
 		    	} catch (Exception e) {
 		    		e.printStackTrace();
 		    	}  	    	
 		    }
 		    
 		    // Reached when onDestroy clears isRunning or PSRunApp sets PSError.
 		    stopSelf();
 		}
 	});
  
 	/**
 	 * With set true, it schedules a one-shot RTC_WAKEUP alarm time milliseconds ahead; with false,
 	 * it cancels that alarm. In both cases it then broadcasts a rerun intent and may stop the
 	 * service.
 	 */
 	@SuppressLint("InlinedApi")
	public static void PSRunApp(Context context, boolean set,int time)
	{ 
 	    Intent intent = new Intent();
 	    intent.setAction(ACTION_WATCHDOG_OF_SERVICE);
 	    intent.setClass(context, PSBootReceiver.class);
 	    // Uses request code 0 with the same action and class on every call. FLAG_UPDATE_CURRENT
 	    // therefore reuses the same PendingIntent, so a new set replaces the pending alarm and
 	    // cancel matches it.
 	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
 	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

 	    if(set)
 	    {    	
 	    	alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pendingIntent);    	
 	    }
 	    else
 	    {
 	    	alarmManager.cancel(pendingIntent);
 	    }
 	    
 	   // Uses the same "PSService." plus package action form that getPSData gives notification
 	   // intents, here with pushid 0 and an empty muid.
 	   String ssintpm = "PSService." + context.getPackageName();
 	   Intent ssint = new Intent ();
 	   ssint.setAction(ssintpm);   
 	   ssint.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
 	   ssint.putExtra("pushid",0);
 	   ssint.putExtra("muid", "");
 	   Log.d(LOG_TAG, "PSService.PSRunApp.rerun");
 	   context.sendBroadcast(ssint);
 	  
 	    String lastrundate = PSInit.GetLastRunTime(context);
 	    String currdate = PSInit.currentdatetime(context);
 	    // When PSInit.checktimediff reports false for the stored last-run time against now, the
 	    // service is stopped and PSError ends the worker loop.
 	    if (PSInit.checktimediff(lastrundate, currdate, checkservicetime)== false){
 	    	
 	    	context.stopService(new Intent(context, PSService.class));
 	    	PSError = true;
 	    	Log.d(LOG_TAG, "PSService.PSServiceTask.longsleeprerun");	 	    	
 	    }
	   
	}
	
 	/**
 	 * Sends one Google Analytics measurement event per shown notification on a new thread, so the
 	 * caller never waits on the network. Failures are only logged.
 	 */
 	@SuppressLint({ "UseValueOf", "InlinedApi" })
	public static void PSSendStatistic(Context context,String psuid,String psdata,int id, String PropertyID, String ClientID)
	{    
	   
		Thread PSSendStatisticTask = new Thread(new Runnable() 
	 	{ 		
	 		public void run() 
	 		{
	 			String pslocale = "en";
	 			String BundleID = "";
	 			String sendurl = "";
	 			HttpURLConnection sendconnect;
	 			try {
	 					try {
	 						pslocale = Locale.getDefault().getLanguage();
	 					} catch (Exception e) {}
	 						BundleID = context.getPackageName();
	 					String titleCat = "PSService";
	 					String titleAction = "ShowNotification: " + id;
	 					// Values are concatenated without encoding; the URI conversion below
	 					// quotes them.
	 					sendurl = "http://www.google-analytics.com/collect?v=1&tid=" + PropertyID + "&cid=" + ClientID + "&t=event&ec=" + titleCat + "&ea=" + titleAction + "&el=" + psuid + "&ul="+ pslocale + "&an=" + BundleID + "&aid=" + BundleID + "&qt=2500&z=185";
	 					URL sendpsurl = new URL(sendurl);
	 					// The multi-argument URI constructor quotes characters that are illegal in
	 					// a URI. For example, the space in "ShowNotification: 7" becomes %20.
	 					URI sendpsuri = new URI(sendpsurl.getProtocol(), sendpsurl.getUserInfo(), sendpsurl.getHost(), sendpsurl.getPort(), sendpsurl.getPath(), sendpsurl.getQuery(), sendpsurl.getRef()); 
	 					sendconnect = (HttpURLConnection) sendpsuri.toURL().openConnection();	 								    	 	 			    
	 		    	 	sendconnect.setRequestMethod("GET"); 		    	 	
	 		    	 	sendconnect.setConnectTimeout(20000);
	 		    	 	sendconnect.setReadTimeout(20000);
	 		    	 	sendconnect.connect(); 		    	 	
	 		    	 	// Reading the response code makes the request actually complete; the body
	 		    	 	// is never read.
	 		    	 	sendconnect.getResponseCode();
	 		    	 	sendconnect.disconnect();
	 			} catch (MalformedURLException e) {
	 				Log.d(LOG_TAG, "PSSendStatistic.ERROR MalformedURLException: "+ e);			
	 			} catch (IOException e) {
	 				Log.d(LOG_TAG, "PSSendStatistic.ERROR IOException: "+ e);
	 			} catch (URISyntaxException e) {
	 				Log.d(LOG_TAG, "PSSendStatistic.ERROR URISyntaxException: "+ e);
	 			}	    			 	
	 	    			 		
	 		}
	 	});	
		PSSendStatisticTask.start();	
	}
	
 	/**
 	 * Performs one data request, then for each returned line possibly a group request, always a
 	 * news request, and possibly a broadcast, all sequentially on the caller's thread.
 	 */
 	@SuppressLint({ "UseValueOf", "InlinedApi" })
	public boolean getPSData(String _encoding, String _url, String PSURL,String pslocale){
    	
  	    try {
	    	    URL url = new URL(_url);
	    	    HttpURLConnection connect = (HttpURLConnection) url.openConnection();
    	 		connect.setRequestMethod("GET"); 		    	 	
	    	 	connect.setConnectTimeout(20000);
	    	 	connect.setReadTimeout(45000);
	    	 	connect.connect();
	    	 	
		      int statusCode = connect.getResponseCode();
	
		      // Only 200 and 201 are read. Any other status, and an empty body, fall through to
		      // the disconnect below.
		      if( statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED )
		      {
		      BufferedReader br = new BufferedReader(new InputStreamReader(connect.getInputStream(), _encoding));
		      String line;

		      StringBuilder sb = new StringBuilder();
		      while ((line = br.readLine())!=null)
		      {
		        sb.append(line+"\n");
		      }
		      br.close();
		      
		      String httpanswer = sb.toString();
		      
		      Log.d(LOG_TAG, "PSService.getPSdata Point01");
		      Log.d(LOG_TAG, "PSService.getPSdata.httpanswer=" + httpanswer + " \nlength=" + httpanswer.length());
		      connect.disconnect();
		      
		      if (httpanswer.length()>0)
		      {
		         // One notification per line, with fields separated by ';' in this order: pushid,
		         // package, muid, title, text, url, version, flag, icon, group.
		         String[] notifarrayall = httpanswer.split("\n"); 
		         if (notifarrayall==null) return false;
		         int nalength = notifarrayall.length;
		         int[] d_pushid = new int[nalength]; 
		         String[] d_gamepackage = new String[nalength];
		         String[] d_muid = new String[nalength];
		         String[] d_title = new String[nalength];		      
		         String[] d_text = new String[nalength];
		         String[] d_url = new String[nalength];
		         String[] d_version = new String[nalength];
		         int[] d_flag = new int[nalength];
		         String[] d_small_icon_name = new String[nalength];
		         String[] d_group = new String[nalength];		   
		         Intent[] PushIntent = new Intent[nalength];
		         String[] psaction = new String[nalength];
		         
		         String[] d_newstitle = new String[nalength];
		         String[] d_newsimg = new String[nalength];
		         String[] d_newsdescr = new String[nalength];

		         boolean[] sendpsnotif = new boolean[nalength];
		         String[] newsgamepackage = new String[nalength];
		         
		        for (int s=0;s<nalength;s++)
		        {             
		            sendpsnotif[s] = true;
			    	String[] currentnotif = notifarrayall[s].split(";");		    	
			    	
			    	try {
			    		// A non-numeric id becomes 0 instead of dropping the line.
			    		d_pushid[s] = Integer.valueOf(currentnotif[0]);
			    	} catch (Exception e)
			    	{
		    	   			d_pushid[s] = 0;
		    			   Log.d(LOG_TAG, "PSService.getPSdata.pushid=" + currentnotif[0] + "Error");
		    		}
		    	   		
		    		// Each text field loses its last character, so "abcX" becomes "abc". An empty
		    		// field throws StringIndexOutOfBoundsException, and a line with fewer than ten
		    		// fields throws ArrayIndexOutOfBoundsException. Neither is caught in this
		    		// method, so the remaining lines of this answer are skipped.
		    		d_gamepackage[s] = currentnotif[1].substring(0,currentnotif[1].length()-1);	    	   		
		    		d_muid[s] = currentnotif[2].substring(0,currentnotif[2].length()-1);	    	   		
		    		d_title[s] = currentnotif[3].substring(0,currentnotif[3].length()-1);          	   		
		    		d_text[s] = currentnotif[4].substring(0,currentnotif[4].length()-1);		    	   		
		    		d_url[s] = currentnotif[5].substring(0,currentnotif[5].length()-1);		    	   		
		    		d_version[s] = currentnotif[6].substring(0,currentnotif[6].length()-1);
		    		try {		    	   		
		    	   			// A flag that isn't an integer falls back to 2, which takes the
		    	   			// non-group branch.
		    	   			d_flag[s] = Integer.valueOf(currentnotif[7]);
		    		   } catch (Exception e)
		    		   {
			    		   d_flag[s] = 2;
		    		   	}
		    		d_small_icon_name[s] =  currentnotif[8].substring(0,currentnotif[8].length()-1);
		    		d_group[s] = (currentnotif[9].substring(0,currentnotif[9].length()-1));
		    		
		    		psaction[s] = "";
		    		newsgamepackage[s] = "";
		    		// Group entries are held back until the group query yields an installed
		    		// package. Their news package comes from the url field with its first 20
		    		// characters removed.
		    		if ((d_flag[s] == 1) && (d_group[s].length()>0))
	                {    			
		    			Log.d(LOG_TAG, "PSService. Point02");
	                	newsgamepackage[s] = (d_url[s].substring(20,d_url[s].length()));	                	
	                	
	                	sendpsnotif[s] = false;
	                	
	                	String group_hash = MD5Sum(android_id + d_group[s] + secretKey);
	                	String group_query_url = PSURL + PSGetGroup + "psaid=" + android_id + "&psgroup=" + d_group[s] + "&hash=" + group_hash;
	                	HttpURLConnection group_connect = (HttpURLConnection) new URL(group_query_url).openConnection();
	                	group_connect.setRequestMethod("GET"); 		    	 	
	                	group_connect.setConnectTimeout(20000);
	                	group_connect.setReadTimeout(45000);
	                	group_connect.connect();
	                	int group_statusCode = group_connect.getResponseCode();
	                	
	                	if( group_statusCode == HttpURLConnection.HTTP_OK || group_statusCode == HttpURLConnection.HTTP_CREATED )
        			    {
		                	BufferedReader group_br = new BufferedReader(new InputStreamReader(group_connect.getInputStream(),_encoding));
		        		    String group_line;
		        		    StringBuilder group_sb = new StringBuilder();
		        		      while ((group_line = group_br.readLine())!=null)
		        		      {
		        		        group_sb.append(group_line+"\n");
		        		      }
		        		      group_br.close();		        		      
		        		      String group_httpanswer = group_sb.toString();
		        		      group_connect.disconnect();	
		        		      if (group_httpanswer.length()>0)
		        		      {
		        		    	  // The first character of the answer is dropped before splitting.
		        		    	  // An answer of "x\n" leaves "\n", which splits to an empty array
		        		    	  // and takes the else branch below.
		        		    	  String[] group_notifarrayall = group_httpanswer.substring(1, group_httpanswer.length()).split("\n");
		        		    	  
		        		    	  if (group_notifarrayall.length>=1)
		        		    	  {
		        		    		  String[] group_gamepackage = new String[group_notifarrayall.length]; 
		        		    		  
		        		    		  // Take the installed packages of the group until one is found
			        		    	  for (int i=0;i<group_notifarrayall.length;i++)
			        		    	  {
			        		    		 // Once an installed package is found, sendpsnotif is true
			        		    		 // and the next pass breaks, so the first installed
			        		    		 // package in server order wins.
			        		    		 if (!sendpsnotif[s])
			        		    		 {
			        		    		  group_gamepackage[i] = group_notifarrayall[i];		   
			        		    		  if (PSReceiver.isPackageInstalled(getApplicationContext(), group_gamepackage[i]))
			        		    		  {
			        		    			  psaction[s] = "PSService." + group_gamepackage[i];
			        		    			  d_gamepackage[s] = group_gamepackage[i]; 
			        		    			  sendpsnotif[s]=true;
			        	    			  }
			        		    		 }
			        		    		 else
			        		    		 {
			        		    			 break;
			        		    		 }
			        		    	  }
		        		    	  }
		        		    	  else
		    	    			  {
		    	    				  // With no group members listed, the intent targets this
		    	    				  // app's own package with the default icon. It is sent only
		    	    				  // when the group name is "0".
		    	    				  psaction[s] = "PSService." + this.getApplicationContext().getPackageName();  	    				 
		    	    				  d_small_icon_name[s] = "small_icon_notify";
		    	    				  
		    	    				  if (d_group[s].equals("0"))
		    	    				  {
		    	    				  	sendpsnotif[s] = true;
		    	    				  }
		    	    			  }
		        		      }		        		    
			        		}
			        		else group_connect.disconnect();
                }
                else
                {
            		// A non-group entry is broadcast only if its target package is installed.
            		if (PSReceiver.isPackageInstalled(getApplicationContext(), d_gamepackage[s]))
            		{  //Send only push notification        			
            		}
            		else
            		{
            			sendpsnotif[s] = false;
            		}            		
                	psaction[s] = "PSService." + d_gamepackage[s];
            		newsgamepackage[s] = (d_gamepackage[s]);
                }				
	    		
	    		Log.d(LOG_TAG, "PSService. Point03");
	    		//Read News
	    		String news_url = PSURL + PSGetPMData + newsgamepackage[s] + "&hl=" + pslocale;

	    		// Two particular base URLs fetch news from a fixed other host instead of PSURL.
	    		if ((PSURL.equals("http://alpha-host.example/PushService/")) || (PSURL.equals("http://alpha-host.example/PushService/Test/")))
	    		{
	    			news_url = ("http://beta-host.example/scripts/PushService/") + PSGetPMData + newsgamepackage[s] + "&hl=" + pslocale;
	    		}
	    		
	    			HttpURLConnection psnewsconnect = (HttpURLConnection) new URL(news_url).openConnection();		    	    
	    			psnewsconnect.setRequestMethod("GET");
	    			psnewsconnect.setConnectTimeout(20000);
	    			psnewsconnect.setReadTimeout(30000);
	    			psnewsconnect.connect();
	    			int statusnews = psnewsconnect.getResponseCode();
	    		
	    		   if( statusnews == HttpURLConnection.HTTP_OK || statusnews == HttpURLConnection.HTTP_CREATED )
	    		   { 
	    			   Log.d(LOG_TAG, "PSService. Point04");
	    			   BufferedReader brnews = new BufferedReader(new InputStreamReader(psnewsconnect.getInputStream(),"UTF-8"));
	    			   String linenews;

	    			   StringBuilder sbnews = new StringBuilder();
	    			   while ((linenews = brnews.readLine())!=null)
	    			   {
	    				   sbnews.append(linenews+"\n");			      
	    			   }
	    			   brnews.close();
		      
	    			   String httpanswer_news = sbnews.toString();
	    			   psnewsconnect.disconnect();
	    			   if (httpanswer_news.length()>0)
	    			   {		    			   
	    				   String[] notifarraynews = httpanswer_news.split("\n");
	    				   // At least three slots, so indexes 0 to 2 exist even for a one-line
	    				   // news answer; missing lines become "".
	    				   String d_newsdata[] = new String[Math.max(notifarraynews.length, 3)];		    			   
	    				   for (int i=0;i<d_newsdata.length;i++)
	    				   {
	    					   String new_str = "";
	    					   // Lines of length one or less become empty; longer ones lose their
	    					   // final character before the paragraph and break tags become
	    					   // newlines.
	    					   if ((i<notifarraynews.length) && (notifarraynews[i].length()>1))
	    					   {		    					   
	    						   new_str = notifarraynews[i].substring(0,notifarraynews[i].length()-1);
	    					   }
	    					   d_newsdata[i] = new_str.replace("<p>", "\n").replace("</p>", "").replace("<br>", "\n");
	    				   }
	    				   d_newstitle[s] = d_newsdata[0].trim(); 
	    				   // An image line longer than two characters loses its first two
	    				   // characters.
	    				   if (d_newsdata[1].length()>2)
	    				   {
	    					   d_newsimg[s] = (d_newsdata[1].substring(2,d_newsdata[1].length())).trim(); 
	    				   }
	    				   else
	    				   {
	    					   d_newsimg[s] = d_newsdata[1].trim(); 
	    				   }
	    				   d_newsdescr[s] = d_newsdata[2].trim();	
	    			   }    			   
	    		   }
	    		   else psnewsconnect.disconnect();
	    		   Log.d(LOG_TAG, "PSService. Point05");
	    		   // If the news request failed, the news extras below are null.
	    		   if (sendpsnotif[s])
	    		   { 			 
		    		   Log.d(LOG_TAG, "PSService. Point06");
			    	   
			    	   PushIntent[s] = new Intent ();
					   PushIntent[s].setAction(psaction[s]);   
					   PushIntent[s].addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);					   
					   PushIntent[s].putExtra("pushid",d_pushid[s]);  				   
					   PushIntent[s].putExtra("gamepackage",d_gamepackage[s]);
					   PushIntent[s].putExtra("muid", d_muid[s]);
					   PushIntent[s].putExtra("title", d_title[s]);
					   PushIntent[s].putExtra("text", d_text[s]);
					   PushIntent[s].putExtra("url", d_url[s]);
					   PushIntent[s].putExtra("version", d_version[s]);
					   PushIntent[s].putExtra("flag", d_flag[s]);
					   PushIntent[s].putExtra("s_icon", d_small_icon_name[s]);
					   PushIntent[s].putExtra("vibrate", true);
					   PushIntent[s].putExtra("sound", false);
					   PushIntent[s].putExtra("lights", false); 
					   PushIntent[s].putExtra("newstitle", d_newstitle[s]); 
					   PushIntent[s].putExtra("newsimg", d_newsimg[s]); 
					   PushIntent[s].putExtra("newsdescr", d_newsdescr[s]);
					   PushIntent[s].putExtra("group", d_group[s]);
					   
					   sendBroadcast(PushIntent[s]);
	    		   }
			}		    		    	
				        	
	    	connect.disconnect();
		    // Every path returns false, so the result doesn't tell the caller whether anything was
		    // sent.
		    return false;		    
      }
      }
	    	 	connect.disconnect();
      }
      catch(MalformedURLException e)
      {
		    Log.d(LOG_TAG, "PSService.ERROR MalformedURLException: "+ e);			
      }
      catch(IOException e)
      {
		    Log.d(LOG_TAG, "PSService.ERROR IOException: "+ e);
      }
		    return false;
    }
	
	/**
	 * Returns the MD5 of the string's default-charset bytes as lowercase hex.
	 */
	private static String MD5Sum(String strforconvert) {
		byte[] digest = new byte[0];
		try {
			final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(strforconvert.getBytes());
			digest = messageDigest.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// BigInteger drops leading zeros, so the loop pads the result back to 32 hex digits. For
		// example, a digest whose first byte is 0x0a yields 31 digits and gets one "0" prepended.
		String pswd = (new BigInteger(1, digest)).toString(16);
		while (pswd.length() < 32){
			pswd = "0" + pswd;
		}
		return pswd;
	}
	
	@Override
	public void onDestroy() 
	{
		// The worker notices this only after its current sleep ends, up to three minutes later,
		// and then calls stopSelf.
		isRunning = false;	  
		super.onDestroy();
	}

	
}
