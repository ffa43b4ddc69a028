package com.tuya.smart.lighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import com.tuya.smart.interior.api.ILightingPlugin;
import com.tuya.smart.interior.api.ITuyaLightingProjectPlugin;
import com.tuya.smart.lighting.LightingCloud.Answer;
import com.tuya.smart.lighting.sdk.api.ILightingAreaPlugin;
import com.tuya.smart.lighting.sdk.api.IAreaReleationManager;
import com.tuya.smart.lighting.sdk.api.ITuyaAreaCache;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.lighting.sdk.bean.AreaConfig;
import com.tuya.smart.lighting.sdk.plugin.LightingPlugin;
import com.tuya.smart.sdk.api.area.ITuyaLightingAreaCacheDisposeManager;
import com.tuya.smart.stubs.cloud.CloudServer;
import com.tuya.smart.stubs.cloud.LightingApis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** L7: the lighting plugin's area cache, area relations and area dispose manager. */
@RunWith(RobolectricTestRunner.class)
public class LightingPluginTest {
    private CloudServer cloud;
    private LightingPlugin plugin;

    @Before
    public void setUp() throws Exception {
        cloud = LightingCloud.start();
        // The getters used below are called on the concrete LightingPlugin that the lookup
        // returns; the cast fails if another type is registered.
        plugin = (LightingPlugin) PluginManager.service(ILightingPlugin.class);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * The varargs children go into a new list, so a leaf area gets an empty list rather than null.
     */
    private static SimpleAreaBean area(long id, String name, SimpleAreaBean... children) {
        SimpleAreaBean area = new SimpleAreaBean();
        area.setAreaId(id);
        area.setName(name);
        ArrayList<SimpleAreaBean> list = new ArrayList<>();
        Collections.addAll(list, children);
        area.setAreas(list);
        return area;
    }

    // L7: areas cached by id give their direct children back with them.
    @Test
    public void l7AreaCacheGivesChildrenWithTheirParent() {
        ITuyaAreaCache cache = plugin.getAreaCacheInstance();
        // Clearing first keeps areas left in the cache from reaching the child counts checked
        // below.
        cache.clear();
        AreaBean floor = new AreaBean();
        floor.setAreaId(701);
        AreaBean room = new AreaBean();
        room.setAreaId(702);
        room.setParentAreaId(701);
        // Both areas go in one put; room's parentAreaId 701 is what makes it a child of floor.
        cache.put(Arrays.asList(floor, room));

        assertEquals(1, cache.get(701).getAreas().size());
        // The cache hands back the very bean that was put, not a copy.
        assertSame(room, cache.get(701).getAreas().get(0));
        cache.remove(701);
        // Removing parent 701 also drops its child 702.
        assertNull(cache.get(702));
    }

    // L7: a home's area tree is kept flat and rebuilt: parents, top areas and sub-areas.
    @Test
    public void l7AreaRelationsRebuildTheTree() {
        IAreaReleationManager relations = plugin.getAreaReleationManagerInstance();
        // Home 70 gets a three-level tree: floor 711 holds room 712, which holds desk 713.
        relations.put(70, 0, Collections.singletonList(area(711, "floor", area(712, "room", area(713, "desk")))));

        assertEquals(712, relations.getParentArea(70, 713).getAreaId());
        // For desk 713 the parent is room 712, and the top is floor 711, two levels up.
        assertEquals(711, relations.getTopArea(70, 713).getAreaId());
        assertEquals(1, relations.get(70, 711).getAreas().size());
        assertEquals(true, relations.remove(70, 712));
        // Removing room 712 returns true and also drops its sub-area desk 713.
        assertNull(relations.get(70, 713));
    }

    // L7: the dispose manager, handed out through the home plugin, follows the areas that the
    // area plugin changes in the cloud: a parent put above a top area stands above it in the cloud
    // and the cache, and its child, deleted after the parent's info came from the cloud, is gone.
    @Test
    public void l7DisposeManagerFollowsAreaChanges() throws Exception {
        // Project 71 is given two space attributes, ids 1 and 2; the room below is created with
        // level 2.
        cloud.getStore().put(LightingApis.PROJECT_CONFIGS, "71",
                JSON.parseObject("{\"spaceAttributes\":[{\"id\":1},{\"id\":2}],\"validationConditions\":{}}"));
        Answer<List<AreaConfig>> levels = new Answer<>();
        PluginManager.service(ITuyaLightingProjectPlugin.class).getProjectManager().getProjectConfig(71, levels);
        levels.await();
        ILightingAreaPlugin areas = PluginManager.service(ILightingAreaPlugin.class);
        Answer<SimpleAreaBean> room = new Answer<>();
        areas.getAreaManager().createArea(71, 0, "room", 2, room);
        long roomId = room.await().result.getAreaId();
        Answer<SimpleAreaBean> floor = new Answer<>();
        areas.newAreaInstance(71, roomId).createParentArea("floor", floor);
        long floorId = floor.await().result.getAreaId();
        assertEquals(floorId, cloud.getStore().get("cl.area", String.valueOf(roomId)).getLongValue("parentAreaId"));
        ITuyaLightingAreaCacheDisposeManager dispose = plugin.getAreaDisposeInstance();
        // The dispose manager already knows the new parent without a separate fetch.
        assertEquals(floorId, dispose.getParentAreaInfo(roomId).getAreaId());

        Answer<SimpleAreaBean> info = new Answer<>();
        // The floor's info is fetched from the cloud before its child is deleted.
        areas.newAreaInstance(71, floorId).getAreaInfo(info);
        info.await();
        Answer<Boolean> deleted = new Answer<>();
        areas.newAreaInstance(71, roomId).delete(deleted);
        deleted.await();
        // After the deletion the floor has no sub-areas, and the project's only area is the floor
        // with an empty list of children.
        assertEquals(0, dispose.getCurrentSubAreas(floorId).size());
        assertEquals(1, dispose.getProjectAllAreas(71).size());
        assertEquals(0, dispose.getProjectAllAreas(71).get(0).getAreas().size());
    }
}
