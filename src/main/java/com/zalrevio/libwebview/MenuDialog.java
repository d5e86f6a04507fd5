/*
 * Shows a full-width dialog pinned to the bottom of the screen. One row holds the share targets
 * from ShareItem, and a second row holds fixed copy and refresh entries. Each click forwards to
 * the listener if one is set, then dismisses the dialog. The constructor must set the content view
 * before initView looks up views and before initListener and setData use them. The click handlers
 * read the listener field when clicked, so a listener set after construction still receives
 * events.
 */
package com.zalrevio.libwebview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.Set;

class MenuDialog extends Dialog {
    private LinearLayout shareContainer;
    private LinearLayout menuContainer;
    private TextView btnClose;

    public MenuDialog(Context context) {
        super(context, R.style.web_menu_dialog_style);
        setContentView(R.layout.layout_web_menu_dialog);
        // Window setup is skipped when the dialog has no window; the content is still built.
        if (getWindow() != null) {
            Window window = getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(R.style.web_menu_dialog_style_anim);
        }
        initView();
        initListener();
        setData();
    }

    private void initView(){
        shareContainer = this.findViewById(R.id.share_container);
        menuContainer = this.findViewById(R.id.menu_container);
        btnClose = this.findViewById(R.id.btn_close);
    }

    private void initListener(){
        btnClose.setOnClickListener(v -> dismiss());
    }

    /**
     * Share entries follow the map's insertion order. Each handler captures its own key, so a
     * click passes the type constant, e.g. 1 for the WeChat entry.
     */
    private void setData(){
        Map<Integer, ShareItem> items = ShareItem.getItems();
        Set<Map.Entry<Integer, ShareItem>> entrySet = items.entrySet();
        for (Map.Entry<Integer, ShareItem> itemEntry : entrySet) {
            int key = itemEntry.getKey();
            ShareItem item = itemEntry.getValue();
            View itemView = generateItem(getContext(), item.getResId(), item.getText());
            shareContainer.addView(itemView);
            itemView.setOnClickListener(v -> {
                if (onItemClickListener != null)
                    onItemClickListener.onShareItemClick(key);
                dismiss();
            });
        }

        View itemCopy = generateItem(getContext(), R.drawable.icon_web_menu_copylink, "复制");
        menuContainer.addView(itemCopy);
        itemCopy.setOnClickListener(view -> {
            if (onItemClickListener != null)
                onItemClickListener.onCopyItemClick();
            dismiss();
        });

        View itemRefresh = generateItem(getContext(), R.drawable.icon_web_menu_refresh, "刷新");
        menuContainer.addView(itemRefresh);
        itemRefresh.setOnClickListener(view -> {
            if (onItemClickListener != null)
                onItemClickListener.onRefreshItemClick();
            dismiss();
        });
    }

    private View generateItem(Context context, int resId, CharSequence text) {
        // Inflated with no parent, so the item root's layout params from XML are not applied until
        // addView gives it defaults.
        View v = LayoutInflater.from(context).inflate(R.layout.layout_web_menu_dialog_item, null);
        ImageView iv = v.findViewById(R.id.iv);
        TextView tv = v.findViewById(R.id.tv);
        iv.setImageResource(resId);
        tv.setText(text);
        return v;
    }

    public interface OnItemClickListener {
        void onShareItemClick(int type);
        void onCopyItemClick();
        void onRefreshItemClick();
    }

    /**
     * Null until set; clicks then only dismiss the dialog.
     */
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener){
        onItemClickListener = listener;
    }
}
