package com.prirovan.connector.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.fragment.LogOverviewFragment;
import com.prirovan.connector.sdk.fragment.LogSettingsFragment;
import com.prirovan.connector.sdk.util.FileUtil;

import java.io.File;
import java.util.Set;

/**
 * The connector's log files: the overview first, the log settings on top of it.
 */
public class LogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        setSupportActionBar(findViewById(R.id.log_toolbar));
        setTitle(R.string.log_activity_title);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.log_container, new LogOverviewFragment())
                    .commit();
        }
    }

    public void showLogSettings() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.log_container, new LogSettingsFragment())
                .addToBackStack(null)
                .commit();
    }

    /** Shares the files' text through the chooser. */
    public void shareLogs(Set<File> files) {
        if (files.isEmpty()) {
            Toast.makeText(this, R.string.log_none_selected, Toast.LENGTH_LONG).show();
            return;
        }
        StringBuilder text = new StringBuilder();
        for (File file : files) {
            text.append("== ").append(file.getName()).append(" ==\n")
                    .append(FileUtil.getStringFromFile(file)).append('\n');
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.log_share_subject))
                .putExtra(Intent.EXTRA_TEXT, text.toString());
        startActivity(Intent.createChooser(intent, getString(R.string.log_share_title)));
    }
}
