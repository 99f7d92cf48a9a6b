/*
 * Comment input bar, inflated from comment_ui, that sends the typed text to a JavaScript function
 * in the current page. setAttribute applies a JSON style: visibility, the function name under
 * commentJs, and a list of default comments. After each send the input is refilled with one of
 * those defaults. init must run before setAttribute, because setLayout uses the layout, input and
 * send views it looks up.
 */
package com.obvanex.appcloud.core.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_appdiy638.R;
import com.obvanex.appcloud.util.JSONUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论面板
 */
public class CommentPanel extends LinearLayout {

    public LinearLayout layout;
    public EditText input;
    public Button send;
    /**
     * False by default, so the bar stays hidden unless the style sets visible.
     */
    public boolean mVisible = false;
    /**
     * Appended on every setLayout call, so applying a style twice repeats its defaults.
     */
    public List lists = new ArrayList();
    public String funName;
    public AppcloudActivity context;
    public LayoutInflater inflater;

    public CommentPanel(AppcloudActivity context) {
        super(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        init();
    }

    public void setAttribute(JSONObject jobj) {
        if (jobj != null) {
            this.setLayout(jobj);
        }

    }

    private void setLayout(JSONObject jobj) {

        // A missing "visible" key keeps the current value.
        this.mVisible = JSONUtil.getJSONBoolean(jobj, "visible", mVisible);
        String[] jsonArray = null;
        try {
            // Parsed by stripping brackets, backslashes and quotes and splitting on commas:
            // ["a","b"] gives a and b, and a comment containing a comma becomes two. A missing key
            // leaves the array null, so the list and input stay unchanged.
            jsonArray = jobj.getString("defaultComments").replace("[", "").
                    replace("]", "").replace("\\", "").replace("\"", "").split(",");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        layout.setVisibility((mVisible ? View.VISIBLE : View.GONE));
        funName = JSONUtil.getJSONString(jobj, "commentJs", "");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length; i++)
                lists.add(jsonArray[i]);
            setHint();
        }

        // Reset each time a style is applied, replacing any earlier listener.
        send.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                send();
            }
        });

    }

    private void init() {
        LinearLayout mlayout = (LinearLayout) inflater.inflate(R.layout.comment_ui, null);
        this.layout = (LinearLayout) mlayout.findViewById(R.id.comment_mlayout);
        this.input = (EditText) mlayout.findViewById(R.id.comment_input);
        this.send = (Button) mlayout.findViewById(R.id.comment_send);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(lp);
        mlayout.setLayoutParams(mlp);
        addView(mlayout);
    }

    public void send() {
        String str = input.getEditableText().toString();
        String str2 = getDecodeStr(str);
        // Text that is blank after decoding only shows a toast, and nothing is sent.
        if (str2.trim().equals("")) {
            Toast.makeText(context, "请输入内容", Toast.LENGTH_SHORT).show();
        } else {
            // escape for use inside a single-quoted JS string literal
            String jsArg = str2.replace("\\", "\\\\").replace("'", "\\'");
            // E.g. funName postComment with text It's runs javascript:postComment('It\'s').
            context.mBrowserDiv.loadJs("javascript:" + funName + "('" + jsArg + "')");
            // After sending, the input is refilled with a random default comment, or emptied
            // when the style gives none.
            setHint();
        }
    }

    private void setHint() {
        Random rand = new Random();
        // Picks a random default; an empty list gives empty text.
        input.setText(lists.isEmpty() ? "" : lists.get(rand.nextInt(lists.size())).toString());
    }

    private String getDecodeStr(String str2) {
        // Encoding and then decoding gives back the same text, except that each line feed (%0A)
        // becomes three spaces, e.g. "a\nb" becomes "a   b".
        String str_temp2 = URLEncoder.encode(str2);
        str_temp2 = str_temp2.replace("%0A", "   ");
        return URLDecoder.decode(str_temp2);
    }
}
