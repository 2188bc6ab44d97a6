/*
 * Builds the forum start screen. It shows a progress dialog and posts one getMainPageForumInfo
 * command to main.globals_.serviceURL with Ion. When the JSON reply arrives, it parses resultArray
 * once and gives the same parsed lists to five expandable lists, each through its own adapter with
 * index 0 to 4. Each list is then sized and given a group-click handler that resizes it through
 * main.helpFuncs. Two buttons open a bookmarks or subscriptions screen on top of this one, but
 * only when main.globals_.user_id is not empty; otherwise a toast asks the user to sign in.
 */
package com.tormezo.app;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.util.ArrayList;

public class fragment_forum extends Fragment {

    ListView leadersList;
    adapter_lots_list adapterLotsList;
    Boolean addingNextData;
    int lotsWatched;
    /**
     * Assigned in onCreateView from R.id.scrollView, and null until the view is first created.
     */
    public ScrollView scrollView;
    public TextView userInfo_label;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_forum, null);

        // Built from getContext() and shown before the request starts, so it covers the screen
        // until a reply or an error arrives.
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setMessage("Загружаю. Подождите...");
        // Cancelable, so the user can close it by hand. Otherwise it is closed by the progress
        // callback below or, when the request fails, by onCompleted.
        progress.setCancelable(true);
        progress.show();

        // These lists are final locals because the anonymous Ion callback fills them later, after
        // onCreateView has already returned.
        final ExpandableListView welcomeForum_exp = (ExpandableListView) fragView.findViewById(R.id.welcomeForum_exp);
        final ExpandableListView spForum_exp = (ExpandableListView) fragView.findViewById(R.id.spForum_exp);
        final ExpandableListView meetForum_exp = (ExpandableListView) fragView.findViewById(R.id.meetForum_exp);
        final ExpandableListView discontClubForum_exp = (ExpandableListView) fragView.findViewById(R.id.discontClubForum_exp);
        final ExpandableListView boardForum_exp = (ExpandableListView) fragView.findViewById(R.id.boardForum_exp);
        scrollView = (ScrollView) fragView.findViewById(R.id.scrollView);

        // The request body holds only this command; the reply is read from its resultArray member.
        JsonObject json = new JsonObject();
        json.addProperty("command", "getMainPageForumInfo");

        Ion.getDefault(getContext());
        // send the request and close the progress dialog once the transfer is done
        Ion.with(getContext())
                .load(main.globals_.serviceURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // Closes the dialog once the received byte count reaches the reported
                        // total, for example at 2048 of 2048 bytes, which can be before
                        // onCompleted runs.
                        if (downloaded >= total) {
                            progress.dismiss();
                        }
                    }
                })
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject result) {
                        // Dismissed again here so the dialog also closes on the error path;
                        // dismissing a dialog that is no longer showing does nothing.
                        progress.dismiss();
                        // Exception e is null only when both the request and the JSON parsing
                        // succeeded, so only then is result read.
                        if (e == null){
                            // One try covers all five lists, which are filled in order, so an
                            // exception in one list leaves every list after it empty.
                            try {
                                // Parsed once; the same list goes to all five adapters, which
                                // differ only by their index argument.
                                ArrayList<ArrayList<Object>> resultArray_main = main.helpFuncs.parseMainForumResponse(result.getAsJsonArray("resultArray"));

                                //  заполняем ExpandableListView
                                adapter_forum_list_exp adapter = new adapter_forum_list_exp(getContext(), resultArray_main, 0);
                                welcomeForum_exp.setAdapter(adapter);
                                // Places the group indicator in a 100-pixel strip at the right
                                // edge of the list: with a width of 1080 the bounds are 980 to
                                // 1080.
                                welcomeForum_exp.setIndicatorBounds(welcomeForum_exp.getWidth()-100, welcomeForum_exp.getWidth());
                                // setIndicatorBoundsRelative exists only from API 18
                                // (JELLY_BEAN_MR2), so older devices use the absolute
                                // setIndicatorBounds; the relative form measures from the start
                                // edge and follows layout direction.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    welcomeForum_exp.setIndicatorBounds(welcomeForum_exp.getWidth()-100, welcomeForum_exp.getWidth());
                                } else {
                                    welcomeForum_exp.setIndicatorBoundsRelative(welcomeForum_exp.getWidth()-100, welcomeForum_exp.getWidth());
                                }
                                // Sized through main.helpFuncs only after setAdapter, so the list
                                // already has its adapter when its height is set.
                                main.helpFuncs.setListViewHeightForGroups(welcomeForum_exp);
                                welcomeForum_exp.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                    @Override
                                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                        // Returning false leaves the click unconsumed, so
                                        // ExpandableListView still expands or collapses the group
                                        // after this resize call.
                                        main.helpFuncs.setListViewHeight(parent, groupPosition);
                                        return false;
                                    }
                                });

                                // Same steps for the second list with adapter index 1; the local
                                // adapter variable is reused, but each list keeps its own adapter
                                // instance.
                                adapter = new adapter_forum_list_exp(getContext(), resultArray_main, 1);
                                spForum_exp.setAdapter(adapter);
                                spForum_exp.setIndicatorBounds(spForum_exp.getWidth()-100, spForum_exp.getWidth());
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    spForum_exp.setIndicatorBounds(spForum_exp.getWidth()-100, spForum_exp.getWidth());
                                } else {
                                    spForum_exp.setIndicatorBoundsRelative(spForum_exp.getWidth()-100, spForum_exp.getWidth());
                                }
                                main.helpFuncs.setListViewHeightForGroups(spForum_exp);
                                spForum_exp.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                    @Override
                                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                        main.helpFuncs.setListViewHeight(parent, groupPosition);
                                        return false;
                                    }
                                });

                                // Third list, adapter index 2, same setup.
                                adapter = new adapter_forum_list_exp(getContext(), resultArray_main, 2);
                                meetForum_exp.setAdapter(adapter);
                                meetForum_exp.setIndicatorBounds(meetForum_exp.getWidth()-100, meetForum_exp.getWidth());
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    meetForum_exp.setIndicatorBounds(meetForum_exp.getWidth()-100, meetForum_exp.getWidth());
                                } else {
                                    meetForum_exp.setIndicatorBoundsRelative(meetForum_exp.getWidth()-100, meetForum_exp.getWidth());
                                }
                                main.helpFuncs.setListViewHeightForGroups(meetForum_exp);
                                meetForum_exp.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                    @Override
                                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                        main.helpFuncs.setListViewHeight(parent, groupPosition);
                                        return false;
                                    }
                                });

                                // Fourth list, adapter index 3.
                                adapter = new adapter_forum_list_exp(getContext(), resultArray_main, 3);
                                discontClubForum_exp.setAdapter(adapter);
                                discontClubForum_exp.setIndicatorBounds(discontClubForum_exp.getWidth()-100, discontClubForum_exp.getWidth());
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    discontClubForum_exp.setIndicatorBounds(discontClubForum_exp.getWidth()-100, discontClubForum_exp.getWidth());
                                } else {
                                    discontClubForum_exp.setIndicatorBoundsRelative(discontClubForum_exp.getWidth()-100, discontClubForum_exp.getWidth());
                                }
                                main.helpFuncs.setListViewHeightForGroups(discontClubForum_exp);
                                discontClubForum_exp.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                    @Override
                                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                        main.helpFuncs.setListViewHeight(parent, groupPosition);
                                        return false;
                                    }
                                });

                                // Fifth and last list, index 4; a failure here leaves the first
                                // four lists already filled.
                                adapter = new adapter_forum_list_exp(getContext(), resultArray_main, 4);
                                boardForum_exp.setAdapter(adapter);
                                boardForum_exp.setIndicatorBounds(boardForum_exp.getWidth()-100, boardForum_exp.getWidth());
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    boardForum_exp.setIndicatorBounds(boardForum_exp.getWidth()-100, boardForum_exp.getWidth());
                                } else {
                                    boardForum_exp.setIndicatorBoundsRelative(boardForum_exp.getWidth()-100, boardForum_exp.getWidth());
                                }
                                main.helpFuncs.setListViewHeightForGroups(boardForum_exp);
                                boardForum_exp.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                    @Override
                                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                        main.helpFuncs.setListViewHeight(parent, groupPosition);
                                        return false;
                                    }
                                });
                            } catch (Exception eX){
                                // Only printed: on this path the user gets no toast, unlike a
                                // failed request.
                                eX.printStackTrace();
                            }
                        } else {
                            // A failed request shows a toast; building the toast is guarded too,
                            // so any exception from it is printed rather than thrown out of the
                            // callback.
                            try {
                                Toast.makeText(getContext(), "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
                            } catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }
                });

        Button bookmarksBtn = (Button) fragView.findViewById(R.id.bookmarksBtn);
        Button subsBtn = (Button) fragView.findViewById(R.id.subsBtn);

        // isBookmarks is true here and false for subsBtn. It is set before commit, which runs the
        // transaction later, so the new fragment already has it when its view is built.
        bookmarksBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty user_id counts as signed out and shows the sign-in toast instead.
                if (!"".equals(main.globals_.user_id)) {
                    main.fragmentBookmarksAndSubs = new fragment_bookmarks_and_subs();
                    main.fragmentBookmarksAndSubs.isBookmarks = true;
                    // add rather than replace keeps this forum fragment under the new one, and
                    // addToBackStack("main") lets Back pop the new screen to return here. The new
                    // instance replaces whatever main.fragmentBookmarksAndSubs held before.
                    main.fragmentManager.beginTransaction().add(R.id.fragContainer_main, main.fragmentBookmarksAndSubs).addToBackStack("main").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                } else {
                    // юзер не авторизован. Напоминаем ему про это.
                    Toast.makeText(getContext(), "Вы не авторизованы в системе. Авторизуйтесь.", Toast.LENGTH_LONG).show();
                }
            }
        });
        subsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same check and transaction as the bookmarks button, differing only in
                // isBookmarks being false.
                if (!"".equals(main.globals_.user_id)) {
                    main.fragmentBookmarksAndSubs = new fragment_bookmarks_and_subs();
                    main.fragmentBookmarksAndSubs.isBookmarks = false;
                    main.fragmentManager.beginTransaction().add(R.id.fragContainer_main, main.fragmentBookmarksAndSubs).addToBackStack("main").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                } else {
                    // юзер не авторизован. Напоминаем ему про это.
                    Toast.makeText(getContext(), "Вы не авторизованы в системе. Авторизуйтесь.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Returned at once; the lists are filled later, when the Ion callback runs.
        return fragView;
    }
}
