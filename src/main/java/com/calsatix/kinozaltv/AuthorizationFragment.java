/*
 * Shows a bottom-sheet login form, filled from the "kinozalcli" shared preferences, and on button
 * press saves the typed login and password there before running an authorization on a background
 * task. The host activity must implement MainInterface, because onAttach casts the context to it.
 * After a successful authorization the sheet is dismissed and afterSettings is called on the host.
 * When no mirror name is saved, a toast is shown and the button gets no listener, so the form
 * cannot be submitted.
 */
package com.calsatix.kinozaltv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputEditText;

public class AuthorizationFragment extends BottomSheetDialogFragment {


    private MainInterface mainInterface;


    @Override
    public void onAttach(Context context) {
        // The cast throws ClassCastException for a host that does not implement MainInterface; the
        // reference is needed only after a successful login.
        mainInterface=(MainInterface)context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only portrait gives true; landscape and an undefined orientation both give false and so get
     * the landscape layout.
     */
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
        v1= inflater.inflate(R.layout.autorization_layot, container, false);}
        else v1= inflater.inflate(R.layout.autorization_layot_land, container, false);




        final TextInputEditText loginText = v1.findViewById(R.id.textLogin);
        final TextInputEditText loginPass = v1.findViewById(R.id.textPassword);



        // The button writes the same file and keys that are read here, so a reopened sheet shows
        // the pair that was last submitted.
        SharedPreferences sharedPref = getContext().getSharedPreferences ("kinozalcli", Context.MODE_PRIVATE);
        String mirrorName = sharedPref.getString("mirrorName", "");
        String savedLogin = sharedPref.getString("loginText", "");
        String savedPassword = sharedPref.getString("loginPass", "");

        loginText.setText(savedLogin);
        loginPass.setText(savedPassword);



        // Returning here skips the listener below, leaving the login button inert until a server
        // is chosen in settings.
        if(mirrorName.isEmpty()){
            Toast toast = Toast.makeText(getActivity(),"Не выбран сервер кинозала",Toast.LENGTH_SHORT);
            toast.show();
            return v1;
        }

        v1.findViewById(R.id.buttonLog).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Saving happens before the background task starts, whatever its outcome, so a
                // rejected attempt still replaces the stored pair.
                SharedPreferences sharedPref = getContext().getSharedPreferences ("kinozalcli", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("loginText", loginText.getText().toString());
                editor.putString("loginPass", loginPass.getText().toString());
                editor.apply();

                // The button's context stays valid when the sheet is closed before the answer.
                new BackgroundTask( getActivity() ) { //That's the context
                    // Set in doInBackground and read in onPostExecute; any run that does not reach
                    // success keeps false and shows the error toast.
                    public Boolean successAuth=false;
                    @Override
                    public void doInBackground() {
                        if (new LoadData(v.getContext()).runAuthorization()) {
                            successAuth=true;
                        }
                    }
                    @Override
                    public void onPostExecute() {
                        if(!successAuth) {
                            Toast toast = Toast.makeText(v.getContext(),"Пара логин/пароль не верный...",Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        else{
                            // The sheet is dismissed first, then the host is told to reload with
                            // the new credentials.
                            AuthorizationFragment.this.dismiss();
                            mainInterface.afterSettings();
                        }


                    }
                }.execute();





            }
        });

        return v1;
    }
}
