/*
 * Models one chat message and sorts it for display by who sent it and whether it carries an image.
 * The constructor stamps the current user's id and a UTC-formatted creation time, so a message
 * built locally always counts as sent.
 */
package com.dravatro.bullbear.model;

import android.text.TextUtils;

import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.page.BaseApp;
import com.dravatro.bullbear.utils.DateTimeUtil;

import java.util.Date;

public class Chat {
    public String userName;
    public String photoUrl;
    public int msgId;
    public int senderId;
    public int groupId;
    public String content;
    public String imageUrl;
    public String msgCreateOn;

    public Chat(String content, String imageUrl) {
        this.content = content;
        this.imageUrl = imageUrl;
        this.senderId = BaseApp.mUserId;
        this.msgCreateOn = DateTimeUtil.utc.format(new Date());
    }

    // 0: own text, 1: other's text, 2: own image, 3: other's image
    public int getType() {
        // The check runs at call time against BaseApp.mUserId, so the result follows any later
        // change to that id.
        if (senderId == BaseApp.mUserId) {
            // TextUtils.isEmpty treats both null and "" as no image, so such messages fall to the
            // text types.
            if (!TextUtils.isEmpty(imageUrl)) {
                return Params.CHAT_IMG_SENT;
            } else {
                return Params.CHAT_TXT_SENT;
            }
        } else {
            if (!TextUtils.isEmpty(imageUrl)) {
                return Params.CHAT_IMG_RECV;
            } else {
                return Params.CHAT_TXT_RECV;
            }
        }
    }
}
