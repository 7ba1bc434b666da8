/*
 * Horizontal tab bar built from a JSON list of navigation actions. setContent replaces every tab
 * with an equal-width column. Each column holds an icon loaded asynchronously from its URL and a
 * title whose color follows the selected state. Clicking a tab selects it alone and passes its URL
 * to the TabListener.
 */
package com.lt.app.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.lt.app.model.NavAction;

import java.util.List;

public class LTTabView extends LinearLayout {
    /**
     * The selected state comes first because the empty state set matches every view, so selected
     * titles get the first color and all others the second.
     */
    private static final ColorStateList TITLE_COLORS = new ColorStateList(
            new int[][]{{android.R.attr.state_selected}, {}}, new int[]{0xff1565c0, 0xff616161});
    private TabListener listener;

    public LTTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLTTabViewListener(TabListener listener) {
        this.listener = listener;
    }

    public void setContent(String json) {
        // Clears old tabs so repeated calls replace rather than append.
        removeAllViews();
        // Expects a JSON array of objects with title, icon and url fields.
        List<NavAction> tabs = new Gson().fromJson(json, new TypeToken<List<NavAction>>() {}.getType());
        for (final NavAction item : tabs) {
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            final ImageView icon = new ImageView(getContext());
            if (!TextUtils.isEmpty(item.icon)) {
                // Loads the icon in the background and sets it when done; a tab with an empty icon
                // URL keeps an empty image.
                Ion.with(getContext()).load(item.icon).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap bitmap) {
                        icon.setImageBitmap(bitmap);
                    }
                });
            }
            // Zero height with weight 1 lets the icon fill the space the title leaves.
            tab.addView(icon, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            TextView title = new TextView(getContext());
            title.setText(item.title);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(TITLE_COLORS);
            tab.addView(title);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection on a tab also reaches its icon and title, which switches the title
                    // color; no tab is selected until the first click.
                    for (int i = 0; i < getChildCount(); i++) {
                        getChildAt(i).setSelected(getChildAt(i) == v);
                    }
                    if (listener != null) listener.onTabClick(item.url);
                }
            });
            // Weight 1 with zero width gives every tab the same width.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public interface TabListener {
        void onTabClick(String url);
    }
}
