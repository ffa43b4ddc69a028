/*
 * Drives the lighting-project plugin against a local cloud. setUp starts LightingCloud, creates an
 * account and then takes the plugin from PluginManager; tearDown stops the cloud. projectNames
 * wraps getProjectList's callback in an Answer, so the test can wait for the list of names and
 * read it. The test creates a project and seeds its area configuration straight into the cloud's
 * store. It then renames the project, reads its levels and deletes it, checking each step through
 * the plugin.
 */
package com.tuya.smart.lighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.interior.api.ITuyaLightingProjectPlugin;
import com.tuya.smart.lighting.LightingCloud.Answer;
import com.tuya.smart.lighting.sdk.api.ILightingProject;
import com.tuya.smart.lighting.sdk.bean.AreaConfig;
import com.tuya.smart.stubs.cloud.CloudServer;
import com.tuya.smart.stubs.cloud.LightingApis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** L1: lighting projects. */
@RunWith(RobolectricTestRunner.class)
public class LightingProjectPluginTest {
    private CloudServer cloud;
    private ITuyaLightingProjectPlugin projects;

    @Before
    public void setUp() throws Exception {
        // Started first because the account and the plugin set up below go through it; tearDown
        // stops it after each test.
        cloud = LightingCloud.start();
        // a project is a home: the account's own
        UserCloud.newAccount("office@example.com", "pw");
        projects = PluginManager.service(ITuyaLightingProjectPlugin.class);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Collects the project names in the order that getProjectList hands the homes over and returns
     * them once the Answer is awaited; an error is passed on to the Answer instead of a list.
     */
    private List<String> projectNames() throws InterruptedException {
        final Answer<List<String>> listed = new Answer<>();
        projects.getProjectManager().getProjectList(new ITuyaGetHomeListCallback() {
            @Override
            public void onSuccess(List<HomeBean> homeBeans) {
                List<String> names = new java.util.ArrayList<>();
                for (HomeBean home : homeBeans) {
                    names.add(home.getName());
                }
                listed.onSuccess(names);
            }

            @Override
            public void onError(String errorCode, String error) {
                listed.onError(errorCode, error);
            }
        });
        return listed.await().result;
    }

    // L1: a project is created, listed, renamed (its info then has the new name), gives its area
    // levels (loaded once per project), and is deleted.
    @Test
    public void l1ProjectCreatedListedRenamedAndDeleted() throws Exception {
        Answer<HomeBean> created = new Answer<>();
        projects.getProjectManager().createProject("Office", "30.5", "120.1", "Hangzhou", created);
        long projectId = created.await().result.getHomeId();
        // A singleton list means exactly one project exists, since the account made in setUp
        // starts with none shown here.
        assertEquals(java.util.Collections.singletonList("Office"), projectNames());
        // Seeds the config under the id's decimal string. There are two space attributes, with ids
        // 1 and 2, so the level list below has size 2 and the child of level 1 is level 2.
        cloud.getStore().put(LightingApis.PROJECT_CONFIGS, String.valueOf(projectId),
                JSON.parseObject("{\"spaceAttributes\":[{\"id\":1},{\"id\":2}],\"validationConditions\":{}}"));

        ILightingProject project = projects.newProjectInstance(projectId);
        Answer<Object> renamed = new Answer<>();
        project.updateProjectInfo("Lab", "30.5", "120.1", "Hangzhou", renamed);
        // A null error code is how the Answer shows that the rename succeeded.
        assertNull(renamed.await().errorCode);
        Answer<HomeBean> info = new Answer<>();
        project.getProjectInfo(info);
        assertEquals("Lab", info.await().result.getName());

        Answer<List<AreaConfig>> levels = new Answer<>();
        projects.getProjectManager().getProjectConfig(projectId, levels);
        assertEquals(2, levels.await().result.size());
        // Takes no callback and reads the levels that the fetch above loaded for this project.
        assertEquals(2, projects.getProjectConfig().getChildAreaConfig(projectId, 1).getId());

        Answer<Object> deleted = new Answer<>();
        // Delete is given the project's current name, Lab, which comes from the rename.
        projects.getProjectManager().delete(projectId, "Lab", deleted);
        assertNull(deleted.await().errorCode);
        assertFalse(projectNames().contains("Lab"));
    }
}
