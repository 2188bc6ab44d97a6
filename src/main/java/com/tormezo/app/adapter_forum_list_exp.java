/*
 * Backs an expandable forum list with nested ArrayLists of Objects.
 * infoList.get(currentForum).get(2) holds the groups; each group keeps its title at index 1 and
 * its children at index 2. Each child keeps an id at 0, a name at 1, two counts at 2 and 3, a time
 * at 4, a name at 5 and a hex color at 6. Group rows show the cleaned title. Child rows show the
 * name, the counts, the converted time and a colored name, and a tap opens a subforum or topics
 * fragment in fragContainer_main.
 */
package com.tormezo.app;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class adapter_forum_list_exp extends BaseExpandableListAdapter {
    private Context adapterContext;
    /**
     * Static, so every instance reads the same list, and each constructor call replaces it for all
     * of them.
     */
    public static ArrayList<ArrayList<Object>> infoList;
    /**
     * Picks which top-level entry of infoList feeds the groups and children; the constructor
     * always overwrites the default.
     */
    public int currentForum = 1;

    public adapter_forum_list_exp(Context context, ArrayList<ArrayList<Object>> item_infoList, int currentForum_) {
        adapterContext = context;
        infoList = item_infoList;
        currentForum = currentForum_;
    }

    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    public int getGroupCount() {

        // Throws if currentForum is out of range or entry 2 is not an ArrayList; every accessor
        // below walks the same path.
        int infoListSize = ((ArrayList) infoList.get(currentForum).get(2)).size();
        return infoListSize;
    }

    public boolean hasStableIds() {
        return true;
    }

    public int getChildrenCount(int groupPosition) {
        return ((ArrayList) ((ArrayList) ((ArrayList) infoList.get(currentForum).get(2)).get(groupPosition)).get(2)).size();
    }

    public Object getChild(int groupPosition, int childPosition) {
        return ((ArrayList) ((ArrayList) ((ArrayList) infoList.get(currentForum).get(2)).get(groupPosition)).get(2)).get(childPosition);
    }

    public Object getGroup(int groupPosition) {
        return ((ArrayList) infoList.get(currentForum).get(2)).get(groupPosition);
    }

    public long getGroupId(int groupPosition) {
        // Group and child ids are plain positions, so a child id is unique only within its group.
        return groupPosition;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled group view is reused; only its title is set, so nothing else in the row
        // should depend on the group.
        if (convertView == null) {
            convertView = ((LayoutInflater) adapterContext.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(R.layout.forum_list_group_exp, null);
        }
        ArrayList group = (ArrayList) ((ArrayList) infoList.get(this.currentForum).get(2)).get(groupPosition);
        TextView levelName_1_txt = (TextView) convertView.findViewById(R.id.levelName_1);

        String levelName_1Text = (String) group.get(1);
        levelName_1Text = main.helpFuncs.replaceBadSymbols(levelName_1Text);

        levelName_1_txt.setText(levelName_1Text);

        return convertView;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // Child views are recycled too. Every text, color and click listener is set again below,
        // so a reused row never keeps data from its previous child.
        if (convertView == null) {
            convertView = ((LayoutInflater) adapterContext.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(R.layout.forum_list_item_exp, null);
        }

        TextView levelName_2 = (TextView) convertView.findViewById(R.id.forumName_level2);
        TextView topicsAndPostsCountText = (TextView) convertView.findViewById(R.id.topicsPostsCount);
        TextView lastPostTimeText = (TextView) convertView.findViewById(R.id.lastPostTime);
        TextView lastMsgName = (TextView) convertView.findViewById(R.id.lastMsgFrom_name);

        // Declared final so the click listener below reads this child's id when the row is tapped.
        final ArrayList currentForumL2 = (ArrayList) ((ArrayList) ((ArrayList) ((ArrayList) infoList.get(this.currentForum).get(2)).get(groupPosition)).get(2)).get(childPosition);

        String currentForumName = main.helpFuncs.replaceBadSymbols((String) currentForumL2.get(1));

        levelName_2.setText(currentForumName);

        // The counts are joined as objects, so 12 and 340 give "Тем: 12 Сообщений: 340".
        String topicsAndPostsCount = "Тем: " + currentForumL2.get(2) + " Сообщений: " + currentForumL2.get(3);
        topicsAndPostsCountText.setText(topicsAndPostsCount);

        String lastPostTime = main.helpFuncs.time_convert((String) currentForumL2.get(4));

        lastPostTime = "Посл. сообщ.: " + lastPostTime;
        lastPostTimeText.setText(lastPostTime);

        lastMsgName.setText(main.helpFuncs.replaceBadSymbols((String) currentForumL2.get(5)));
        String lastPostColor = (String) currentForumL2.get(6);

        // An empty color falls back to black. A non-empty value must be valid hex, or
        // Color.parseColor throws: for example "ff0000" becomes "#ff0000", which is red.
        if (lastPostColor.equals("")) {
            lastPostColor = "000000";
        }

        lastMsgName.setTextColor(Color.parseColor("#" + lastPostColor));

        LinearLayout mainLL = (LinearLayout) convertView.findViewById(R.id.mainLL_childForumList);
        mainLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String forumId = (String) currentForumL2.get(0);
                // Id "318" opens fragment_subforums; every other id opens fragment_topics. Both go
                // onto the back stack under "main_fragment".
                if (forumId.equals("318")) {
                    main.fragmentSubforums = new fragment_subforums();
                    main.fragmentSubforums.forum_id = forumId;
                    main.fragmentManager.beginTransaction()
                            .add(R.id.fragContainer_main, main.fragmentSubforums)
                            .addToBackStack("main_fragment")
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .commit();
                } else {
                    main.fragmentTopics = new fragment_topics();
                    main.fragmentTopics.forum_id = forumId;
                    main.fragmentManager.beginTransaction()
                            .add(R.id.fragContainer_main, main.fragmentTopics)
                            .addToBackStack("main_fragment")
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .commit();

                }
            }
        });

        return convertView;
    }

    /**
     * Removes every backslash, so a\b becomes ab.
     */
    public String del_slashes(String str) {
        str = str.replace("\\", "");
        return str;
    }

    /**
     * Returns true so that every child row can be selected.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
