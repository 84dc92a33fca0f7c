/*
 * Builds a settings bottom sheet for list and info text sizes, a theme switch, the app used to
 * open magnet links and the server mirror, all kept in the "kinozalcli" shared preferences.
 * onCreateView loads the saved values into the widgets, lists installed apps that can view a
 * magnet URI, and starts a background download of a JSON mirror list whose first "link" replaces
 * the mirrorName field. The OK button writes every setting, including whatever mirrorName holds at
 * that moment, then dismisses the sheet and calls afterSettings on the host, which must implement
 * MainInterface.
 */
package com.calsatix.kinozaltv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomSheetSettings extends BottomSheetDialogFragment {

    /**
     * Starts as the saved mirror name and may be replaced by the background task; the OK click
     * saves whichever value it holds when pressed.
     */
    String mirrorName="";
    private MainInterface mainInterface;


    @Override
    public void onAttach(Context context) {
        mainInterface=(MainInterface)context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private boolean isPortraitOrientation(){
        boolean onPortret=false;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            onPortret=true;
        }
        else
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            onPortret=false;
        }
        return onPortret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v1;
        if (isPortraitOrientation()){
        v1= inflater.inflate(R.layout.bottom_sheet_layot, container, false);}
        else v1= inflater.inflate(R.layout.bottom_sheet_layot_land, container, false);

        // The ViewStyle attributes are resolved against the current theme, so the dropdown
        // background follows the light or dark theme; the array is recycled right after the one
        // drawable is read.
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(R.styleable.ViewStyle);

        AutoCompleteTextView program_list=v1.findViewById(R.id.program_list);
        program_list.setDropDownBackgroundDrawable(typedArray.getDrawable(R.styleable.ViewStyle_vs6DropDownBackground));
        typedArray.recycle();


        SeekBar seekBarList = v1.findViewById(R.id.seekBarList);
        SeekBar seekBarInfo = v1.findViewById(R.id.seekBarInfo);
        final TextView _seekBarList = v1.findViewById(R.id._seekBarList);
        final TextView _seekBarInfo = v1.findViewById(R.id._seekBarInfo);
        final TextInputLayout program =v1.findViewById(R.id.program);

        final Switch switchTheme =v1.findViewById(R.id.switchTheme);



        // Dragging only updates the label text; the progress values are read and saved when OK is
        // pressed.
        seekBarList.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                _seekBarList.setText(getString(R.string.sizeTextList) + ": " + progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarInfo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                _seekBarInfo.setText(getString(R.string.sizeTextInfo) + ": " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SharedPreferences sharedPref = getContext().getSharedPreferences ("kinozalcli", Context.MODE_PRIVATE);
        // Both sizes default to 14 when nothing is saved, and packageName defaults to "-", the
        // package value of the appended "ask at start" entry.
        int savedRow=sharedPref.getInt("textSizeList", 14);
        int savedInfo=sharedPref.getInt("textSizeInfo", 14);
        String packageName = sharedPref.getString("packageName", "-");
        boolean useLT=sharedPref.getBoolean("useLT", false);

        mirrorName=sharedPref.getString("mirrorName", "");


        // The mirror name as it was when the sheet opened is stored under old_serverLink before
        // the background task can change the field.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("old_serverLink",mirrorName);
        editor.apply();


        seekBarList.setProgress(savedRow);
        seekBarInfo.setProgress(savedInfo);
        _seekBarList.setText(getString(R.string.sizeTextList) + ": "+ savedRow);
        _seekBarInfo.setText(getString(R.string.sizeTextInfo) + ": "+ savedInfo);
        switchTheme.setChecked(useLT);

        // The magnet URI serves only as a probe, so the query returns every activity that handles
        // ACTION_VIEW for such links.
        Uri uri = Uri.parse("magnet:?xt=urn:sha1:YNCKHTQCWBTRNJIV4WNAE52SJUQCZO5C");
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
        PackageManager packageManager = getContext().getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);

        // Labels and packages are built as parallel ";"-joined strings and split later, so index i
        // in both arrays names the same app.
        String appPackageNames="";
        String appNames="";

        if (activities.size() > 0) {

            for (ResolveInfo ri : activities) {
                try {
                    // The label first: when its lookup fails, neither array gets an entry.
                    appNames += packageManager.getApplicationLabel(packageManager.getApplicationInfo(ri.activityInfo.packageName, 0)) + ";";
                    appPackageNames += ri.activityInfo.packageName + ";";
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        // The "-" package and its label are added last without a trailing ";", so both arrays end
        // with this entry even when no app matched; two handlers A and B give names [A, B, ask]
        // and packages [pa, pb, -].
        appPackageNames+="-";
        appNames+="Спрашивать при запуске";
        final String[] appName=appNames.split(";");
        final String[] packName=appPackageNames.split(";");


        final ArrayList<String> arrayAppName=new ArrayList<String>();
        for(String item:appName)
            arrayAppName.add(item);


        // selection counts the entries before the match: a saved "pb" stops the loop at 1, and no
        // match leaves it equal to the array length.
        int selection = 0;
        for(String item:packName) {
            if (packageName.equals(item))
                break;
            else
                selection++;
        }
        // A saved client that is no longer installed falls back to the last entry, "ask".
        if (selection == packName.length) selection = packName.length - 1;


        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.auto_complete_item,arrayAppName);

        program_list.setAdapter(arrayAdapter);
        // Passing false to setText shows the chosen label without triggering the filter that would
        // open the dropdown.
        program_list.setText(program_list.getAdapter().getItem(selection).toString(), false);


        new BackgroundTask( getActivity() ) { //That's the context
            OkHttpClient client = new OkHttpClient();
            String _mirrorName="";
            @Override
            public void doInBackground() {
                Request request = new Request.Builder()
                        .url("https://raw.githubusercontent.com/example-user/rutorcli/master/mirror_kinozal.json")
                        .build();
                String jsonData="";
                try {
                    Response response = client.newCall(request).execute();
                    // A non-200 answer or an IOException leaves jsonData empty, and the task then
                    // returns with mirrorName unchanged.
                    if(response.code()==200) {
                        jsonData=response.body().string();
                    }
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if(jsonData.isEmpty())
                    return;

                try {
                    JSONArray jsonArray = new JSONArray(jsonData);
                    if (jsonArray.length()>0) {
                        JSONObject jo = jsonArray.getJSONObject(0);
                        // Only the first element's "link" is used; an empty array keeps the saved
                        // name, and a missing key throws JSONException, which is logged.
                        BottomSheetSettings.this.mirrorName=jo.getString("link");
                    }
                } catch (JSONException jse) {
                    jse.printStackTrace();
                }
            }
            @Override
            public void onPostExecute() {

            }
        }.execute();


        v1.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences sharedPref = getContext().getSharedPreferences ("kinozalcli", Context.MODE_PRIVATE);
                int newRow=seekBarList.getProgress();
                int newInfo=seekBarInfo.getProgress();
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("textSizeList", newRow);
                editor.putInt("textSizeInfo", newInfo);
                editor.putBoolean("useLT",switchTheme.isChecked());
               // The label shown in the field is mapped back to a package through its index in the
               // parallel arrays; text that matches no label gives index 0, the first entry.
               editor.putString("packageName",packName[getArrayIndex(arrayAppName,program.getEditText().getText().toString())]);
                // mirrorName and serverLink get the same value.
                editor.putString("mirrorName", mirrorName);
                editor.putString("serverLink", mirrorName);
                editor.apply();

                dismiss();
                mainInterface.afterSettings();

            }
        });

        return v1;
    }






    /**
     * Linear search comparing trimmed strings, returning the index of the first match; an empty
     * value or no match returns 0 rather than failing. Each item is cast to String, so a list
     * holding other types throws ClassCastException.
     */
    int getArrayIndex(Object iterable, String value) {
        if(value.isEmpty())
            return 0;
        int index = 0;
        for (Object item : (Iterable) iterable) {
            if (((String)item).trim().equals(value.trim())) {
                return index;
            }
            index++;
        }
        return 0;
    }




}
