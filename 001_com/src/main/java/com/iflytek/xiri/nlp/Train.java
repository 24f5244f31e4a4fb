/*
 * Handles recognition results whose focus is "train". It reads a departure and a destination city
 * (short forms) and a date from the first result's object, filling defaults for any that are
 * missing. It reports the query to Collector and hands an intent to NlpManager under a skill key.
 * If NlpManager reports failure, it speaks a feedback line and opens a ticket search page in the
 * browser. onbegin returns true only when the focus matched and no exception occurred.
 */
package com.iflytek.xiri.nlp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Train extends Xiri.NLPHandler {

    /**
     * Static, so the most recently constructed handler's context is used by every instance.
     */
    public static Context mContext;
    private static String TAG = "Travel";

    public Train(Context context) {
	 mContext = context;
    }

    /**
     * Overwritten on each matching call. Only the short "_s" city forms and date go into the
     * intent, statistics and page query; the full names are only logged.
     */
    public String begin, begin_s, destination, destination_s;
    public String date, date_orig, time, time_orig;
    public String url = "";
    public String focus = "";

    @Override
    public boolean onbegin(Document doc) {

         boolean bRet = false;
         try{
		 // Only the first result is examined. A missing result or focus element raises a
		 // NullPointerException, which the catch turns into a false return.
		 Element resultelement = (Element) doc.getElementsByTagName("result").item(0);
		 Element focuselement = (Element)resultelement.getElementsByTagName("focus").item(0);
		 focus = focuselement.getTextContent();
		 MyLog.logD(TAG, "focus="+focus);
		 // Lower-casing makes the focus match case-insensitive.
		 if(null != focus && "train".equals(focus.toLowerCase())) {

		    // 定义缺省值
		    begin = "合肥市";
		    // Departure defaults to a fixed city when no location is given, while destination
		    // defaults to empty.
		    begin_s = "合肥";
		    destination = "";
		    destination_s = "";
		    date = "";
		    date_orig = "";
		    time = "";
		    time_orig = "";
		    url = "";

		    if( resultelement.getElementsByTagName("object").getLength() > 0)
		    {
		        Element objElement = (Element)resultelement.getElementsByTagName("object").item(0);
		        // The first location is the departure and the second is the destination; with only
		        // one location, destination stays "".
		        if( objElement.getElementsByTagName("location").getLength() > 0 )
		        {
		            Element beginElement = (Element) objElement.getElementsByTagName("location").item(0);
		            if( beginElement.getElementsByTagName("city").getLength() > 0 )
		                begin = beginElement.getElementsByTagName("city").item(0).getTextContent();
		            if( beginElement.getElementsByTagName("city_s").getLength() > 0 )
		                begin_s = beginElement.getElementsByTagName("city_s").item(0).getTextContent();
		        }
		        if( objElement.getElementsByTagName("location").getLength() > 1 )
		        {
		            Element destElement = (Element) objElement.getElementsByTagName("location").item(1);
		            if( destElement.getElementsByTagName("city").getLength() > 0 )
		                destination = destElement.getElementsByTagName("city").item(0).getTextContent();
		            if( destElement.getElementsByTagName("city_s").getLength() > 0 )
		                destination_s = destElement.getElementsByTagName("city_s").item(0).getTextContent();
		        }
		        if( objElement.getElementsByTagName("datetime").getLength() > 0 )
		        {
		            Element dateElement = (Element) objElement.getElementsByTagName("datetime").item(0);
		            // Presence is checked inside the first datetime, but the text is taken from
		            // the first matching tag anywhere under the object.
		            if( dateElement.getElementsByTagName("date").getLength() > 0 )
		                date = objElement.getElementsByTagName("date").item(0).getTextContent();
		            if( dateElement.getElementsByTagName("date_orig").getLength() > 0 )
		                date_orig = objElement.getElementsByTagName("date_orig").item(0).getTextContent();
		            if( dateElement.getElementsByTagName("time").getLength() > 0 )
		                time = objElement.getElementsByTagName("time").item(0).getTextContent();
		            if( dateElement.getElementsByTagName("time_orig").getLength() > 0 )
		                time_orig = objElement.getElementsByTagName("time_orig").item(0).getTextContent();

		        }
		        MyLog.logD(TAG, "begin=" + begin + " begin_s=" + begin_s +
		                       " destination=" + destination + " destination_s=" + destination_s +
		                       " date=" + date + " date_orig=" + date_orig + " time=" + time + " time_orig=" + time_orig);
		    }
		    if("train".equals(focus.toLowerCase())){
		    	 // No action is set; the extras are read by NlpManager under the skill key.
		    	 Intent intent=new Intent();
		         intent.putExtra("from", begin_s);
		         intent.putExtra("to", destination_s);
				 intent.putExtra("date", date);

				 HashMap<String,String> params=new HashMap<String,String>();
				 params.put("from", begin_s);
				 params.put("to", destination_s);
				 params.put("date", date);
				 Collector.getInstance(mContext).uploadNlpInfo("train", "global", null, null, params);
				 // A false result from nlpProcess triggers the spoken feedback and the web
				 // fallback below.
				 if(!NlpManager.getInstance(mContext).nlpProcess(intent,"$P(_TRAIN)")){
		    	 
		    	 //如果技能操作失败，进行Feedback提示，并打开url
		    	 feedback("正在为您查询"+date_orig+time_orig+begin_s+"到"+destination_s+"的火车票信息", 1);
		         // The date parameter is added only when a spoken date exists, and it uses
		         // date_orig rather than the normalised date.
		         if (null == date_orig || "".equals(date_orig))
		             url = "http://m.tieyou.com/daigou?from=" + begin_s + "&to=" + destination_s;
		         else
		        	 url = "http://m.tieyou.com/daigou?from=" + begin_s + "&to=" + destination_s + "&date=" + date_orig;
		         
		         Uri uri = Uri.parse(url);		  
		         Intent it = new Intent(Intent.ACTION_VIEW, uri); 
		         // Starting an activity from a non-Activity context requires
		         // FLAG_ACTIVITY_NEW_TASK.
		         it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 it.setData(uri);
		         mContext.startActivity(it);
				
				 }

		    }

		 // Runs for every matching focus, whether or not the fallback page was opened.
		 Collector.getInstance(mContext).doCollector("train");
		 bRet = true;
		 }
         }
         catch(Exception e){
             // bRet is set only after every step succeeds, so any exception leaves it false.
             e.printStackTrace();
         }
         return bRet;
    }
}
