/*
 * Builds the chartlet editor screen and feeds the navigation strip eight placeholder frames in
 * random translucent colors. Changes reported by ChartletView are passed on to NavigationLineView,
 * so the strip follows the edited chartlets. addData and delete just forward to ChartletView. init
 * reads views from rootView, so it runs only after onCreateView has inflated the layout.
 */
package com.brinebex.videomaker.chartlet.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brinebex.videomaker.R;
import com.brinebex.videomaker.chartlet.view.ChartletView;
import com.brinebex.videomaker.chartlet.view.NavigationLineView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import chartletdata.ChartletData;

public class ChartletFragment extends Fragment {

    public View rootView;
    public ChartletView chartletView;
    public NavigationLineView navigationLineView;

    private void init() {
        // Placeholder frames filled with random translucent colors
        ArrayList<Bitmap> bitmapList = new ArrayList<>();
        // Each frame is one chartlet item in size. Alpha 80 of 255 makes every color roughly a
        // third opaque.
        for (int i = 0; i < 8; i++) {
            Bitmap bitmap = Bitmap.createBitmap(ChartletView.ITEM_WIDTH, ChartletView.ITEM_HEIGHT, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);

            Random r = new Random();
            int red = r.nextInt(256);
            int green = r.nextInt(256);
            int blue = r.nextInt(256);
            ColorDrawable colorDrawable = new ColorDrawable(Color.argb(80, red, green, blue));
            colorDrawable.setBounds(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
            colorDrawable.draw(c);
            bitmapList.add(bitmap);
        }
        chartletView = rootView.findViewById(R.id.chartletView);
        navigationLineView = rootView.findViewById(R.id.navigationLineView);
        navigationLineView.setImageList(bitmapList);
        chartletView.setOnChartletChangeListener(this::onChartletChanged);

        // The strip has no measured width until the first layout pass, when getMeasuredWidth would
        // return 0. Posting the call delays it until after that pass, so the editor is at least as
        // wide as the strip.
        navigationLineView.post(this::setChartletMinimumWidth);
    }

    private void onChartletChanged(List data) {
        navigationLineView.notificationChartletChange(data);
    }

    public void addData(ChartletData data) {
        chartletView.addData(data);
    }

    public void delete() {
        chartletView.delete();
    }

    private void setChartletMinimumWidth() {
        chartletView.setMinimumWidth(navigationLineView.getMeasuredWidth());
    }

    @Override
    public final
    @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without a parent, and rootView must be set before init because
        // init looks up its views through it.
        rootView = View.inflate(getContext(), R.layout.fragment_chartle_old, null);

        init();
        return rootView;
    }
}
