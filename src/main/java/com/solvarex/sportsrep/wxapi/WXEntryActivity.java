package com.solvarex.sportsrep.wxapi;

import com.solvarex.sportsrep.social.WeChatActivity;

/**
 * The entry the WeChat SDK calls back at <package>.wxapi.WXEntryActivity; WeChatActivity handles it.
 */
public class WXEntryActivity extends WeChatActivity {
}
