/*
 * Hosts the chartlet editor and the sticker picker in one frame layout, showing only one of them
 * at a time. The View-taking methods are button handlers: they add text or blank items, delete,
 * open the picker, or confirm a pick. Confirming hides the picker, then takes the picked path once
 * and adds it as a new item. The fragment fields are set in onCreate, so every handler depends on
 * onCreate having run first.
 */
package com.brinebex.videomaker.chartlet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.brinebex.videomaker.R;
import com.brinebex.videomaker.chartlet.fragment.ChartletFragment;
import com.brinebex.videomaker.chartlet.fragment.SelectChartletFragment;

import chartletdata.ChartletData;

/**
 * Chartlet page activity
 */

public class ChartletActivity extends AppCompatActivity {

    /**
     * The tags let onCreate find the same fragment instances again after the activity is
     * re-created.
     */
    private static final String CHARTLET_TAG = "chartlet";
    private static final String SELECT_TAG = "select";

    public ChartletFragment chartletFragment;
    public SelectChartletFragment selectFragment;

    private void init() {
        chartletFragment = new ChartletFragment();
        selectFragment = new SelectChartletFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frameLayout, chartletFragment, CHARTLET_TAG);
        transaction.add(R.id.frameLayout, selectFragment, SELECT_TAG);
        // The picker is added hidden, so the editor is what appears first. commitAllowingStateLoss
        // does not throw if the activity state has already been saved.
        transaction.hide(selectFragment).commitAllowingStateLoss();
    }

    /**
     * Shows a dialog with a single text field. On Ok, the trimmed text becomes a new item, so
     * blank input still adds an item whose text is empty.
     */
    public void addText(View v) {
        final EditText et = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle("Add text")
                .setIcon(R.drawable.app_icon)
                .setView(et)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = et.getText().toString().trim();
                        chartletFragment.addData(new ChartletData(value));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public void click(View v) {
        getSupportFragmentManager().beginTransaction()
                .hide(chartletFragment)
                .show(selectFragment)
                .commitAllowingStateLoss();
    }

    public void confirm(View v) {
        getSupportFragmentManager().beginTransaction()
                .hide(selectFragment)
                .show(chartletFragment)
                .commitAllowingStateLoss();
        // getSelectivePath also clears the stored path. A second confirm with no new pick
        // therefore gets null and adds nothing.
        String path = selectFragment.getSelectivePath();
        if (path != null) {
            chartletFragment.addData(new ChartletData(path));
        }
    }

    public void delete(View v) {
        chartletFragment.delete();
    }

    public void textAndImage(View v) {
        chartletFragment.addData(new ChartletData());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chartlet);

        // Must follow setContentView, because init adds fragments into R.id.frameLayout from that
        // layout. A re-created activity takes back the fragments the system restored instead.
        if (savedInstanceState == null) {
            init();
        } else {
            // These casts assume the restored fragments kept their tags. If either tag is not
            // found, the field is left null.
            chartletFragment = (ChartletFragment) getSupportFragmentManager().findFragmentByTag(CHARTLET_TAG);
            selectFragment = (SelectChartletFragment) getSupportFragmentManager().findFragmentByTag(SELECT_TAG);
        }
    }
}
