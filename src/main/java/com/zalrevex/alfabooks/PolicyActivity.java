/*
 * Shows the privacy policy screen by rendering the HTML in the policy string resource into a
 * single text view.
 */
package com.zalrevex.alfabooks;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

public class PolicyActivity extends Activity {
    private TextView mytext;
    Context context;

    /**
     * The two-argument Html.fromHtml exists from API level 24; legacy mode separates block
     * elements with blank lines.
     */
    public static Spanned fromHtml(String source) {
        return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.policy);

        context = getApplicationContext();

        mytext = (TextView) findViewById(R.id.mytext);
        mytext.setText(fromHtml(getString(R.string.policy)));

    }
}
