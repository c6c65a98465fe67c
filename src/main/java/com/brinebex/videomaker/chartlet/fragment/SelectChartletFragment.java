/*
 * Builds a four-column grid of sticker images decoded straight from the app's assets. The asset
 * paths follow one naming pattern across four categories. selectivePath holds the current choice,
 * and getSelectivePath hands it out once and then resets it to null. The grid and the path list
 * are rebuilt each time onCreateView runs.
 */
package com.brinebex.videomaker.chartlet.fragment;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brinebex.videomaker.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import adapter.BaseRecyclerAdapter;
import adapter.GridItemDecoration;

import logging.AppLogger;

import listeners.StickerClickListener;

/**
 * Fragment for selecting a chartlet image
 */
public class SelectChartletFragment extends Fragment {

    public View rootView;

    public String selectivePath;

    private void init() {
        // 63 is only the starting capacity. The four loops add 21 + 56 + 28 + 63 = 168 paths, and
        // the list grows to hold them.
        List<String> list = new ArrayList<>(63);

        // Numbers are padded to four digits with a fixed "00" prefix and an extra "0" below 10.
        // For example, j = 1 gives "stickers/emoji_celebration_0001.png" and j = 12 gives
        // "..._0012.png". The padding only holds for counts up to 99.
        for (int i = 0; i < 21; i++) {
            String name = "stickers/emoji_celebration_00";
            int j = i + 1;
            if (j < 10) {
                name += "0" + j;
            } else {
                name += j;
            }
            name += ".png";
            list.add(name);
        }
        for (int i = 0; i < 56; i++) {
            String name = "stickers/emoji_emotion_00";
            int j = i + 1;
            if (j < 10) {
                name += "0" + j;
            } else {
                name += j;
            }
            name += ".png";
            list.add(name);
        }
        for (int i = 0; i < 28; i++) {
            String name = "stickers/emoji_gesture_00";
            int j = i + 1;
            if (j < 10) {
                name += "0" + j;
            } else {
                name += j;
            }
            name += ".png";
            list.add(name);
        }
        for (int i = 0; i < 63; i++) {
            String name = "stickers/emoji_smileys_00";
            int j = i + 1;
            if (j < 10) {
                name += "0" + j;
            } else {
                name += j;
            }
            name += ".png";
            list.add(name);
        }

        RecyclerView recyclerView = rootView.findViewById(R.id.iv);
        // Four columns means the 168 stickers fill 42 rows.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        recyclerView.addItemDecoration(new GridItemDecoration(0));
        AppLogger.INSTANCE.log("$TAG init: %s", list.size());
        recyclerView.setAdapter(new BaseRecyclerAdapter<String>(list) {
            @Override
            public final void bindData(BaseRecyclerAdapter.Holder holder, String data) {
                // Binding is skipped for an item view that has no ivItem child.
                if (holder.itemView.findViewById(R.id.ivItem) != null) {
                    ImageView imageView = holder.itemView.findViewById(R.id.ivItem);
                    AssetManager assets = holder.context.getResources().getAssets();
                    Bitmap bitmap = null;
                    try {
                        InputStream stream = assets.open(data);
                        bitmap = BitmapFactory.decodeStream(stream);
                        stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    imageView.setImageBitmap(bitmap);
                    imageView.setOnClickListener(new StickerClickListener(this, 0, data)
                    );
                }
            }
        });
    }

    /**
     * Reading the path clears it, so each selection is consumed only once. The method returns null
     * when nothing has been stored since the last call.
     */
    public String getSelectivePath() {
        String path = selectivePath;
        selectivePath = null;
        return path;
    }

    @Override
    public final
    @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = View.inflate(getContext(), R.layout.fragment_select_chartle, null);
        init();
        return rootView;
    }
}
