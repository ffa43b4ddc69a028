/*
 * Tests the personal center plugin against a stub cloud for a logged-in user. setUp creates a
 * second account, eve, and leaves dan as the acting user. Each test puts cloud records directly
 * into the store and calls the plugin's share, message, do-not-disturb and feedback APIs. The
 * asynchronous callbacks are turned into blocking checks through UserCloud.Outcome. Sharing flows
 * switch the login to eve so the receiving side can be checked. tearDown stops the stub cloud
 * after every test.
 */
package com.tuya.sdk.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.personallib.FeedbackDao;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.api.ITuyaHomeDeviceShare;
import com.tuya.smart.home.sdk.bean.SharedUserInfoBean;
import com.tuya.smart.interior.api.ITuyaPersonalCenterPlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.api.ITuyaFeedbackMag;
import com.tuya.smart.sdk.api.ITuyaMessage;
import com.tuya.smart.sdk.bean.ShareIdBean;
import com.tuya.smart.sdk.bean.feedback.FeedbackMsgBean;
import com.tuya.smart.sdk.bean.feedback.FeedbackTypeRespBean;
import com.tuya.smart.sdk.bean.message.DeviceAlarmNotDisturbVO;
import com.tuya.smart.sdk.bean.message.MessageBean;
import com.tuya.smart.sdk.bean.message.MessageListBean;
import com.tuya.smart.sdk.bean.message.NodisturbDevicesBean;
import com.tuya.smart.stubs.cloud.HomeDeviceApis;
import com.tuya.smart.stubs.cloud.PersonalCloudApis;
import com.tuya.smart.stubs.cloud.UserCloudApis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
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
    private User dan;

    @Before
    public void setUp() throws Exception {
        // eve is registered and then logged out, so the next registration leaves dan as the
        // session that every test acts as.
        env = new UserCloud();
        env.register("eve@example.com", "pw");
        env.logout();
        dan = env.register("dan@example.com", "pw");
        personal = PluginManager.service(ITuyaPersonalCenterPlugin.class);
    }

    @After
    public void tearDown() {
        env.cloud.stop();
    }

    /**
     * The received flag picks the receiver-side list (who shared with the current user) over the
     * sharer-side list for home 7. A failed call fails the test.
     */
    private List<SharedUserInfoBean> users(ITuyaHomeDeviceShare share, boolean received) {
        UserCloud.Outcome<List<SharedUserInfoBean>> users = new UserCloud.Outcome<>();
        if (received) {
            share.queryShareReceivedUserList(users);
        } else {
            share.queryUserShareList(7L, users);
        }
        assertTrue(users.await().success);
        return users.result;
    }

    /**
     * Devices that other users shared with the current user; it asserts success before returning.
     */
    private List<DeviceRespBean> sharedDevices() {
        UserCloud.Outcome<List<DeviceRespBean>> devices = new UserCloud.Outcome<>();
        personal.getShareList(devices);
        assertTrue(devices.await().success);
        return devices.result;
    }

    // C1: a device shared with another user (not with an account that doesn't exist), listed for
    // the device and the home; the receiver lists the sharer and the device, then removes the share
    @Test
    public void c1DeviceSharedListedAndReceived() {
        // The device belongs to home 7, the home the share is made from.
        env.cloud.getStore().put(HomeDeviceApis.DEVICE, "dev1", JSON.parseObject("{\"devId\":\"dev1\",\"homeId\":7,\"name\":\"Lamp\"}"));
        ITuyaHomeDeviceShare share = personal.getShareInstance();
        ShareIdBean ids = new ShareIdBean();
        ids.setDevIds(Collections.singletonList("dev1"));
        UserCloud.Outcome<SharedUserInfoBean> nobody = new UserCloud.Outcome<>();
        // An address with no account is refused with USER_NOT_EXISTS. The call with eve's address,
        // which exists, then succeeds.
        share.addShare(7L, "86", "nobody@example.com", ids, false, nobody);
        assertEquals(UserCloudApis.USER_NOT_EXISTS, nobody.await().errorCode);
        UserCloud.Outcome<SharedUserInfoBean> shared = new UserCloud.Outcome<>();
        share.addShare(7L, "86", "eve@example.com", ids, false, shared);
        assertTrue(shared.await().success);

        UserCloud.Outcome<List<SharedUserInfoBean>> users = new UserCloud.Outcome<>();
        share.queryDevShareUserList("dev1", users);
        assertTrue(users.await().success);
        assertEquals(1, users.result.size());
        assertEquals("eve@example.com", users.result.get(0).getUserName());
        // The member id returned when the share was added is the same one the device's share list
        // reports.
        assertEquals(shared.result.getMemeberId(), users.result.get(0).getMemeberId());
        List<SharedUserInfoBean> home = users(share, false);
        assertEquals(1, home.size());
        assertEquals(7L, home.get(0).getHomeId());

        // From here on the calls run as eve, the receiver of the share.
        env.logout();
        env.login("eve@example.com", "pw");
        List<SharedUserInfoBean> sharers = users(share, true);
        assertEquals(1, sharers.size());
        // On the receiver's side, the sharer is listed with dan's address as the remark name.
        assertEquals("dan@example.com", sharers.get(0).getRemarkName());
        assertEquals("dev1", sharedDevices().get(0).getDevId());
        UserCloud.Outcome<Void> removed = new UserCloud.Outcome<>();
        // Removing by the sharer's member id drops the received share, so eve's shared-device list
        // becomes empty.
        share.removeReceivedUserShare(sharers.get(0).getMemeberId(), removed);
        assertTrue(removed.await().success);
        assertTrue(sharedDevices().isEmpty());
    }

    private void message(String id, int msgType) {
        JSONObject message = new JSONObject();
        message.put("id", id);
        message.put("time", 1000L);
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

    private <T> T await(UserCloud.Outcome<T> outcome) {
        assertTrue(outcome.await().success);
        return outcome.result;
    }

    // C2: messages listed, paged and deleted; do-not-disturb switched on and off and read back;
    // its schedules added, changed, listed and removed; the devices of the user's homes for it
    @Test
    public void c2MessagesAndDoNotDisturb() {
        message("m1", 1);
        message("m2", 1);
        ITuyaMessage center = personal.getMessageInstance();
        assertEquals(2, messages(center).size());
        UserCloud.Outcome<MessageListBean> page = new UserCloud.Outcome<>();
        center.getMessageList(1, 10, page);
        // Page 1 of size 10 holds both messages. Both have time 1000, so m2 coming first is not
        // decided by time.
        assertEquals(2, await(page).getTotalCount());
        assertEquals("m2", page.result.getDatas().get(0).getId());

        UserCloud.Outcome<Void> deleted = new UserCloud.Outcome<>();
        // After m1 is deleted, only m2 is listed.
        center.deleteMessages(Collections.singletonList("m1"), deleted);
        await(deleted);
        List<MessageBean> left = messages(center);
        assertEquals(1, left.size());
        assertEquals("m2", left.get(0).getId());

        // Sets true and then false, reading back each time. The false round shows the read
        // reflects the last set, not a default.
        for (boolean open : new boolean[]{true, false}) {
            UserCloud.Outcome<Boolean> set = new UserCloud.Outcome<>();
            center.setDeviceDNDSetting(open, set);
            assertEquals(Boolean.TRUE, await(set));
            UserCloud.Outcome<Boolean> status = new UserCloud.Outcome<>();
            center.getDeviceDNDSetting(status);
            assertEquals(open, await(status));
        }

        UserCloud.Outcome<Long> added = new UserCloud.Outcome<>();
        // The add returns the schedule's timer id, which both modify and remove need.
        center.addDNDWithStartTime("22:00", "07:00", "1111100", "dev1", added);
        UserCloud.Outcome<Boolean> modified = new UserCloud.Outcome<>();
        center.modifyDNDWithTimerId(await(added), "23:00", "07:00", "1111111", "dev1,dev2", modified);
        assertEquals(Boolean.TRUE, await(modified));
        UserCloud.Outcome<ArrayList<DeviceAlarmNotDisturbVO>> schedules = new UserCloud.Outcome<>();
        center.getDNDList(schedules);
        DeviceAlarmNotDisturbVO schedule = await(schedules).get(0);
        // The listed schedule shows the modified start time, loops and device ids, not the values
        // given to the add.
        assertEquals(Arrays.asList("23:00", "1111111", "dev1,dev2"),
                Arrays.asList(schedule.getStartTime(), schedule.getLoops(), schedule.getDevIds()));
        UserCloud.Outcome<Boolean> removed = new UserCloud.Outcome<>();
        center.removeDNDWithTimerId(added.result, removed);
        await(removed);
        schedules = new UserCloud.Outcome<>();
        center.getDNDList(schedules);
        assertTrue(await(schedules).isEmpty());

        // A home with one device, so the do-not-disturb device list has something to return.
        UserCloud.putHome(env.cloud.getStore(), dan.getUid(), 7, "{\"device\":{\"dev1\":{\"devId\":\"dev1\",\"name\":\"Lamp\"}}}");
        UserCloud.Outcome<ArrayList<NodisturbDevicesBean>> devices = new UserCloud.Outcome<>();
        center.getDNDDeviceList(devices);
        assertEquals("Lamp", await(devices).get(0).getDevName());
    }

    // C3: feedback added; its conversation synced into SQLite and read back from there
    @Test
    public void c3FeedbackAddedAndConversationKept() {
        UserCloud.Outcome<FeedbackMsgBean> added = new UserCloud.Outcome<>();
        // The feedback is filed under hdId "hd1" and type 2. The conversation below is opened with
        // the same pair.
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
        // Reads SQLite directly, bypassing the plugin. It shows that getMsgList stored both
        // messages in the order they were sent.
        List<FeedbackMsgBean> kept = FeedbackDao.queryByHdId("hd1", 2);
        assertEquals(2, kept.size());
        assertEquals(Arrays.asList("lamp flickers", "since Monday"),
                Arrays.asList(kept.get(0).getContent(), kept.get(1).getContent()));

        // The feedback type exists only in the cloud store, so the returned name proves the type
        // list came from the cloud.
        env.cloud.getStore().put(PersonalCloudApis.FEEDBACK_TYPES, "t1", JSON.parseObject("{\"type\":\"t1\",\"name\":\"Device\"}"));
        UserCloud.Outcome<List<FeedbackTypeRespBean>> types = new UserCloud.Outcome<>();
        personal.getTuyaFeekback().getFeedbackManager().getFeedbackType(types);
        assertEquals("Device", await(types).get(0).getName());
    }
}
