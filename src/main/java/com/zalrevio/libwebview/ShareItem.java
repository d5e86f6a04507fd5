/*
 * Registry of share targets shown in the menu, built once when the class loads. A platform entry
 * is added only if its handler class can be loaded, and its Class is kept for ShareInvoke; the
 * browser entry is always added. The keys are the type constants that the menu passes back on
 * click.
 */
package com.zalrevio.libwebview;

import java.util.LinkedHashMap;
import java.util.Map;

class ShareItem {
    private final int resId;
    private final String text;
    /**
     * Type constants used as map keys and passed to onShareItemClick.
     */
    public final static int wechat = 1;
    public final static int pyq = 2;
    public final static int qq = 3;
    public final static int weibo = 4;
    public final static int browser = 5;
    public static final String wxClassName = "com.zalrevio.plugin.weixin.ShareHandler";
    public static final String wbClassName = "com.zalrevio.plugin.sinaweibo.ShareHandler";
    public static final String qqClassName = "com.zalrevio.plugin.qq.ShareHandler";

    /**
     * Stays null when the handler class is absent, and the platform then has no menu entry.
     */
    public static Class<?> wxClazz = null;
    public static Class<?> wbClazz = null;
    public static Class<?> qqClazz = null;
    /**
     * Insertion order gives menu order: WeChat, Moments, Weibo, QQ, browser, so Weibo (4) comes
     * before QQ (3). getItems returns this live map.
     */
    private final static Map<Integer, ShareItem> items = new LinkedHashMap<>();

    static {
        try {
            wxClazz = Class.forName(wxClassName);
            // Both WeChat targets use the one WeChat handler class.
            items.put(wechat, new ShareItem(R.drawable.icon_web_share_weixin, "微信"));
            items.put(pyq, new ShareItem(R.drawable.icon_web_share_pyq, "朋友圈"));
        } catch (ClassNotFoundException ignored) {}

        try {
            wbClazz = Class.forName(wbClassName);
            items.put(weibo, new ShareItem(R.drawable.icon_web_share_weibo, "微博"));
        } catch (ClassNotFoundException ignored) {}

        try {
            qqClazz = Class.forName(qqClassName);
            items.put(qq, new ShareItem(R.drawable.icon_web_share_qq, "QQ"));
        } catch (ClassNotFoundException ignored) {}

        items.put(browser, new ShareItem(R.drawable.icon_web_share_browser, "浏览器"));
    }

    private ShareItem(int resId, String text) {
        this.resId = resId;
        this.text = text;
    }

    public static Map<Integer, ShareItem> getItems() {
        return items;
    }

    public int getResId() {
        return resId;
    }

    public String getText() {
        return text;
    }
}
