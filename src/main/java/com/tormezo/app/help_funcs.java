/*
 * Holds helpers shared by the app's screens, most of which read or write the shared state in
 * main.globals_ and the static tab views on main. Login state moves between SharedPreferences and
 * globals_ as string flags: isUserLogged and getLocalUserData load it, and saveLocalUserData and
 * logOutUser write it back. Several methods post a JSON object with a "command" field to
 * globals_.serviceURL through Ion and act in the callback: saving the push token after getToken
 * fetches it, refreshing three tab badges, and sending a private message from the dialog. The rest
 * parse server JSON into nested ArrayLists, format times and numbers, size ExpandableListViews to
 * their content and map status codes to labels.
 */
package com.tormezo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.tormezo.app.managers.Preferences;
import com.readystatesoftware.viewbadger.BadgeView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Methods are instance methods, but most state they touch is static on main, and the three badge
 * fields are static, so every instance shares and replaces the same badges.
 */
public class help_funcs {

	/**
	 * Preference keys; the logged-in flag is stored as the string "1" or "0", not as a boolean.
	 */
	final String IS_LOGGED = "user_is_logged";
    final String USER_ID = "user_id";
    final String USERNAME = "username";
    /**
     * Badge views reused across setBadgesOnTabs calls; each stays null until the first response
     * for its tab arrives.
     */
    public static BadgeView badgePriv=null;
    public static BadgeView badgeCal=null;
    public static BadgeView badgeBasket=null;
    /**
     * Set by showNewMsgDialogWithTargetUsername and dismissed by its cancel button and by
     * sendCustomMessage on success, so sendCustomMessage relies on the dialog having been created
     * first.
     */
    AlertDialog newMsgDialog;




    /**
     * Only the exact string "1" counts as logged in; a missing key reads as "" and any other value
     * counts as logged out. The result is also mirrored into globals_.userIsLogged.
     */
    Boolean isUserLogged() {
		
		String tmpString = "";
		tmpString = main.globals_.sPref.getString(IS_LOGGED, "");
		
		
		if (tmpString.equals("1")) { 
			main.globals_.userIsLogged = true;
			return true;
		}
		else {
			main.globals_.userIsLogged = false;
			return false;
		}		
	}

	/**
	 * Missing keys yield empty strings, the same values logOutUser stores, so a logged-out user
	 * has an empty id and name.
	 */
	void getLocalUserData() {
		main.globals_.user_id = main.globals_.sPref.getString(USER_ID, "");
        main.globals_.username = main.globals_.sPref.getString(USERNAME,"");
	}

	/**
	 * Writes all three keys from globals_ in one batch; commit is synchronous, so the values are
	 * stored when the method returns.
	 */
	void saveLocalUserData() {
		SharedPreferences.Editor ed = main.globals_.sPref.edit();
		
		if (main.globals_.userIsLogged == true) {
			ed.putString(IS_LOGGED, "1");

		}
		else {
			ed.putString(IS_LOGGED, "0");
		}
		

		ed.putString(USER_ID, main.globals_.user_id);
        ed.putString(USERNAME,main.globals_.username);
		
		
		
		ed.commit();
			
	}
	
	/**
	 * Clears both the in-memory globals and the stored keys, writing "0" and empty strings rather
	 * than removing the keys, so isUserLogged returns false afterwards.
	 */
	void logOutUser() {
		SharedPreferences.Editor ed = main.globals_.sPref.edit();		
		
		main.globals_.userIsLogged = false;
		ed.putString(IS_LOGGED, "0");
		
		main.globals_.user_id = "";
		ed.putString(USER_ID, "");
        main.globals_.username = "";
        ed.putString(USERNAME,"");
		ed.commit();
	}

	/**
	 * Reloads all five tab icons for the selected tab index. In tabs 0, 2 and 3 every icon gets
	 * its first image; tab 1 picks the message icon by main.currentMsgFolder and tab 4 picks the
	 * basket icon by main.currentBasketFolder. An index outside 0 to 4 changes nothing.
	 */
	public void updateTabIcons(final Context context) {
       switch (main.tabBar.getCurrentTab()) {
           case 0:
               Picasso.with(context).load(main.imgUrl_tab1).into(main.img_tab_main);
               Picasso.with(context).load(main.imgUrl_tab2_1).into(main.img_tab_privMsgs);
               Picasso.with(context).load(main.imgUrl_tab3).into(main.img_tab_catalog);
               Picasso.with(context).load(main.imgUrl_tab4).into(main.img_tab_calendar);
               Picasso.with(context).load(main.imgUrl_tab5_1).into(main.img_tab_basket);
               break;
           case 1:
               Picasso.with(context).load(main.imgUrl_tab1).into(main.img_tab_main);
               Picasso.with(context).load(main.imgUrl_tab3).into(main.img_tab_catalog);
               Picasso.with(context).load(main.imgUrl_tab4).into(main.img_tab_calendar);
               Picasso.with(context).load(main.imgUrl_tab5_1).into(main.img_tab_basket);
               // Folder 0 shows the first message icon; any other value shows the second.
               if (main.currentMsgFolder==0) {
                   Picasso.with(context).load(main.imgUrl_tab2_1).into(main.img_tab_privMsgs);
               } else {
                   Picasso.with(context).load(main.imgUrl_tab2_2).into(main.img_tab_privMsgs);
               }
               break;
           case 2:
               Picasso.with(context).load(main.imgUrl_tab1).into(main.img_tab_main);
               Picasso.with(context).load(main.imgUrl_tab2_1).into(main.img_tab_privMsgs);
               Picasso.with(context).load(main.imgUrl_tab3).into(main.img_tab_catalog);
               Picasso.with(context).load(main.imgUrl_tab4).into(main.img_tab_calendar);
               Picasso.with(context).load(main.imgUrl_tab5_1).into(main.img_tab_basket);
               break;
           case 3:
               Picasso.with(context).load(main.imgUrl_tab1).into(main.img_tab_main);
               Picasso.with(context).load(main.imgUrl_tab2_1).into(main.img_tab_privMsgs);
               Picasso.with(context).load(main.imgUrl_tab3).into(main.img_tab_catalog);
               Picasso.with(context).load(main.imgUrl_tab4).into(main.img_tab_calendar);
               Picasso.with(context).load(main.imgUrl_tab5_1).into(main.img_tab_basket);
               break;
           case 4:
               Picasso.with(context).load(main.imgUrl_tab1).into(main.img_tab_main);
               Picasso.with(context).load(main.imgUrl_tab2_1).into(main.img_tab_privMsgs);
               Picasso.with(context).load(main.imgUrl_tab3).into(main.img_tab_catalog);
               Picasso.with(context).load(main.imgUrl_tab4).into(main.img_tab_calendar);
               // Same rule for the basket icon: folder 0 gives the first image, anything else the
               // second.
               if (main.currentBasketFolder==0) {
                   Picasso.with(context).load(main.imgUrl_tab5_1).into(main.img_tab_basket);
               } else {
                   Picasso.with(context).load(main.imgUrl_tab5_2).into(main.img_tab_basket);
               }
               break;
       }
    }

    /**
     * Groups picture links by lot id. The input is an array of arrays of objects, each holding
     * current_lot_id and pic_link strings. The result is a list of two-item rows [lot_id, list of
     * distinct links] in first-seen order. Example: entries (7,a), (7,b), (7,a), (9,c) give
     * [[7,[a,b]],[9,[c]]].
     */
    public ArrayList<Object> parseBadLotImagesURLArray(JsonArray pictures_array) {
		
		ArrayList<Object> results = new ArrayList<Object>();
		
		for (JsonElement picture_elem : pictures_array) {
			// An inner element that is not an array, or an entry missing a field, throws; the
			// catch skips the remaining entries of that inner array but keeps everything added
			// before.
			try {
				JsonArray pictures_element_array = picture_elem.getAsJsonArray();
				for (JsonElement pic_urls_elem : pictures_element_array) {
					String current_lot_id = pic_urls_elem.getAsJsonObject().getAsJsonPrimitive("current_lot_id").getAsString();
                    String pic_link = pic_urls_elem.getAsJsonObject().getAsJsonPrimitive("pic_link").getAsString();
                    Boolean exists = false;
                    // Linear search over existing rows, so building grows quadratically with the
                    // number of lots.
                    for (Object elem : results) {
                        ArrayList<Object> ar1 = (ArrayList<Object>) elem;
                        if (ar1.get(0).toString().equals(current_lot_id)) {
                            exists = true;
                            ArrayList<Object> ar2 = (ArrayList<Object>) ar1.get(1);
                            Boolean ar2_link_exists = false;
                            for (Object link : ar2) {
                                if (pic_link.equals(link.toString())) {
                                    ar2_link_exists = true;
                                    break;
                                }
                            }
                            // A new link copies the row's links into a fresh list and replaces the
                            // whole row. Lists returned earlier by getLotImagesByID therefore are
                            // not changed in place.
                            if (ar2_link_exists == false) {
                                ArrayList<String> new_ar2 = new ArrayList<>();
                                for(Object link : ar2) {
                                    new_ar2.add(link.toString());
                                }
                                new_ar2.add(pic_link);
                                ArrayList<Object> ar3 = new ArrayList<Object>();
                                ar3.add(current_lot_id);
                                ar3.add(new_ar2);
                                // indexOf compares list contents, and lot ids are unique in
                                // results, so it finds this row. set does not change the list's
                                // size, and the loop breaks right after, so replacing during
                                // iteration is fine here.
                                results.set(results.indexOf(elem),ar3);
                            }
                            break;
                        }
                    }
                    // First sighting of this lot id: start a row holding just this link.
                    if (exists == false) {
                        ArrayList<String> ar1 = new ArrayList<>();
                        ar1.add(pic_link);
                        ArrayList<Object> ar3 = new ArrayList<Object>();
                        ar3.add(current_lot_id);
                        ar3.add(ar1);
                        results.add(ar3);
                    }

				}
				
			} catch(Exception exc) {
				exc.printStackTrace();
			}
			
		}
		
		return results;
		
		
	}

	/**
	 * Converts a three-level forum tree into nested lists. Each top row is [forum_id, forum_name,
	 * level-1 list], each level-1 row is [forum_id, forum_name, level-2 list], and each level-2
	 * row holds seven strings in the order id, name, topics, posts, last post time, last poster
	 * name, last poster colour. Callers read these by position, so the order must not change.
	 * There is no try/catch, so a missing field or a non-string value throws out of the method.
	 */
	public ArrayList<ArrayList<Object>> parseMainForumResponse(JsonArray m_forum_response) {
		ArrayList<ArrayList<Object>> result_array = new ArrayList<ArrayList<Object>>();
		
		for (JsonElement jsonElem : m_forum_response) {
			
			ArrayList<Object> mainForums_topLevel = new ArrayList<Object>();
			
			String forum_id = jsonElem.getAsJsonObject().get("forum_id").getAsJsonPrimitive().getAsString();
			String forum_name = jsonElem.getAsJsonObject().get("forum_name").getAsJsonPrimitive().getAsString();
			
			
			ArrayList<Object> childForums_level_1 = new ArrayList<Object>(); //каждая строка в этом массиве содержит следующий массив: [forum_id, forum_name, childForums_level_2_array].
			
			
			JsonArray jsonElem_childForums_level_1 = jsonElem.getAsJsonObject().get("childForums_level_1").getAsJsonArray();
			
			for (JsonElement v1 : jsonElem_childForums_level_1) {
				
				ArrayList<Object> childForum_level_1 = new ArrayList<Object>();
				
				String forum_id_level_1 = v1.getAsJsonObject().get("forum_id").getAsJsonPrimitive().getAsString();
				String forum_name_level_1 = v1.getAsJsonObject().get("forum_name").getAsJsonPrimitive().getAsString();
				
				
				ArrayList<Object> childForums_level_2_array = new ArrayList<Object>();
				
				JsonArray jsonElem_level_2 = v1.getAsJsonObject().get("childForums_level_2").getAsJsonArray();
				
				for (JsonElement v2 : jsonElem_level_2) {
					
					ArrayList<Object> childForum_level_2 = new ArrayList<Object>();
					
					String forum_id_level_2 = v2.getAsJsonObject().get("forum_id").getAsJsonPrimitive().getAsString();
					String forum_name_level_2 = v2.getAsJsonObject().get("forum_name").getAsJsonPrimitive().getAsString();
                    // Counts and the time are also read as strings; time_convert can later parse
                    // the time.
                    String forum_topics = v2.getAsJsonObject().get("forum_topics").getAsJsonPrimitive().getAsString();
                    String forum_posts = v2.getAsJsonObject().get("forum_posts").getAsJsonPrimitive().getAsString();
                    String forum_last_post_time = v2.getAsJsonObject().get("forum_last_post_time").getAsJsonPrimitive().getAsString();
                    String forum_last_poster_name = v2.getAsJsonObject().get("forum_last_poster_name").getAsJsonPrimitive().getAsString();
                    String forum_last_poster_colour = v2.getAsJsonObject().get("forum_last_poster_colour").getAsJsonPrimitive().getAsString();

					childForum_level_2.add(forum_id_level_2);
					childForum_level_2.add(forum_name_level_2);
                    childForum_level_2.add(forum_topics);
                    childForum_level_2.add(forum_posts);
                    childForum_level_2.add(forum_last_post_time);
                    childForum_level_2.add(forum_last_poster_name);
                    childForum_level_2.add(forum_last_poster_colour);
					
					childForums_level_2_array.add(childForum_level_2);
					
				}
				
				childForum_level_1.add(forum_id_level_1);
				childForum_level_1.add(forum_name_level_1);
				childForum_level_1.add(childForums_level_2_array);
				
				childForums_level_1.add(childForum_level_1);
				
			}
			
			
			mainForums_topLevel.add(forum_id);
			mainForums_topLevel.add(forum_name);
			mainForums_topLevel.add(childForums_level_1);
			
			
			result_array.add(mainForums_topLevel);
			
			
		}
		
		return result_array;
		
		
	}

	/**
	 * Returns the link list of the first row whose id matches. That is the list stored inside
	 * bad_lot_img_array itself, not a copy. An unknown id gives a new empty list.
	 */
	public ArrayList<String> getLotImagesByID(String current_lot_id, ArrayList<Object> bad_lot_img_array) {

		ArrayList<String> empty_result = new ArrayList<String>();
		
		for (Object elem : bad_lot_img_array) {
			ArrayList<Object> lot_row = (ArrayList<Object>) elem;
			if (current_lot_id.equals(lot_row.get(0).toString())) {
				return (ArrayList<String>) lot_row.get(1);
			}
		}
		
		return empty_result;
	}


	/**
	 * Decodes only three HTML entities. &amp; is replaced last, so "&amp;quot;" becomes "&quot;"
	 * rather than a quote mark.
	 */
	public String replaceBadSymbols(String s) {
		
		return s.replace("&quot;", "\"").replace("&gt;", ">").replace("&amp;", "&");
		
	}
	/**
	 * Builds an id of the form ANDROID_ID + "," + telephony device id, stores it under "device_id"
	 * through Preferences and returns it. Without READ_PHONE_STATE, or if the read throws, the
	 * part after the comma stays empty and the result ends with a comma. A null device id from the
	 * telephony service would appear as the text null.
	 */
	public static String getDeviceID(Context context) {
		String androidID = "";
		String deviceUniqueIdentifier = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                deviceUniqueIdentifier = "";
            } else {
                deviceUniqueIdentifier = null != tm ? tm.getDeviceId() : "";
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        androidID =  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String fullID = androidID + "," + deviceUniqueIdentifier;
		Preferences.setValue(context, "device_id", fullID);

		return fullID;
	}
	
	/**
	 * Fetches the push token on a background thread, because InstanceID.getToken does network work
	 * that must not run on the main thread. onPostExecute then runs on the main thread to store
	 * the token and send it. globals_.GcmSenderID must be set before the call.
	 */
	public void getToken(final Context context) {
		new AsyncTask<Void, Void, String>() {  
	          @Override  
	          protected String doInBackground(Void... params) {  
	              String msg = "";  
	                try { 	           
	                    InstanceID instanceID = InstanceID.getInstance(context);  
	                    msg = instanceID.getToken(main.globals_.GcmSenderID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);  

	                } catch (IOException ex) {  	
	                	// Only IOException is caught here; msg then keeps its initial empty value.
	                	Log.i("GetToken Error", ex.getMessage());
	                	
	                }  
	              
	              return msg;  
	          }  

	          @Override  
	          protected void onPostExecute(String msg) {
	        	  // The global is overwritten even when the fetch failed and msg is empty.
	        	  main.globals_.GcmToken = msg;
	        	  // a failed fetch gives "": the token the server has is kept
	        	  if (!msg.equals("")) saveGCMToken(context);
	          }  
	}.execute(null, null, null); 
	}
	
	/**
	 * Posts the current globals_.GcmToken and user id under command saveGCMToken. The progress and
	 * completion callbacks are empty, so the server's response and any error are ignored.
	 */
	void saveGCMToken(final Context context) {
		
		JsonObject jsonObj = new JsonObject();		
		jsonObj.addProperty("command", "saveGCMToken");
		jsonObj.addProperty("newToken", main.globals_.GcmToken);
		jsonObj.addProperty("user_id", main.globals_.user_id);		


		
		
		Ion.getDefault(context);
		Ion.with(context).load(main.globals_.serviceURL)
        .progress(new ProgressCallback() {			
					@Override
					public void onProgress(long downloaded, long total) {
						
					}
				})
        .setJsonObjectBody(jsonObj)
        .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	

		    }
		});	
		
	}

	/**
	 * Asks the server for three unread counts and shows or hides the badges on the
	 * private-message, calendar and basket tabs. The callback runs after the response arrives, so
	 * main.tabBar must still hold the badge anchor views then. A network error skips every update.
	 * A missing field throws before any badge changes. A non-numeric count stops the updates at
	 * that point and leaves later badges as they were.
	 */
	public void setBadgesOnTabs(final Context context) {
		
		JsonObject jsonObj = new JsonObject();		
		jsonObj.addProperty("command", "getUserMsgsCount");
		jsonObj.addProperty("user_id", main.globals_.user_id);		


		
		
		Ion.getDefault(context);
		Ion.with(context).load(main.globals_.serviceURL)
        .setJsonObjectBody(jsonObj)
        .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {  
		    	if (e == null) {  
		    		try {  
		    			String privMsgsCount = result.getAsJsonPrimitive("privMsgsCount").getAsString();
						String calMsgsCount = result.getAsJsonPrimitive("calMsgsCount").getAsString();
						String ordersNewCommentsCount = result.getAsJsonPrimitive("ordersNewCommentsCount").getAsString();
                        // For a positive count, an existing badge is hidden and a fresh BadgeView
                        // is built on the same anchor before it is shown, instead of updating the
                        // old one.
                        if(Integer.parseInt(privMsgsCount)>0) {
                            View target1 = main.tabBar.findViewById(R.id.priv_badge_ll);
                            if (badgePriv==null) {
                                badgePriv = new BadgeView(context,target1);
                            } else {
                                badgePriv.hide();
                                badgePriv=new BadgeView(context,target1);
                            }
                            badgePriv.setText(privMsgsCount);
                            badgePriv.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                            badgePriv.show();
                        } else {
                            View target1 = main.tabBar.findViewById(R.id.priv_badge_ll);
                            if (badgePriv==null) {
                                badgePriv = new BadgeView(context,target1);
                            }
                            badgePriv.setText(privMsgsCount);
                            badgePriv.hide();
                        }
                        // The calendar badge follows the same replace-or-hide rule as the
                        // private-message badge.
                        if (Integer.parseInt(calMsgsCount)>0) {
                            View target2 = main.tabBar.findViewById(R.id.cal_badge_ll);
                            if (badgeCal==null) {
                                badgeCal = new BadgeView(context,target2);
                            } else {
                                badgeCal.hide();
                                badgeCal=new BadgeView(context,target2);
                            }
                            badgeCal.setText(calMsgsCount);
                            badgeCal.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                            badgeCal.show();
                        } else {
                            View target2 = main.tabBar.findViewById(R.id.cal_badge_ll);
                            if (badgeCal==null) {
                                badgeCal = new BadgeView(context,target2);
                            }
                            badgeCal.setText(calMsgsCount);
                            badgeCal.hide();
                        }
                        // The basket badge uses the order-comment count with the same
                        // replace-or-hide rule.
                        if (Integer.parseInt(ordersNewCommentsCount)>0) {
                            View target3 = main.tabBar.findViewById(R.id.basket_badge_ll);
                            if (badgeBasket==null) {
                                badgeBasket = new BadgeView(context,target3);
                            } else {
                                badgeBasket.hide();
                                badgeBasket=new BadgeView(context,target3);
                            }
                            badgeBasket.setText(ordersNewCommentsCount);
                            badgeBasket.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                            badgeBasket.show();
                        } else {
                            View target3 = main.tabBar.findViewById(R.id.basket_badge_ll);
                            if (badgeBasket==null) {
                                badgeBasket = new BadgeView(context,target3);
                            }
                            badgeBasket.setText(ordersNewCommentsCount);
                            badgeBasket.hide();
                        }
		    		} catch (Exception ex) {  
		    			ex.printStackTrace();  
		    		}  
		    	} 
		    }
		});	
	}

	@SuppressLint("SimpleDateFormat")
	public String time_convert(String unixtime) {
		// The string is parsed as an int before widening, so values above 2147483647 seconds throw
		// NumberFormatException. Example: "86400" gives 86400000 ms, one day after the epoch,
		// formatted in the device's default time zone.
		long seconds = Integer.parseInt(unixtime);
		Date date = new Date(seconds*1000L); // *1000 is to convert seconds to milliseconds
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm"); // the format of your date
		return  sdf.format(date);
	}


    /**
     * Formats with exactly two decimals in the default locale, then turns a decimal comma into a
     * point, so 3.5f gives "3.50" in both comma and point locales. Rounding follows
     * DecimalFormat's default HALF_EVEN mode.
     */
    public String show2zerosForFloat(Float value) {
        DecimalFormat df = new DecimalFormat("0.00");
        String d = df.format(value);
        return d.replace(",",".");
    }

    /**
     * Sets the list to a fixed height equal to the sum of its measured rows. The group argument is
     * counted in the opposite of its current state: its children are included when it is collapsed
     * and left out when it is expanded. Other groups add their children only while expanded.
     */
    public void setListViewHeight(ExpandableListView listView,
                                  int group) {
        ExpandableListAdapter listAdapter = listView
                .getExpandableListAdapter();
        int totalHeight = 0;
        // Each row is measured at the list's current width with unlimited height, so wrapped text
        // is counted at that width.
        int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(),
                MeasureSpec.EXACTLY);
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            View groupItem1 = listAdapter.getGroupView(i, false, null, listView);
            groupItem1.measure(desiredWidth, MeasureSpec.UNSPECIFIED);

            totalHeight += groupItem1.getMeasuredHeight();
            if (((listView.isGroupExpanded(i)) && (i != group))
                    || ((!listView.isGroupExpanded(i)) && (i == group))) {
                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    View listItem = listAdapter.getChildView(i, j, false, null, listView);
                    listItem.measure(desiredWidth, MeasureSpec.UNSPECIFIED);

                    totalHeight += listItem.getMeasuredHeight();

                }
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Divider space is added only between groups, not between children. Example: three 50 px
        // groups with 2 px dividers give 150 + 2*2 = 154.
        int height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
        // Anything under 10 px falls back to 200; an empty adapter lands here because 0 groups
        // make the divider term negative.
        if (height < 10)
            height = 200;
        params.height = height;
        listView.setLayoutParams(params);
        listView.requestLayout();

    }

	/**
	 * Same sizing as setListViewHeight, but only group rows are counted, as if every group were
	 * collapsed.
	 */
	public void setListViewHeightForGroups(ExpandableListView listView) {
		ExpandableListAdapter listAdapter = listView
				.getExpandableListAdapter();
		int totalHeight = 0;
		int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(),
				MeasureSpec.EXACTLY);
		for (int i = 0; i < listAdapter.getGroupCount(); i++) {
			View groupItem1 = listAdapter.getGroupView(i, false, null, listView);
			groupItem1.measure(desiredWidth, MeasureSpec.UNSPECIFIED);

			totalHeight += groupItem1.getMeasuredHeight();

		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		int height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
		if (height < 10)
			height = 200;
		params.height = height;
		listView.setLayoutParams(params);
		listView.requestLayout();

	}

	/**
	 * Replaces the https prefix of one fixed host with http, both in plain form and with the colon
	 * written as the HTML entity &#58;. Other URLs pass through unchanged.
	 */
	public String HttpsToHttp(String original) {

		String https_fotoseif = "https&#58;//fotoseif";
		String https_fotoseif_plain = "https://fotoseif";

			original = original.replace(https_fotoseif,"http&#58;//fotoseif");
			original = original.replace(https_fotoseif_plain,"http://fotoseif");



		return original;
	}
    /**
     * Builds and shows a message dialog whose recipient is filled in and not editable. Each call
     * creates a new dialog and overwrites newMsgDialog, which the cancel button and
     * sendCustomMessage dismiss.
     */
    void showNewMsgDialogWithTargetUsername(final Context context,String targetUsername ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_new_msg, null);

        builder.setView(view);

        final EditText targetUserNickname = (EditText) view.findViewById(R.id.targetUserNickname);
        targetUserNickname.setText(targetUsername);
        targetUserNickname.setEnabled(false);
        final EditText newMsgTitle = (EditText) view.findViewById(R.id.newMsgTitle);
        final EditText newMsgDesc = (EditText) view.findViewById(R.id.newMsgDesc);
        LinearLayout sendMessage = (LinearLayout) view.findViewById(R.id.sendMessage);
        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three fields must be non-empty, and whitespace counts as content. Otherwise
                // a long error toast appears and nothing is sent.
                if (targetUserNickname.getText().toString().equals("")==true || newMsgTitle.getText().toString().equals("")==true || newMsgDesc.getText().toString().equals("")==true){
                    Toast.makeText(context,"Ошибка. Необходимо заполнить все поля ввода!",Toast.LENGTH_LONG).show();
                } else {
                    sendCustomMessage(context,targetUserNickname.getText().toString(),newMsgTitle.getText().toString(),newMsgDesc.getText().toString());
                }
            }
        });
        LinearLayout cancel_btn = (LinearLayout) view.findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newMsgDialog.dismiss();
            }
        });

        newMsgDialog = builder.create();
        // The window background is made transparent so only the inflated layout's own drawing
        // shows.
        if (newMsgDialog.getWindow() != null) {
            newMsgDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        newMsgDialog.show();

    }

    /**
     * Posts the message under command sendCustomMessage with the current user id. Only request_OK
     * closes the dialog and shows a short confirmation. request_BAD shows a toast saying the user
     * was not found. Any other result, or a network error, leaves the dialog open with no message.
     */
    void sendCustomMessage(final Context context, String targetUsername, String msgSubject,String msgDesc) {
        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("command", "sendCustomMessage");
        jsonObj.addProperty("user_id", main.globals_.user_id);
        jsonObj.addProperty("targetUsername",targetUsername);
        jsonObj.addProperty("subject",msgSubject);
        jsonObj.addProperty("desc",msgDesc);
        Ion.getDefault(context);
        Ion.with(context).load(main.globals_.serviceURL)
                .setJsonObjectBody(jsonObj)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                    if (e == null) {
                        try {
                            String query_result = result.getAsJsonPrimitive("result").getAsString();
                            if (query_result.equals("request_OK")) {
                                newMsgDialog.dismiss();
                                Toast.makeText(context,"Отправлено",Toast.LENGTH_SHORT).show();
                            } else if (query_result.equals("request_BAD")) {
                                Toast.makeText(context,"Ошибка в псевдониме пользователя?\nТакой пользователь не найден.",Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
            }
        });
    }

    /**
     * Maps order status codes 0 to 8 to fixed Russian labels; any other code returns an empty
     * string.
     */
    public String getOrderStatusStringByCode(int statusCode) {
        String result = "";
        switch (statusCode) {
            case 0: result = "Новый Заказ"; break;
            case 1: result = "Зафиксировано"; break;
            case 2: result = "Включено в счет"; break;
            case 3: result = "Отказано"; break;
            case 4: result = "На сортировке"; break;
            case 5: result = "Выдано из центра раздач"; break;
            case 6: result = "Нет в наличии"; break;
            case 7: result = "Неоплаченный заказ"; break;
            case 8: result = "Недосыл"; break;
        }
        return result;
    }

    /**
     * Same pattern for purchase status codes 0 to 10; an unknown code gives an empty string.
     */
    public String getPurchaseStatusStringByCode(int purchaseStatus) {
        String result = "";

        switch (purchaseStatus) {
            case 0: result = "Создание c"; break;
            case 1: result = "Старт"; break;
            case 2: result = "Эксклюзив"; break;
            case 3: result = "Стоп"; break;
            case 4: result = "Дозаказ"; break;
            case 5: result = "Ждем счет"; break;
            case 6: result = "Оплата до"; break;
            case 7: result = "Отгрузка"; break;
            case 8: result = "Груз получен"; break;
            case 9: result = "Раздача с"; break;
            case 10: result = "Закупка закрыта"; break;
        }

        return result;
    }
	
}
