/*
 * Drives the forum screens through the running activity against the test server and checks what
 * they show, request and store. The tests cover section lists, paged subforums, topics and
 * bookmarks, opening topics, posting plain and quoted replies, the logged-out case, and failed or
 * refused requests. Helpers wait for each screen's list adapter, flatten visible text for
 * comparison, and count server requests per command. Several tests edit server.data() before
 * acting, which changes what the app is served on its next request.
 */
package com.tormezo.app;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 23 to 25: forum, topic and reply, bookmarks and subscriptions. */
public class ForumTest extends ShopTest {

    /** Job 23: forum sections, then subforums of 318 (17, paged) and the topics of forum 20 (18, paged). */
    @Test
    public void sectionsSubforumsAndTopics() {
        start();
        waitForText("marina ID: 1");
        openForum();
        ExpandableListView sp = (ExpandableListView) main.fragmentForum.getView().findViewById(R.id.spForum_exp);
        assertEquals("Закупки\nОплата", textOf(sp));
        // Clicking the first group row expands it, so its forums appear with their topic and post
        // counts.
        sp.performItemClick(sp.getChildAt(0), 0, 0);
        idle(300);
        assertTrue(textOf(sp).contains("Закупки\nЗакупки одежды\nТем: 18 Сообщений: 37"));

        ((View) viewWithText("Центры раздач").getParent()).performClick();
        ListView subforums = listOf(main.fragmentSubforums);
        // The first page holds 15 rows. Selecting the last one, index 14, makes the list ask for
        // the next page, which brings 2 more rows for 17 in all.
        assertEquals(15, subforums.getAdapter().getCount());
        subforums.setSelection(14);
        waitFor("the second page of subforums", () -> subforums.getAdapter().getCount() == 17);
        subforums.setSelection(16);
        idle(300);
        assertTrue(textOf(subforums).contains("ЦР Нижний"));
        // Going back returns to the forum sections so the next row can be clicked there.
        activity.onBackPressed();
        idle(300);

        ((View) viewWithText("Закупки одежды").getParent()).performClick();
        ListView topics = listOf(main.fragmentTopics);
        // The topics of this forum come as 15 rows, then a second page of 3 rows for 18 in all.
        assertEquals(15, topics.getAdapter().getCount());
        topics.setSelection(14);
        waitFor("the second page of topics", () -> topics.getAdapter().getCount() == 18);
    }

    /** Job 24: a topic row opens the topic's page; a reply is posted, stored and shown on the page. */
    @Test
    public void topicOpensAndReplyIsPosted() throws Exception {
        start();
        waitForText("marina ID: 1");
        activity.findViewById(R.id.forNewbie_forum).performClick();
        ListView topics = listOf(main.fragmentTopics);
        topics.getChildAt(1).performClick();
        idle(300);
        // The topic id comes from the screen the row opened, so the expected URL follows whichever
        // topic sits in row 1.
        String topicId = main.fragmentTopic.topic_id;
        WebView page = (WebView) main.fragmentTopic.getView().findViewById(R.id.topicWV);
        assertEquals(server.base() + "/forum/topic" + topicId + ".html", shadowOf(page).getLastLoadedUrl());

        tap("Ответить");
        ((EditText) main.fragmentNewResponse.getView().findViewById(R.id.ReMsgSubj_input)).setText("Раздача");
        ((EditText) main.fragmentNewResponse.getView().findViewById(R.id.ReMsgBody_input)).setText("Сколько ждать раздачу?");
        main.fragmentNewResponse.getView().findViewById(R.id.sendMsg_btn).performClick();
        waitFor("the posted toast", () -> "Сообщение добавлено в тему.".equals(toast()));
        // lastPost reads the server's stored data, so this checks what reached the server, not
        // what the form shows. The poster "1" is the logged-in user's ID.
        JsonObject post = lastPost();
        assertEquals(topicId, post.get("topic").getAsString());
        assertEquals("1", post.get("poster").getAsString());
        assertEquals("Сколько ждать раздачу?", post.get("text").getAsString());
        assertEquals("Раздача", post.get("subject").getAsString());
        // Exactly one reload after the post; a second one would fail the wait.
        waitFor("the page reloaded", () -> shadowOf(page).getReloadInvocations() == 1);
        // The reloaded page is fetched over HTTP from the test server to see the new post with its
        // poster's name.
        assertTrue(fetch(shadowOf(page).getLastLoadedUrl()).contains("marina</span>"));
        assertTrue(fetch(shadowOf(page).getLastLoadedUrl()).contains("Сколько ждать раздачу?"));
    }

    /** Job 24: the main tab's forum buttons open a topic, a forum's topics, a link and the forum. */
    @Test
    public void quickButtons() {
        start();
        waitForText("marina ID: 1");
        // This button opens topic 19 inside the app's topic screen.
        activity.findViewById(R.id.sortCollection_forum).performClick();
        idle(300);
        assertEquals(server.base() + "/forum/topic19.html", shadowOf((WebView) main.fragmentTopic.getView().findViewById(R.id.topicWV)).getLastLoadedUrl());
        // This button leaves the app: it starts an ACTION_VIEW intent for topic 25 instead of
        // loading it in place.
        activity.findViewById(R.id.recomendLots_forum).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(server.base() + "/forum/topic25.html", link.getDataString());
    }

    /** Job 24: a post's quote link on the topic page gives a reply with the quote tags around its text; an empty reply is refused. */
    @Test
    public void quotedReplyAndRefusedReply() throws Exception {
        start();
        waitForText("marina ID: 1");
        // The topic screen is built and added by hand for topic 2, without going through the
        // lists.
        main.fragmentTopic = new fragment_topic();
        main.fragmentTopic.topic_id = "2";
        main.fragmentManager.beginTransaction().add(R.id.fragContainer_main, main.fragmentTopic).addToBackStack("topic").commit();
        idle(300);
        WebView page = (WebView) main.fragmentTopic.getView().findViewById(R.id.topicWV);
        // The lazy .*? stops at the first href after the element with id p3, which is that post's
        // quote link.
        Matcher link = Pattern.compile("id=\"p3\".*?href=\"(tormezo://quote[^\"]*)\"").matcher(fetch(shadowOf(page).getLastLoadedUrl()));
        assertTrue(link.find());
        // Returning true means the app handles the link itself; here it opens the reply screen
        // filled with the quote.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1)));
        idle(300);
        View send = main.fragmentNewResponse.getView().findViewById(R.id.sendMsg_btn);
        send.performClick();
        waitFor("the posted toast", () -> "Сообщение добавлено в тему.".equals(toast()));
        // The same UID must appear in both the opening and the closing quote tag. For example,
        // with a UID of abc the text is [quote=&quot;olga&quot;:abc]Спасибо, заказала.[/quote:abc]
        // followed by a newline.
        String uid = main.fragmentNewResponse.bbcodeUID;
        assertEquals("[quote=&quot;olga&quot;:" + uid + "]Спасибо, заказала.[/quote:" + uid + "]\n", lastPost().get("text").getAsString());
        assertEquals("gA==", lastPost().get("bbcode_bitfield").getAsString());
        // the subject field as shown: "Re: " before the quoted post's subject
        assertEquals("Re: Re: Закупка: Джинсы и брюки", lastPost().get("subject").getAsString());

        // The post count taken before the empty reply shows that the refused send stores nothing.
        int posts = server.data().getAsJsonArray("posts").size();
        // A fresh reply screen has empty subject and body fields.
        main.fragmentNewResponse = new fragment_new_response();
        main.fragmentNewResponse.topic_id = "2";
        main.fragmentManager.beginTransaction().add(R.id.fragContainer_main, main.fragmentNewResponse).addToBackStack("topic").commit();
        idle(300);
        main.fragmentNewResponse.getView().findViewById(R.id.sendMsg_btn).performClick();
        waitFor("the refused toast", () -> "Ошибка отправки. Попробуйте еще раз.".equals(toast()));
        assertEquals(posts, server.data().getAsJsonArray("posts").size());
    }

    /** Job 25: bookmarks (16, paged) and subscriptions from the forum screen; a row opens its topic. */
    @Test
    public void bookmarksAndSubscriptions() {
        start();
        waitForText("marina ID: 1");
        openForum();
        tap("Закладки");
        ListView bookmarks = listOf(main.fragmentBookmarksAndSubs);
        assertEquals(15, bookmarks.getAdapter().getCount());
        bookmarks.setSelection(14);
        // Bookmarks come as 15 rows, then one more on the second page.
        waitFor("the second page", () -> bookmarks.getAdapter().getCount() == 16);
        activity.onBackPressed();
        idle(300);

        tap("Подписки");
        ListView subs = listOf(main.fragmentBookmarksAndSubs);
        // Each subscription row shows the topic's title and then its forum's name.
        assertEquals(5, subs.getAdapter().getCount());
        assertTrue(textOf(subs).contains("Закупка: Летние платья\nЗакупки одежды"));
        subs.getChildAt(0).performClick();
        idle(300);
        assertEquals(server.base() + "/forum/topic1.html", shadowOf((WebView) main.fragmentTopic.getView().findViewById(R.id.topicWV)).getLastLoadedUrl());
    }

    /** Job 25: logged out, the bookmark and subscription buttons only ask to log in. */
    @Test
    public void bookmarksNeedLogin() {
        // Empties the first stored user's device list before start(), the state this test treats
        // as logged out.
        server.data().getAsJsonArray("users").get(0).getAsJsonObject().add("devices", new JsonArray());
        start();
        openForum();
        tap("Закладки");
        assertEquals("Вы не авторизованы в системе. Авторизуйтесь.", toast());
        // One entry means only the forum screen was pushed and no bookmarks screen followed.
        assertEquals(1, main.fragmentManager.getBackStackEntryCount());
    }

    /** Jobs 23, 25: the last row bound again while its page loads asks for that page once. */
    @Test
    public void nextPageAskedOnce() {
        start();
        waitForText("marina ID: 1");
        openForum();
        expandPurchases();
        ((View) viewWithText("Центры раздач").getParent()).performClick();
        // Subforums of this forum total 17, the topics below total 18 and the bookmarks total 16.
        bindLastRowTwice(listOf(main.fragmentSubforums), "getSubForums", 17);
        activity.onBackPressed();
        idle(300);
        ((View) viewWithText("Закупки одежды").getParent()).performClick();
        bindLastRowTwice(listOf(main.fragmentTopics), "getTopicsList", 18);
        activity.onBackPressed();
        idle(300);
        tap("Закладки");
        bindLastRowTwice(listOf(main.fragmentBookmarksAndSubs), "getBookmarks", 16);
    }

    /** Job 23: a page the server refuses (its forum gone for a while) is asked for again, not skipped. */
    @Test
    public void refusedPageAskedAgain() {
        start();
        waitForText("marina ID: 1");
        openForum();
        expandPurchases();
        ((View) viewWithText("Центры раздач").getParent()).performClick();
        refuseThenScroll(listOf(main.fragmentSubforums), "318", 17);
        activity.onBackPressed();
        idle(300);
        ((View) viewWithText("Закупки одежды").getParent()).performClick();
        refuseThenScroll(listOf(main.fragmentTopics), "20", 18);
    }

    /** Jobs 23 to 25: a screen left before its request fails closes its dialog and stays quiet. */
    @Test
    public void screensLeftBeforeFailure() {
        start();
        waitForText("marina ID: 1");
        // With the server down, every request the screens below make ends in failure.
        server.stop();
        fragment_subforums subforums = new fragment_subforums();
        subforums.forum_id = "318";
        leaveAndWait(subforums);
        fragment_topics topics = new fragment_topics();
        topics.forum_id = "20";
        leaveAndWait(topics);
        leaveAndWait(new fragment_bookmarks_and_subs());
        fragment_new_response reply = new fragment_new_response();
        reply.topic_id = "2";
        // commitNow adds the screen at once, so its view exists for filling in the body and
        // sending.
        main.fragmentManager.beginTransaction().add(R.id.fragContainer_main, reply).commitNow();
        ((EditText) reply.getView().findViewById(R.id.ReMsgBody_input)).setText("Текст");
        reply.getView().findViewById(R.id.sendMsg_btn).performClick();
        // The send has started a request with its dialog; leaveAndWait skips re-adding a screen
        // already added.
        leaveAndWait(reply);
    }

    private void expandPurchases() {
        ExpandableListView sp = (ExpandableListView) main.fragmentForum.getView().findViewById(R.id.spForum_exp);
        sp.performItemClick(sp.getChildAt(0), 0, 0);
        idle(300);
    }

    /**
     * Binds the last row twice before the next page arrives, waits for the list to reach all rows,
     * then checks that the command reached the server once more, not twice. For subforums: row 14
     * is bound twice, the list grows from 15 to 17, and the getSubForums count rises by exactly 1.
     */
    private void bindLastRowTwice(ListView list, String command, int all) {
        ListAdapter adapter = list.getAdapter();
        int before = server.requests(command);
        adapter.getView(adapter.getCount() - 1, null, list);
        adapter.getView(adapter.getCount() - 1, null, list);
        waitFor("the next page", () -> adapter.getCount() == all);
        idle(300);
        assertEquals(before + 1, server.requests(command));
    }

    /**
     * Removes the forum from the server so its next-page request is refused, then binds row 14,
     * the last of the first page, to start that request. The latest dialog is the one shown for
     * that request, and its closing marks the refusal as handled. After the forum is put back, the
     * wait binds the last row on each try until the list reaches all rows, which only happens if
     * the page is asked for again.
     */
    private void refuseThenScroll(ListView list, String forumId, int all) {
        JsonArray forums = server.data().getAsJsonArray("forums");
        JsonElement forum = null;
        for (JsonElement f : forums) if (f.getAsJsonObject().get("id").getAsString().equals(forumId)) forum = f;
        forums.remove(forum);
        ListAdapter adapter = list.getAdapter();
        adapter.getView(14, null, list);
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("the refusal", () -> !loading.isShowing());
        forums.add(forum);
        waitFor("the next page", () -> {
            adapter.getView(adapter.getCount() - 1, null, list);
            return adapter.getCount() == all;
        });
    }

    /** Adds the screen, leaves it at once (the fragment gone) and waits for its failed request's end. */
    private void leaveAndWait(android.support.v4.app.Fragment fragment) {
        // The reply screen is already added when it arrives here, so it is not added twice.
        if (!fragment.isAdded()) main.fragmentManager.beginTransaction().add(R.id.fragContainer_main, fragment).commitNow();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Removing the screen right after its request starts means the failure arrives after the
        // fragment is gone.
        main.fragmentManager.beginTransaction().remove(fragment).commitNow();
        waitFor("the dialog closed", () -> !dialog.isShowing());
        // Gives any late callback time to run against the removed fragment before the next screen
        // starts.
        idle(300);
    }

    private JsonObject lastPost() {
        JsonArray posts = server.data().getAsJsonArray("posts");
        // Expects at least one stored post; an empty array would make the index -1.
        return posts.get(posts.size() - 1).getAsJsonObject();
    }

    private static String fetch(String url) throws Exception {
        // try-with-resources closes the stream even when reading fails; the bytes are decoded as
        // UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void openForum() {
        activity.findViewById(R.id.showForum).performClick();
        // Waits until the sections list has its adapter, since clicking the button alone does not
        // fill it.
        waitFor("the forum sections", () -> main.fragmentForum.getView() != null
                && ((ExpandableListView) main.fragmentForum.getView().findViewById(R.id.boardForum_exp)).getExpandableListAdapter() != null);
        idle(300);
    }

    /** The list of a forum screen once its first page is in. */
    private ListView listOf(android.support.v4.app.Fragment fragment) {
        // All three list screens keep their list under the same R.id.topicsList.
        waitFor("the list of " + fragment, () -> fragment.getView() != null
                && ((ListView) fragment.getView().findViewById(R.id.topicsList)).getAdapter() != null);
        idle(300);
        return (ListView) fragment.getView().findViewById(R.id.topicsList);
    }

    /**
     * Joins the text of visible, non-empty text views in depth-first order, one per line; trim
     * drops the last newline. For example, two section headers give "Закупки\nОплата".
     */
    private static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        collectText(view, text);
        return text.toString().trim();
    }

    private static void collectText(View view, StringBuilder text) {
        // An invisible or gone view ends the walk for its whole subtree, so hidden rows add
        // nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
