package com.tuya.sdk.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.personallib.FeedbackDao;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.home.sdk.bean.SharedUserInfoBean;
import com.tuya.smart.interior.api.ITuyaPersonalCenterPlugin;
import com.tuya.smart.sdk.api.ITuyaFeedbackMag;
import com.tuya.smart.sdk.api.ITuyaMessage;
import com.tuya.smart.sdk.bean.ShareIdBean;
import com.tuya.smart.sdk.bean.feedback.FeedbackMsgBean;
import com.tuya.smart.sdk.bean.message.MessageBean;
import com.tuya.smart.stubs.cloud.PersonalCloudApis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * C1-C3: the personal center that the start registers, for a logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalCenterTest {
    private UserCloud env;
    private ITuyaPersonalCenterPlugin personal;

    @Before
    public void setUp() throws Exception {
        env = new UserCloud();
        env.register("dan@example.com", "pw");
        personal = PluginManager.service(ITuyaPersonalCenterPlugin.class);
    }

    @After
    public void tearDown() {
        env.cloud.stop();
    }

    // C1: a device shared with another user, then the device's share list shows that user
    @Test
    public void c1DeviceSharedAndListed() {
        ShareIdBean ids = new ShareIdBean();
        ids.setDevIds(Collections.singletonList("dev1"));
        UserCloud.Outcome<SharedUserInfoBean> shared = new UserCloud.Outcome<>();
        personal.getShareInstance().addShare(7L, "86", "eve@example.com", ids, false, shared);
        assertTrue(shared.await().success);

        UserCloud.Outcome<List<SharedUserInfoBean>> users = new UserCloud.Outcome<>();
        personal.getShareInstance().queryDevShareUserList("dev1", users);
        assertTrue(users.await().success);
        assertEquals(1, users.result.size());
        assertEquals("eve@example.com", users.result.get(0).getUserName());
        assertEquals(shared.result.getMemeberId(), users.result.get(0).getMemeberId());
    }

    private void message(String id, int msgType) {
        JSONObject message = new JSONObject();
        message.put("id", id);
        message.put("msgType", msgType);
        message.put("msgContent", "door " + id);
        message.put("owner", "86/dan@example.com");
        env.cloud.getStore().put(PersonalCloudApis.MESSAGES, "86/dan@example.com/" + id, message);
    }

    private List<MessageBean> messages(ITuyaMessage center) {
        UserCloud.Outcome<List<MessageBean>> list = new UserCloud.Outcome<>();
        center.getMessageList(list);
        assertTrue(list.await().success);
        return list.result;
    }

    // C2: messages listed and one deleted; do-not-disturb switched on and read back
    @Test
    public void c2MessagesListedAndDeletedDoNotDisturbSet() {
        message("m1", 1);
        message("m2", 1);
        ITuyaMessage center = personal.getMessageInstance();
        assertEquals(2, messages(center).size());

        UserCloud.Outcome<Void> deleted = new UserCloud.Outcome<>();
        center.deleteMessageWithType(1, Collections.singletonList("m1"), null, deleted);
        assertTrue(deleted.await().success);
        List<MessageBean> left = messages(center);
        assertEquals(1, left.size());
        assertEquals("m2", left.get(0).getId());

        UserCloud.Outcome<Boolean> set = new UserCloud.Outcome<>();
        center.setDeviceDNDSetting(true, set);
        assertTrue(set.await().success);
        UserCloud.Outcome<Boolean> status = new UserCloud.Outcome<>();
        center.getDeviceDNDSetting(status);
        assertEquals(Boolean.TRUE, status.await().result);
    }

    // C3: feedback added; its conversation synced into SQLite and read back from there
    @Test
    public void c3FeedbackAddedAndConversationKept() {
        UserCloud.Outcome<FeedbackMsgBean> added = new UserCloud.Outcome<>();
        personal.getTuyaFeekback().getFeedbackManager().addFeedback("lamp flickers", "dan@example.com", "hd1", 2, added);
        assertTrue(added.await().success);
        assertEquals("lamp flickers", added.result.getContent());

        ITuyaFeedbackMag conversation = personal.getTuyaFeekback().getFeedbackMsg("hd1", 2);
        UserCloud.Outcome<FeedbackMsgBean> reply = new UserCloud.Outcome<>();
        conversation.addMsg("since Monday", "dan@example.com", reply);
        assertTrue(reply.await().success);

        UserCloud.Outcome<List<FeedbackMsgBean>> list = new UserCloud.Outcome<>();
        conversation.getMsgList(list);
        assertTrue(list.await().success);
        assertEquals(2, list.result.size());
        List<FeedbackMsgBean> kept = FeedbackDao.queryByHdId("hd1", 2);
        assertEquals(2, kept.size());
        assertEquals(Arrays.asList("lamp flickers", "since Monday"),
                Arrays.asList(kept.get(0).getContent(), kept.get(1).getContent()));
    }
}
