/*
 * Fetches an information page over HTTP and shows it as HTML-formatted text. A BackgroundTask
 * downloads the page with OkHttp in doInBackground, and onPostExecute renders the stored body into
 * the TextView. A non-200 reply or an IO error leaves the text empty.
 */
package com.calsatix.kinozaltv;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class InfoActivity extends AppCompatActivity {
    private TextView infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Here the theme is applied after super.onCreate but still before setContentView inflates
        // the layout.
        if (getSharedPreferences("kinozalcli", MODE_PRIVATE)
                .getBoolean("useLT", false)) {
            setTheme(R.style.AppThemeLight);
        }
        setContentView(R.layout.activity_info);
        infoText = findViewById(R.id.infoText);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Информация");
        BackgroundTask task = new BackgroundTask(this) {

            // The client and the result live in the task object, so the background and
            // post-execute phases share data_answer.
            OkHttpClient client = new OkHttpClient();
            String data_answer = "";

            @Override
            public void doInBackground() {
                String url = "https://updates.example/info_kinozal.info";

                Request request = new Request.Builder()
                        .url(url)
                        .build();
                try {
                    Response response = client.newCall(request).execute();

                    // Only a 200 reply's body is kept; any other code leaves data_answer as "".
                    if (response.code() == 200) {
                        data_answer = response.body().string();
                    }
                    // Closing the response releases its connection.
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                // Html.fromHtml on an empty answer produces empty text.
                infoText.setText(Html.fromHtml(data_answer), TextView.BufferType.SPANNABLE);
            }


        };

        task.execute();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.finish();
    }
}
