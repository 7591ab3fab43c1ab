/*
 * Shows the app log in a text view with buttons to refresh, clear and share it, to switch console
 * logging, log saving and CordovaModuleFragment's static webview-debugging flag, to show or hide
 * the controls panel and to log the user out. Each toggle flips a static setting, logs and toasts
 * the new value, then rewrites the button labels through updateToggleLabels so they name the
 * action the next press would take.
 */
package com.cyretra.essenzaapp.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.util.Logger;

import org.sofe.mobileup.R;

public class DebugFragment extends Fragment {

    /**
     * Null until onCreateView assigns it, which refreshLog checks before writing.
     */
    private TextView debugOutput;
    private Button consoleLogsButton;
    private Button webViewDebugButton;
    private Button saveLogsButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_debug, container, false);

        debugOutput = (TextView) fragmentView.findViewById(R.id.debug_output);
        final Button refreshLogButton = (Button) fragmentView.findViewById(R.id.refresh_debug_log_button);
        final Button clearLogButton = (Button) fragmentView.findViewById(R.id.clear_debug_log_button);
        final Button shareLogButton = (Button) fragmentView.findViewById(R.id.share_debug_log_button);
        consoleLogsButton = (Button) fragmentView.findViewById(R.id.toggle_console_logs_button);
        webViewDebugButton = (Button) fragmentView.findViewById(R.id.toggle_webview_debugging_button);
        Button toggleControls = (Button) fragmentView.findViewById(R.id.toggle_controls_button);
        saveLogsButton = (Button) fragmentView.findViewById(R.id.toggle_save_logs_button);
        final View controlsContainer = fragmentView.findViewById(R.id.debug_controls_container);
        final Button clearUserAuthButton = (Button) fragmentView.findViewById(R.id.clear_user_auth_button);

        // Runs after all the buttons are found, since updateToggleLabels writes to three of them.
        refreshLog();
        updateToggleLabels();

        refreshLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshLog();
            }
        });

        clearLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clearLog already refreshes, so the log is read a second time here.
                clearLog();
                refreshLog();
            }
        });

        shareLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(Logger.getLogFile()));
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, "Share log..."));
            }
        });

        consoleLogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.setConsoleLoggingEnabled(!Logger.isConsoleLoggingEnabled());
                Logger.info("DebugFragment", "toggling console logging enabled: " + Logger.isConsoleLoggingEnabled());
                Toast.makeText(getActivity(), Logger.isConsoleLoggingEnabled() ? "Enabled" : "Disabled", Toast.LENGTH_SHORT).show();
                updateToggleLabels();
            }
        });

        webViewDebugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the static flag changes; CordovaModuleFragment reads it in its constructor,
                // so just fragments created afterwards see the new value.
                CordovaModuleFragment.setWebViewDebugEnabled(!CordovaModuleFragment.isWebViewDebugEnabled());
                Logger.info("DebugFragment", "toggling webview debugging enabled: " + CordovaModuleFragment.isWebViewDebugEnabled());
                Toast.makeText(getActivity(), CordovaModuleFragment.isWebViewDebugEnabled() ? "Enabled" : "Disabled", Toast.LENGTH_SHORT).show();
                updateToggleLabels();
            }
        });

        saveLogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.setSaveLogsEnabled(!Logger.isSaveLogsEnabled());
                Logger.info("DebugFragment", "toggling save logs for debug enabled: " + Logger.isSaveLogsEnabled());
                Toast.makeText(getActivity(), Logger.isSaveLogsEnabled() ? "Enabled" : "Disabled", Toast.LENGTH_SHORT).show();
                updateToggleLabels();
                // Unlike the other toggles, this one also rereads the log text after the change.
                refreshLog();
            }
        });

        toggleControls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than GONE, including INVISIBLE, becomes GONE.
                controlsContainer.setVisibility(controlsContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });

        clearUserAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EssenzaApplication) getActivity().getApplication()).logout(null);
            }
        });

        return fragmentView;
    }

    private void refreshLog() {
        if (debugOutput == null) {
            return;
        }

        debugOutput.setText(Logger.getLogContents());
    }

    private void clearLog() {
        Logger.clearLog();
        refreshLog();
    }

    private void updateToggleLabels() {
        // Labels name the next action: "Disable" while a setting is on, "Enable" otherwise, so
        // enabled console logging reads "Disable Console Logs".
        consoleLogsButton.setText(String.format("%s Console Logs", Logger.isConsoleLoggingEnabled() ? "Disable" : "Enable"));
        webViewDebugButton.setText(String.format("%s Webview Debugging", CordovaModuleFragment.isWebViewDebugEnabled() ? "Disable" : "Enable"));
        saveLogsButton.setText(String.format("%s Save Logs For Debug", Logger.isSaveLogsEnabled() ? "Disable" : "Enable"));
    }
}
