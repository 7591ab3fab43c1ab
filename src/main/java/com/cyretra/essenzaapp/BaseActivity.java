package com.cyretra.essenzaapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cyretra.essenzaapp.util.ActionbarUtility;
import com.cyretra.essenzaapp.util.FragmentUtility;

/**
 * Hands the activity shown now to the static helpers and to Cordova's host.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCurrentActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setCurrentActivity();
    }

    private void setCurrentActivity() {
        ActionbarUtility.setActivity(this);
        FragmentUtility.setActivity(this);
        AppContext.getInstance().setActivity(this);
    }
}
