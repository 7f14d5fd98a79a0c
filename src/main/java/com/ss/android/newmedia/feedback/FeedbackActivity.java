/*
 * Shows a conversation of feedback messages for one app key and lets the user send new ones. All
 * network work runs on FeedbackThread instances whose results come back through Handlers. Each
 * resume fetches the list, puts a fixed welcome item first, rebuilds the adapter and records the
 * newest pubdate in shared preferences. Sending a message starts a posting thread whose completion
 * triggers a fresh fetch. needNotify reads the same stored time so other code can learn when newer
 * replies exist without opening this screen.
 */
package com.ss.android.newmedia.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.util.StringUtils;
import com.ss.android.newmedia.R;

import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends Activity {

    /**
     * Preferences file name; the value under KEY_LAST_TIME inside it is shared by requestComments
     * and needNotify.
     */
    private static final String KEY_FEEDBACK_LAST_TIME = "feedback_last_time";
    private static final String KEY_LAST_TIME = "key_last_time";
    public static final String KEY_APPKEY = "key_appkey";
    private String mAppKey = null;

    protected ListView listView;
    protected EditText contentView;
    protected EditText contactView;
    protected Button sendButton;
    private FeedbackThread mThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feedback_activity);
        // The app key comes from the launching Intent and is handed to every thread; without the
        // extra it is null.
        mAppKey = getIntent().getStringExtra(KEY_APPKEY);
        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches on every resume, not only on create, so returning to the screen picks up new
        // replies.
        requestComments();
    }

    private void initUI() {
        listView = (ListView) findViewById(R.id.normal_item_list);
        TextView listViewEmpty = (TextView) findViewById(R.id.normal_item_list_empty);
        listView.setEmptyView(listViewEmpty);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (FeedbackListAdapter.class.isInstance(listView.getAdapter())) {
                    FeedbackListAdapter fla = (FeedbackListAdapter) listView.getAdapter();
                    FeedbackItem fi = (FeedbackItem) fla.getItem(position);

                    if (isLink(fi.content)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fi.content));
                        startActivity(intent);
                    }
                }
            }
        });

        View backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView centerLabel = (TextView) findViewById(R.id.title);
        centerLabel.setText(R.string.title_feedback);

        sendButton = (Button) findViewById(R.id.feedback_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postMessage();
            }
        });

        contentView = (EditText) findViewById(R.id.feedback_input_text);
        contactView = (EditText) findViewById(R.id.feedback_contact);

        // Shows the welcome item at once, before the first fetch returns.
        List<FeedbackItem> items = new ArrayList<FeedbackItem>();
        addWelcomeInfo(items);
        FeedbackListAdapter adapter = new FeedbackListAdapter(this, items);
        listView.setAdapter(adapter);
    }

    private void addWelcomeInfo(List<FeedbackItem> items) {
        FeedbackItem welItem = new FeedbackItem();
        welItem.content = getString(R.string.info_welcome);
        // Kept as a numeric string because the adapter and both pubdate loops parse every item's
        // pubdate with Long.parseLong.
        welItem.pubdate = "1337490840";
        welItem.type = FeedbackItem.TYPE_DEFAULT;
        // Inserted at index 0 so it always heads the list, above any fetched items.
        items.add(0, welItem);
    }

    private void requestComments() {
        // Runs for a successful fetch and for a failed one. On failure the thread sends an empty
        // message whose data holds no list, so the screen falls back to the welcome item alone.
        mThread = new FeedbackThread(new Handler() {
            public void handleMessage(Message message) {
                List<FeedbackItem> items = message.getData().getParcelableArrayList(FeedbackThread.KEY_FEEDBACK_ITEMS);
                if (items == null) {
                    items = new ArrayList<FeedbackItem>();
                }
                addWelcomeInfo(items);

                FeedbackListAdapter adapter = new FeedbackListAdapter(FeedbackActivity.this, items);
                listView.setAdapter(adapter);
                // Scrolls to the newest entry; the welcome item guarantees at least one element,
                // so the index is never negative.
                listView.setSelection(items.size() - 1);

                SharedPreferences p = getSharedPreferences(KEY_FEEDBACK_LAST_TIME, Context.MODE_PRIVATE);
                // Stores the newest pubdate seen so needNotify can tell later whether anything
                // newer has arrived; a failed fetch keeps the time stored earlier. Long.parseLong
                // throws if a server item has an empty or non-numeric pub_date.
                long maxTime = p.getLong(KEY_LAST_TIME, 0);
                // The welcome item takes part in this loop, so the stored value is never below its
                // pubdate.
                for (FeedbackItem item : items) {
                    if (maxTime < Long.parseLong(item.pubdate))
                        maxTime = Long.parseLong(item.pubdate);
                }
                p.edit().putLong(KEY_LAST_TIME, maxTime).commit();

                final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Both fields are handled because either one may hold focus.
                inputMethodManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
                inputMethodManager.hideSoftInputFromWindow(contactView.getWindowToken(), 0);
            }
        }, mAppKey, FeedbackActivity.this);
        this.mThread.start();
    }

    private void postMessage() {
        String content = contentView.getText().toString().trim();
        // The input is cleared before validation, so rejected text is lost as well.
        contentView.setText("");

        // Trimmed text needs at least three characters: "ok" is rejected with a dialog, while
        // "hey" is sent.
        if (StringUtils.isEmpty(content) || content.length() <= 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
            builder.setTitle(R.string.title_sorry);
            builder.setMessage(R.string.info_too_less);
            builder.setNegativeButton(R.string.label_got, null);
            builder.create().show();
        } else {
            mThread = new FeedbackThread(new Handler() {
                @Override
                public void handleMessage(Message message) {
                    contentView.setText("");
                    // Refetches after the post whatever its outcome, so the new message appears
                    // once the server lists it.
                    requestComments();
                }
            }, content, mAppKey, FeedbackActivity.this);
            // Read at send time; the thread adds it to the request only when it is non-empty.
            String contact = contactView.getText().toString().trim();
            mThread.setContact(contact);
            mThread.start();
        }
    }

    public static boolean isLink(String content) {
        if (!StringUtils.isEmpty(content)) {
            if (content.toLowerCase().startsWith("http://") || content.toLowerCase().startsWith("https://")) {
                return true;
            }
        }
        return false;
    }

    public interface FeedbackListener {
        void needUpdate();
    }

    /**
     * Fetches the list in the background and calls listener.needUpdate through a Handler bound to
     * the calling thread's looper. It notifies only when a time was already stored and the
     * server's newest pubdate is greater, for example stored 100 and newest 150. The first call,
     * with nothing stored, only saves the server's newest time and never notifies. A non-zero
     * stored time is never advanced here; requestComments does that when the screen is shown.
     */
    public static void needNotify(final Context context, final String appKey, final FeedbackListener listener) {
        FeedbackThread thread = new FeedbackThread(new Handler() {
            @Override
            public void handleMessage(Message message) {
                List<FeedbackItem> items = message.getData().getParcelableArrayList(FeedbackThread.KEY_FEEDBACK_ITEMS);
                SharedPreferences p = context.getSharedPreferences(KEY_FEEDBACK_LAST_TIME, Context.MODE_PRIVATE);
                long lastTime = p.getLong(KEY_LAST_TIME, 0);
                // Starts at 0 rather than at the stored time, so an empty or failed fetch yields 0
                // and cannot trigger needUpdate.
                long maxTime = 0;

                if (items != null) {
                    for (FeedbackItem item : items) {
                        if (maxTime < Long.parseLong(item.pubdate))
                            maxTime = Long.parseLong(item.pubdate);
                    }
                }

                if (lastTime > 0) {
                    if (maxTime > lastTime) {
                        listener.needUpdate();
                    }
                }

                if (lastTime == 0) {
                    p.edit().putLong(KEY_LAST_TIME, maxTime).commit();
                }
            }
        }, appKey, context);
        thread.start();
    }
}
