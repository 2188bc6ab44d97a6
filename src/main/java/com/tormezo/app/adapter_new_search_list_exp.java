/*
 * Shows search results as a list with five fixed category groups, where each group's rows come
 * from the shared infoList rows of [id, name, count]. Each group owns a fixed set of ids.
 * getChildCount, getChildName and countLotsAtSection test the same sets, so the child count, the
 * child labels and the header totals stay consistent. Tapping a child turns its "[count] name"
 * label back into a category id by matching the text against infoList. It then posts a "find
 * lots_prod" JSON request through Ion to main.globals_.serviceURL and, on success, stacks a new
 * fragment_lots over the main container.
 */
package com.tormezo.app;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.util.ArrayList;

/**
 * Group positions 0 to 4 are hard-wired in every switch of this class, so a group added or removed
 * must be changed in getGroupCount, getGroup, getGroupView and all three id-set methods together.
 */
public class adapter_new_search_list_exp extends BaseExpandableListAdapter{

	/**
	 * Used to inflate row layouts and as the owner of the progress dialog, the Ion request and the
	 * error toast.
	 */
	private Context adapterContext;
	/**
	 * Static, so each new adapter replaces the rows every instance reads. Each row needs at least
	 * three entries: the category id at index 0, the name at 1, and the lot count at 2. The count
	 * must parse as an int, or countLotsAtSection throws NumberFormatException.
	 */
	public static ArrayList<ArrayList<String>> infoList;
	/**
	 * Sent as lot_name in the request and passed on to the opened fragment, so results stay
	 * filtered by the original search text.
	 */
	String queryText = "";
	/**
	 * Written only inside the click handler, where it is rebuilt from empty on every tap.
	 */
	String selectedCat_id = "";

	public adapter_new_search_list_exp(Context context,
			ArrayList<ArrayList<String>> item_infoList, String queryText) {
		
		adapterContext = context;
		infoList = item_infoList;
		this.queryText = queryText;
		
    }
	
   @Override
   public void onGroupCollapsed (int groupPosition)
   {      
       super.onGroupCollapsed(groupPosition);
   }

   @Override
   public void onGroupExpanded (int groupPosition)
   {      
       super.onGroupExpanded(groupPosition);
   }

	@Override
	public int getChildrenCount(int groupPosition) 
	{ 
		// Counts infoList rows whose id belongs to the group, so a group with no matching rows
		// expands to nothing.
		return getChildCount(groupPosition); 
	}

	public Object getChild(int groupPosition, int childPosition) 
	{

		// Answers from fixed category names by position and never reads infoList, so its text can
		// differ from the label getChildView draws for the same position. Group 4 with an unknown
		// child and any group outside 0 to 4 reach the final return and yield the boxed Integer 0.
		switch (groupPosition)
        {
        	case 0: 
        		switch (childPosition)
	     		{
	     		case 0:
	     				return "Женская верхняя одежда и головные уборы";
	     		case 1: 
	     				return "Женская одежда";			
	     		case 2: 
	     				return "Женский трикотаж, нижнее белье, чулочно-носочные изделия";
	     		case 3: 
	     				return "Мужская одежда";
	     		case 4:
	     				return "Одежда для беременных и товары для новорожденных";
	     		case 5:
	     				return "Обувь женская и мужская";
	     		case 6:
	     				return "Аксессуары: сумки, очки, ремни, бижутерия и пр.";
	     		}
        		// unknown child: falls through to the next group's names
        	case 1: 
        		switch (childPosition)
	     		{
					case 0: 
							return "Детская верхняя одежда и головные уборы";			
					case 1: 
							return "Детская одежда";	
					case 2:
							return "Детский трикотаж, белье и чулочно-носочные изделия";
					case 3: 
							return "Детская Обувь";					
					case 4: 
							return "Детские товары";					
					case 5: 
							return "Игрушки";					
	     		}
        		// unknown child: falls through to "Показать"
        	case 2: 
        		return "Показать";
        	case 3: 
        		return "Показать";
        	case 4: 
        		switch (childPosition)
	     		{
					case 0: 
							return "Косметика-Парфюмерия";					
					case 1: 
							return "Товары для здоровья";					
					case 2: 
							return "Всё для животных";					
					case 3: 
							return "Авто-СП";					
					case 4:
							return "Новогодний базар";
					case 5:
							return "Рукоделие, товары для творчества";
					case 6:
							return "Спорт-товары";
					case 7:
							return "Школьный базар";					
					case 8:
							return "Всё для свадьбы";
	     		}
		     	break;
        }
		return 0;
	}

	public long getChildId(int groupPosition, int childPosition) 
	{ 
		// Ids repeat across groups; BaseExpandableListAdapter builds the combined id from both the
		// group id and the child id, which keeps rows distinct.
		return childPosition; 
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		// A recycled row is reused as is, and only its text is reset below.
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater)adapterContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.search_group_item_exp, null);
		}
		TextView section_name = (TextView)convertView.findViewById(R.id.section_name);
		// Recomputed on every bind by scanning infoList, so the header total follows the current
		// static rows.
		String subLots_count = countLotsAtSection(groupPosition);
		
		switch (groupPosition) {
        	case 0: 
        		section_name.setText("Товары для взрослых ["+subLots_count+"]");
				break;
        	case 1: 
        			section_name.setText("Товары для детей ["+subLots_count+"]");
				break;
			case 2:  
				section_name.setText("Товары для дома ["+subLots_count+"]");
				break;			
			case 3:  
				section_name.setText("Продукты питания ["+subLots_count+"]");
				break;			
			case 4:  
				section_name.setText("Разное ["+subLots_count+"]");
				break;		
			// Unreachable while getGroupCount stays at 5.
			default:
				section_name.setText("");
				break;
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public int getGroupCount() {
		// Must match the cases 0 to 4 handled by the switches below.
		return 5;
	}

	public Object getGroup(int groupPosition) {
		switch (groupPosition) {
        	case 0: 
        				return "Товары для взрослых";
			case 1: 
		    			return "Товары для детей";
			case 2: 
						return "Товары для дома";
			case 3: 
						return "Продукты питания";
			case 4: 
						return "Разное";
		}

		return "";
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater)adapterContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.search_child_item_exp, null);
		}
		final TextView subSection_name = (TextView)convertView.findViewById(R.id.subSection_name);
		// Returns an empty label when the position has no matching row.
		String subLot_name = getChildName(groupPosition, childPosition);	

		subSection_name.setText(subLot_name);
		
		LinearLayout mainLL_child = (LinearLayout)convertView.findViewById(R.id.mainLL_child);
		
		// The listener is set again on every bind, so a recycled row always captures this bind's
		// groupPosition and TextView.
		mainLL_child.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
		    	// Stores the result on the adapter; the async callback uses a copy taken below, so
		    	// a later click does not change what this one opens.
		    	selectedCat_id = "";
		    	
			    // The id is recovered by rebuilding the exact "[count] name" or "[count] Показать
			    // всё" text of getChildName and comparing it with the label. A "Показать всё" label
			    // is compared only with its own group's row (8 or 9), as another row may have the
			    // same count. There is no break, so the last matching row wins, and no match leaves
			    // the id empty.
			    for (ArrayList<String> item: infoList) 
			    {
			    	String info_prodcatName = "["+item.get(2)+"] "+item.get(1);
			    	String info_prodcatAllName = "["+item.get(2)+"] Показать всё";
			    	
			    	if (info_prodcatName.equals(subSection_name.getText().toString())) {
						selectedCat_id = item.get(0);
					} else {
						if (info_prodcatAllName.equals(subSection_name.getText().toString()) && item.get(0).equals(groupPosition == 2 ? "8" : "9")) {
							selectedCat_id = item.get(0);
						}
					}
			    }		    	
			    // Still equal to selectedCat_id while the request body is built just below,
			    // because nothing runs in between.
			    final String clickedCat_id = selectedCat_id;
		    	
	       		   final ProgressDialog progressDialog = new ProgressDialog(adapterContext);
	               progressDialog.setMessage("Загружаю. Подождите...");
	               // Cancelling only hides the dialog, because the request is not tied to it, so a
	               // fragment can still open after a cancel.
	               progressDialog.setCancelable(true);
	               progressDialog.show();
	            	
	        	   JsonObject json = new JsonObject();
	        	   json.addProperty("command", "find lots_prod");
	        	   json.addProperty("lots_watched", Integer.toString(0));
	        	   json.addProperty("lot_name", queryText);
	        	   // An unmatched label sends an empty prodcat_id here.
	        	   json.addProperty("prodcat_id", selectedCat_id);
	        	   json.addProperty("costOrder", "");
	        	   
	        	   Ion.getDefault(adapterContext);
	        	   Ion.with(adapterContext)
	               .load(main.globals_.serviceURL)
	               .progress(new ProgressCallback() {
	               	@Override
	               	public void onProgress(long downloaded, long total) {
	       				// The dialog closes here once the downloaded byte count reaches the total,
	       				// or at the latest when the request completes.
	       				if (downloaded >= total) {
	       					progressDialog.dismiss();
	       				}
	   				}
	               })
	               .setJsonObjectBody(json)
	               .asJsonObject()
	               .setCallback(new FutureCallback<JsonObject>() {
	                   @Override
	                   public void onCompleted(Exception e, JsonObject result) {
	                   	progressDialog.dismiss();
		               	try {
	                   		// A fragment is added only on success; a failure shows a toast.
	                   		if (e == null) {
		                       	// Replaces the shared main.fragmentLots reference. The new
		                       	// fragment is added on top of the container instead of replacing
		                       	// it, and the "search-catalogs" back-stack entry lets Back pop it
		                       	// and show this list again.
		                       	main.fragmentLots = new fragment_lots();		                       	
		                       	main.fragmentLots.initSearchType(result, queryText, clickedCat_id);
								main.fragmentManager.beginTransaction()
		   				        .add(R.id.fragContainer_main, main.fragmentLots)
		   				        .addToBackStack("search-catalogs")
		   				        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
		   				        .commit();
	                   		} else {
	                   			Toast.makeText(adapterContext, "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
	                   		}
		               	} catch (Exception e2) {
							e2.printStackTrace();
						}
	                   }
	               });

			}
		});

		return convertView;
	}
	
	/**
	 * Adds up column 2 of every row in the group's id set and returns the total as text, or "0"
	 * for an unknown group. For example, rows ("8","Мебель","12") and ("8","Посуда","3") give "15"
	 * for group 2. Groups 2 and 3 therefore total every row with id 8 or 9, although their child
	 * label shows only the first such row's count.
	 */
	public String countLotsAtSection (int groupPosition) {
		int countLots = 0;
		switch (groupPosition)
        {
        	case 0:
        		for (ArrayList<String> item : infoList) {
        			if (item.get(0).equals("1") || item.get(0).equals("23") || item.get(0).equals("24") || item.get(0).equals("25") || item.get(0).equals("26") || item.get(0).equals("2") || item.get(0).equals("3")) {
        				countLots += Integer.parseInt(item.get(2));
        			}
        		}
			break;
        	case 1:
				for (ArrayList<String> item : infoList) {
        			if (item.get(0).equals("43") || item.get(0).equals("4") || item.get(0).equals("34") || item.get(0).equals("5") || item.get(0).equals("7") || item.get(0).equals("6")) {
        				countLots += Integer.parseInt(item.get(2));
        			}
        		}
 			break;
			case 2:
				for (ArrayList<String> item : infoList) {
        			if (item.get(0).equals("8")) {
        				countLots += Integer.parseInt(item.get(2));
        			}
        		}
			break;
			case 3:
				for (ArrayList<String> item : infoList) {
        			if (item.get(0).equals("9")) {
        				countLots += Integer.parseInt(item.get(2));
        			}
        		}
			break;
			case 4:
				for (ArrayList<String> item : infoList) {
        			if (item.get(0).equals("10") || item.get(0).equals("11") 
        					|| item.get(0).equals("12") || item.get(0).equals("13") 
        					|| item.get(0).equals("14") || item.get(0).equals("40") 
        					|| item.get(0).equals("39") || item.get(0).equals("41") 
        					|| item.get(0).equals("28")) {
        				countLots += Integer.parseInt(item.get(2));
        			}
        		}
			break;	
        }
		
		return Integer.toString(countLots);
	}
	
	/**
	 * Walks infoList in order and counts only the rows in the group's id set, so child N is the
	 * N-th matching row. For example, with rows of ids 2, 8 and 23, group 0 child 1 skips the id 8
	 * row and returns "[count] name" for id 23. Groups 2 and 3 ignore childPosition and give the
	 * first id 8 or 9 row's "Показать всё" label at every position. A position past the last
	 * match, or an unknown group, returns "".
	 */
	public String getChildName(int groupPosition, int childPosition) {
		String prodcatName = "";
		int childCount = 0;
		switch (groupPosition)
        {
        	case 0: 
        		for (ArrayList<String> item : infoList) {
        			if (item.get(0).equals("1") || item.get(0).equals("23") || item.get(0).equals("24") || item.get(0).equals("25") || item.get(0).equals("26") || item.get(0).equals("2") || item.get(0).equals("3")) {
        				if (childCount == childPosition) {
        					prodcatName = "["+item.get(2)+"] "+item.get(1);
        					break;
        				}
        				childCount++;
        			}
        		}
     			
			break;
			case 1: 
				for (ArrayList<String> item : infoList) {
        			if (item.get(0).equals("43") || item.get(0).equals("4") || item.get(0).equals("34") || item.get(0).equals("5") || item.get(0).equals("7") || item.get(0).equals("6")) {
        				if (childCount == childPosition) {
        					prodcatName = "["+item.get(2)+"] "+item.get(1);
        					break;
        				}
        				childCount++;
        			}
        		}
		     	break;
        	case 2: 
        		// single "show all" entry: the first matching category
        		for (ArrayList<String> item : infoList) {
        			if (item.get(0).equals("8")) {
        				prodcatName = "["+item.get(2)+"] Показать всё";
        				break;
        			}
        		}
		     	break;
        	case 3: 
        		for (ArrayList<String> item : infoList) {
        			if (item.get(0).equals("9")) {
        				prodcatName = "["+item.get(2)+"] Показать всё";
        				break;
        			}
        		}
		     	break;
			case 4: 
				for (ArrayList<String> item : infoList) {
        			if (item.get(0).equals("10") || item.get(0).equals("11") 
        					|| item.get(0).equals("12") || item.get(0).equals("13") 
        					|| item.get(0).equals("14") || item.get(0).equals("40") 
        					|| item.get(0).equals("39") || item.get(0).equals("41") 
        					|| item.get(0).equals("28")) {
        				if (childCount == childPosition) {
        					prodcatName = "["+item.get(2)+"] "+item.get(1);
        					break;
        				}
        				childCount++;
        			}
        		}
			break;	
        }
		
			return prodcatName;
	}
	
	/**
	 * Its id sets must stay identical to those in getChildName and countLotsAtSection. Otherwise
	 * the list asks for positions that have no row, and those children render with empty labels.
	 */
	public int getChildCount (int groupPosition) {
		int childCount = 0;
		
		switch (groupPosition)
        {
        	case 0: 
        		for (ArrayList<String> item : infoList) {
        			if (item.get(0).equals("1") || item.get(0).equals("23") || item.get(0).equals("24") || item.get(0).equals("25") || item.get(0).equals("26") || item.get(0).equals("2") || item.get(0).equals("3")) {
        				childCount++;
        			}
        		}
     			
			break;
			case 1: 
				for (ArrayList<String> item : infoList) {
        			if (item.get(0).equals("43") || item.get(0).equals("4") || item.get(0).equals("34") || item.get(0).equals("5") || item.get(0).equals("7") || item.get(0).equals("6")) {
        				childCount++;
        			}
        		}
		     	break;
        	case 2: 
        		for (ArrayList<String> item : infoList) {
        			if (item.get(0).equals("8")) {
        				childCount++;
        			}
        		}
		     	break;
        	case 3: 
        		for (ArrayList<String> item : infoList) {
        			if (item.get(0).equals("9")) {
        				childCount++;
        			}
        		}
		     	break;
			case 4: 
				for (ArrayList<String> item : infoList) {
        			if (item.get(0).equals("10") || item.get(0).equals("11") 
        					|| item.get(0).equals("12") || item.get(0).equals("13") 
        					|| item.get(0).equals("14") || item.get(0).equals("40") 
        					|| item.get(0).equals("39") || item.get(0).equals("41") 
        					|| item.get(0).equals("28")) {
        				childCount++;
        			}
        		}
			break;	
        }
		
		return childCount;
	}
		
	/**
	 * Removes every backslash character from the value and leaves all other characters unchanged.
	 */
	public String del_slashes (String value) {		
			String value_noSlashes = value.replace("\\","");
			return value_noSlashes;
	}

}
