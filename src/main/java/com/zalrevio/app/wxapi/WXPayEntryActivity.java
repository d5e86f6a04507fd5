package com.zalrevio.app.wxapi;

/**
 * Where WeChat hands back the pay result (PayResp); WXEntryActivity reads it.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
