/*
 * Wraps the scene and automation-rule endpoints of a remote API as asynchronous calls. Each public
 * method builds one ApiParams from an API name constant and a version string. It may mark the
 * session as required, passes a home id through setGid or body fields through putPostData, and
 * ends by handing the params, a result type and the caller's listener to an inherited Business
 * helper. The helpers are asyncArrayList for list results, asyncRequest for a single bean or a raw
 * JSONObject, and asyncRequestBoolean for yes-or-no replies. The class holds no per-call state, so
 * methods can be called in any order, but every field must be set before the final async call.
 */
package com.tuya.sdk.scenelib;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.scene.bean.LocalSceneResBean;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.home.sdk.bean.scene.ActRespBean;
import com.tuya.smart.home.sdk.bean.scene.ConditionAllBean;
import com.tuya.smart.home.sdk.bean.scene.ConditionRespBean;
import com.tuya.smart.home.sdk.bean.scene.EntityBean;
import com.tuya.smart.home.sdk.bean.scene.FunctionListBean;
import com.tuya.smart.home.sdk.bean.scene.PlaceFacadeBean;
import com.tuya.smart.home.sdk.bean.scene.SceneAppearance;
import com.tuya.smart.home.sdk.bean.scene.SceneBean;
import com.tuya.smart.home.sdk.bean.scene.SceneEntityBean;
import com.tuya.smart.home.sdk.bean.scene.SceneIdBean;
import com.tuya.smart.home.sdk.bean.scene.SceneLogDetailBean;
import com.tuya.smart.home.sdk.bean.scene.SceneLogResBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Only static constants live here, so one instance can serve many concurrent calls, each reporting
 * through its own listener.
 */
public class SceneApi extends Business {

    /**
     * API names handed to ApiParams; the version is chosen separately at each call site, so one
     * name can map to several request shapes, as ACTION_LIST does with versions 1.0 and 2.0.
     */
    public static final String SCENARIO_DEVICE_LIST = "tuya.m.scenario.device.list";
    public static final String LINKAGE_LIST = "tuya.m.cl.linkage.list";
    public static final String LINKAGE_CREATE = "tuya.m.cl.linkage.create";
    public static final String LINKAGE_TRIGGER = "tuya.m.cl.linkage.trigger";
    public static final String ACTION_LIST = "tuya.m.action.list";
    public static final String SCENARIO_MODIFY = "tuya.m.scenario.modify";
    public static final String LINKAGE_REMOVE = "tuya.m.cl.linkage.remove";
    public static final String LINKAGE_DEV_LIST = "tuya.m.linkage.dev.list";
    public static final String LINKAGE_DEV_GROUP_LIST = "tuya.m.linkage.dev.group.list";
    public static final String LINKAGE_CONDITION_PROPERTIES = "tuya.m.cl.linkage.condition.properties";
    public static final String WEATHER_CITY_INFO_POSITION = "tuya.p.weather.city.info.position";
    public static final String WEATHER_CITY_INFO_LIST = "tuya.p.weather.city.info.list";
    public static final String LINKAGE_CONDITION_ENV = "tuya.m.linkage.condition.env";
    public static final String WEATHER_CITY_INFO_ID = "tuya.p.weather.city.info.id";
    public static final String LINKAGE_RULE_BIND_QUERY = "tuya.m.linkage.rule.bind.query";
    public static final String LINKAGE_RULE_BIND_CANDIDATES = "tuya.m.linkage.rule.bind.candidates";
    public static final String LINKAGE_RULE_BIND_REMOVE = "tuya.m.linkage.rule.bind.remove";
    public static final String LINKAGE_RULE_BIND_SAVE = "tuya.m.linkage.rule.bind.save";
    public static final String LINKAGE_ACTION_PROPERTIES = "tuya.m.cl.linkage.action.properties";
    public static final String LINKAGE_RES_COVER_LIST = "tuya.m.linkage.res.cover.list";
    public static final String LINKAGE_CONDITION_ALL = "tuya.m.linkage.condition.all";
    public static final String LINKAGE_COND_DEV_LIST = "tuya.m.linkage.cond.dev.list";
    public static final String LINKAGE_RECOM_RULE_LIST = "tuya.m.linkage.recom.rule.list";
    public static final String LINKAGE_RECOM_RULE_HANDLE = "tuya.m.linkage.recom.rule.handle";
    public static final String LINKAGE_AUTH_CHILD_RULE = "tuya.m.linkage.auth.child.rule";
    public static final String LINKAGE_RECOM_LIBRARY_MATCH = "tuya.m.linkage.recom.library.match";
    public static final String LINKAGE_FUNCTION_INTERSECTION = "tuya.m.linkage.function.intersection";
    public static final String LINKAGE_LOG_INFO_QUERY = "tuya.m.linkage.log.info.query";
    public static final String LINKAGE_LOG_INFO_DEV_QUERY = "tuya.m.linkage.log.info.dev.query";
    public static final String LINKAGE_LOG_DETAIL_QUERY = "tuya.m.linkage.log.detail.query";
    public static final String LINKAGE_RULE_SIMPLE_QUERY = "tuya.m.linkage.rule.simple.query";
    public static final String LINKAGE_RULE_DETAIL_FIND = "tuya.m.linkage.rule.detail.find";

    public static final String LINKAGE_DEVICE_LIST = "tuya.m.cl.linkage.device.list";
    /**
     * Holds the same string as LINKAGE_DEVICE_LIST; the two paged device queries at the end of the
     * class use this constant.
     */
    public static final String LINKAGE_DEVICE_LIST_DUP = "tuya.m.cl.linkage.device.list";
    public static final String LINKAGE_EXECUTOR_LIST = "tuya.m.cl.linkage.executor.list";
    public static final String LINKAGE_TRIGGER_LIST = "tuya.m.cl.linkage.trigger.list";
    public static final String LINKAGE_GET = "tuya.m.cl.linkage.get";

    /**
     * Sends version 1.0 of ACTION_LIST keyed by devId; queryActionsByGroup sends the same API at
     * version 2.0 keyed by groupId instead.
     */
    public void queryActionsByDevId(String devId, Business.ResultListener<ArrayList<ActRespBean>> listener) {

        ApiParams apiParams = new ApiParams(ACTION_LIST, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        asyncArrayList(apiParams, ActRespBean.class, listener);
    }

    public void queryEntityListByArea(long areaId, int executorType, int listType, Business.ResultListener<ArrayList<EntityBean>> listener) {

        // A listType of 0 selects the trigger list and any other value selects the executor list,
        // and only the executor branch posts executorType. For example, listType 1 with
        // executorType 3 sends executorType 3 plus areaId to LINKAGE_EXECUTOR_LIST, while listType
        // 0 drops executorType entirely.
        boolean isTrigger = listType == 0;
        ApiParams apiParams = isTrigger ? new ApiParams(LINKAGE_TRIGGER_LIST, "1.0") : new ApiParams(LINKAGE_EXECUTOR_LIST, "1.0");
        if (!isTrigger) {
            apiParams.putPostData("executorType", executorType);
        }
        apiParams.setSessionRequire(true);
        apiParams.putPostData("areaId", areaId);
        asyncArrayList(apiParams, EntityBean.class, listener);
    }

    /**
     * Same branching as queryEntityListByArea, but areaId is posted as the given string rather
     * than a long.
     */
    public void queryEntityListByAreaId(String areaId, int executorType, int listType, Business.ResultListener<ArrayList<EntityBean>> listener) {

        boolean isTrigger = listType == 0;
        ApiParams apiParams = isTrigger ? new ApiParams(LINKAGE_TRIGGER_LIST, "1.0") : new ApiParams(LINKAGE_EXECUTOR_LIST, "1.0");
        if (!isTrigger) {
            apiParams.putPostData("executorType", executorType);
        }
        apiParams.setSessionRequire(true);
        apiParams.putPostData("areaId", areaId);
        asyncArrayList(apiParams, EntityBean.class, listener);
    }

    /**
     * Returns one SceneEntityBean page rather than a list. The trigger branch (listType 0) sends
     * version 1.0 with no paging fields, so offsetKey and executorType are ignored there.
     */
    public void queryExecutorPage(String areaId, int executorType, String offsetKey, int listType, Business.ResultListener<SceneEntityBean> listener) {

        ApiParams apiParams;
        boolean isTrigger = listType == 0;
        if (isTrigger) {
            apiParams = new ApiParams(LINKAGE_TRIGGER_LIST, "1.0");
        } else {
            // Executor pages use version 2.0, whose offsetKey body field is itself a JSON string
            // bundling the cursor with a fixed page size; for example, offsetKey "a1" goes out as
            // a JSON object holding offsetKey "a1" and limit 20.
            apiParams = new ApiParams(LINKAGE_EXECUTOR_LIST, "2.0");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("offsetKey", offsetKey);
            jsonObject.put("limit", 20);
            apiParams.putPostData("executorType", executorType);
            apiParams.putPostData("offsetKey", jsonObject.toJSONString());
        }
        apiParams.setSessionRequire(true);
        apiParams.putPostData("areaId", areaId);
        asyncRequest(apiParams, SceneEntityBean.class, listener);
    }

    public void queryActionsByGroup(String groupId, Business.ResultListener<ArrayList<ActRespBean>> listener) {

        ApiParams apiParams = new ApiParams(ACTION_LIST, "2.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("groupId", groupId);
        asyncArrayList(apiParams, ActRespBean.class, listener);
    }

    public void queryActionPropertiesByProduct(String productId, Business.ResultListener<ArrayList<FunctionListBean>> listener) {

        ApiParams apiParams = new ApiParams(LINKAGE_ACTION_PROPERTIES, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("productId", productId);
        asyncArrayList(apiParams, FunctionListBean.class, listener);
    }

    /**
     * The product and group lookups share LINKAGE_ACTION_PROPERTIES at version 1.0; only the
     * posted key differs.
     */
    public void queryActionPropertiesByGroup(String groupId, Business.ResultListener<ArrayList<FunctionListBean>> listener) {

        ApiParams apiParams = new ApiParams(LINKAGE_ACTION_PROPERTIES, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("groupId", groupId);
        asyncArrayList(apiParams, FunctionListBean.class, listener);
    }

    /**
     * Posts ruleId to LINKAGE_TRIGGER and reports the reply through asyncRequestBoolean;
     * removeRule below differs only in the API name.
     */
    public void triggerRule(String ruleId, Business.ResultListener<Boolean> listener) {

        ApiParams apiParams = new ApiParams(LINKAGE_TRIGGER, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("ruleId", ruleId);
        asyncRequestBoolean(apiParams, listener);
    }

    public void removeRule(String ruleId, Business.ResultListener<Boolean> listener) {

        ApiParams apiParams = new ApiParams(LINKAGE_REMOVE, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("ruleId", ruleId);
        asyncRequestBoolean(apiParams, listener);
    }


    /**
     * The home is passed through setGid rather than as a body field. listScenesV5 sends the same
     * request at version 5.0, and both parse each element as a SceneBean.
     */
    public void listScenes(long gid, Business.ResultListener<ArrayList<SceneBean>> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_LIST, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.setGid(gid);
        asyncArrayList(apiParams, SceneBean.class, listener);
    }

    public void listScenesV5(long gid, Business.ResultListener<ArrayList<SceneBean>> listener){
        ApiParams apiParams = new ApiParams(LINKAGE_LIST,"5.0");
        apiParams.setSessionRequire(true);
        apiParams.setGid(gid);
        asyncArrayList(apiParams, SceneBean.class, listener);
    }

    /**
     * The rule id is posted twice, under ruleId and under id.
     */
    public void getScene(String ruleId, Business.ResultListener<SceneBean> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_GET, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("ruleId", ruleId);
        apiParams.putPostData("id", ruleId);
        asyncRequest(apiParams, SceneBean.class, listener);
    }

    public void createScene(long gid, SceneBean sceneBean, Business.ResultListener<SceneBean> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_CREATE, "1.0");
        // The SceneBean object itself is handed to putPostData, whereas updateScene first turns it
        // into a JSON string with fastjson.
        apiParams.putPostData("ruleExpr", sceneBean);
        apiParams.setGid(gid);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, SceneBean.class, listener);
    }

    public void updateScene(long gid, SceneBean sceneBean, Business.ResultListener<SceneBean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.cl.linkage.update", "1.0");
        apiParams.setSessionRequire(true);
        // Reads the id from sceneBean, so a null sceneBean throws NullPointerException before the
        // request is sent.
        apiParams.putPostData("id", sceneBean.getId());
        apiParams.setGid(gid);
        apiParams.putPostData("ruleExpr", JSONObject.toJSONString(sceneBean));
        asyncRequest(apiParams, SceneBean.class, listener);
    }

    /**
     * The productId is the only body field; the reply is parsed as a list of ConditionRespBean.
     */
    public void queryConditionPropertiesByProduct(String productId, Business.ResultListener<ArrayList<ConditionRespBean>> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_CONDITION_PROPERTIES, "1.0");
        apiParams.putPostData("productId", productId);
        apiParams.setSessionRequire(true);
        asyncArrayList(apiParams, ConditionRespBean.class, listener);
    }

    /**
     * Unlike queryCondDeviceIds, the home id travels as a gid body field instead of through
     * setGid; the reply is a list of id strings.
     */
    public void queryDeviceIdsByGid(long gid, String sourceType, Business.ResultListener<ArrayList<String>> listener) {
        ApiParams request = new ApiParams(LINKAGE_DEV_LIST, "2.0");
        request.setSessionRequire(true);
        request.putPostData("gid", gid);
        request.putPostData("sourceType", sourceType);
        asyncArrayList(request, String.class, listener);
    }

    /**
     * The version 3.0 reply comes back as a raw JSONObject, and parsing is left to the listener.
     */
    public void queryDeviceGroupList(long gid, Business.ResultListener<JSONObject> listener) {
        final ApiParams request = new ApiParams(LINKAGE_DEV_GROUP_LIST, "3.0");
        request.setSessionRequire(true);
        request.putPostData("gid", gid);
        asyncRequest(request, listener);
    }

    /**
     * The home goes through setGid, and the int type is the only body field.
     */
    public void queryCondDeviceIds(long gid, int type, Business.ResultListener<ArrayList<String>> listener) {
        ApiParams request = new ApiParams(LINKAGE_COND_DEV_LIST, "1.0");
        request.setSessionRequire(true);
        request.setGid(gid);
        request.putPostData("type", type);
        asyncArrayList(request, String.class, listener);
    }

    /**
     * The coordinates are posted as strings exactly as given, and the session flag is left unset,
     * as in queryCityById.
     */
    public void queryCityByPosition(String lon, String lat, Business.ResultListener<PlaceFacadeBean> listener) {
        ApiParams apiParams = new ApiParams(WEATHER_CITY_INFO_POSITION, "1.0");
        apiParams.putPostData("lon", lon);
        apiParams.putPostData("lat", lat);
        asyncRequest(apiParams, PlaceFacadeBean.class, listener);
    }

    /**
     * Unlike the other two city lookups, this one marks the session as required.
     */
    public void queryCityListByCountry(String countryCode, Business.ResultListener<ArrayList<PlaceFacadeBean>> listener) {
        ApiParams apiParams = new ApiParams(WEATHER_CITY_INFO_LIST, "1.0");
        apiParams.putPostData("countryCode", countryCode);
        apiParams.setSessionRequire(true);
        asyncArrayList(apiParams, PlaceFacadeBean.class, listener);
    }

    public void queryCityById(long cityId, Business.ResultListener<PlaceFacadeBean> listener) {
        ApiParams apiParams = new ApiParams(WEATHER_CITY_INFO_ID, "1.0");
        apiParams.putPostData("cityId", cityId);
        asyncRequest(apiParams, PlaceFacadeBean.class, listener);
    }

    @Deprecated
    public void queryEnvConditions(boolean showFahrenheit, Business.ResultListener<ArrayList<ConditionRespBean>> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_CONDITION_ENV, "2.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("showFahrenheit", showFahrenheit);
        asyncArrayList(apiParams, ConditionRespBean.class, listener);
    }

    public void queryAllConditions(long gid, boolean showFahrenheit, Business.ResultListener<ConditionAllBean> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_CONDITION_ALL, "2.0");
        apiParams.setSessionRequire(true);
        apiParams.setGid(gid);
        // condAbility is always posted as the constant 6L, and callers have no way to change it.
        apiParams.putPostData("condAbility", 6L);
        apiParams.putPostData("showFahrenheit", showFahrenheit);
        asyncRequest(apiParams, ConditionAllBean.class, listener);
    }

    /**
     * The list is posted in the order given, so sortedRuleIds must already hold the rules in the
     * wanted sequence. This method and the next two parse the reply through asyncRequest with
     * Boolean.class rather than asyncRequestBoolean.
     */
    public void sortRules(long gid, List<String> sortedRuleIds, Business.ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.linkage.rule.sort", "1.0");
        apiParams.setGid(gid);
        apiParams.putPostData("sortedRuleIds", sortedRuleIds);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    public void changeRuleEnabled(boolean enabled, String ruleId, Business.ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.cl.linkage.change", "1.0");
        apiParams.putPostData("ruleId", ruleId);
        apiParams.putPostData("enabled", enabled);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * Version 2.0 posts ruleId together with the int time value, unchanged.
     */
    public void enableRuleAt(String ruleId, int time, Business.ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.linkage.rule.enable", "2.0");
        apiParams.putPostData("ruleId", ruleId);
        apiParams.putPostData("time", time);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * Posts the gateway id list as one body field and parses the reply as a list of SceneIdBean.
     */
    public void allocSceneGroup(List<String> gwIds, Business.ResultListener<ArrayList<SceneIdBean>> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.scene.group.alloc", "1.0");
        apiParams.putPostData("gwIds", gwIds);
        asyncArrayList(apiParams, SceneIdBean.class, listener);
    }

    /**
     * The local-binding calls key on devId. Save and remove also carry a dpId, and
     * saveLocalBinding adds a gateway id, a local scene id and a rule id.
     */
    public void queryLocalSceneBindings(String devId, Business.ResultListener<ArrayList<LocalSceneResBean>> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_RULE_BIND_QUERY, "1.0");
        apiParams.putPostData("devId", devId);
        asyncArrayList(apiParams, LocalSceneResBean.class, listener);
    }

    public void queryBindCandidates(String devId, Business.ResultListener<ArrayList<SceneBean>> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_RULE_BIND_CANDIDATES, "1.0");
        apiParams.putPostData("devId", devId);
        asyncArrayList(apiParams, SceneBean.class, listener);
    }

    public void saveLocalBinding(String devId, long dpId, String gwId, String localSid, String ruleId, Business.ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_RULE_BIND_SAVE, "1.0");
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("dpId", dpId);
        apiParams.putPostData("gwId", gwId);
        apiParams.putPostData("localSid", localSid);
        apiParams.putPostData("ruleId", ruleId);
        asyncRequestBoolean(apiParams, listener);
    }

    public void removeLocalBinding(String devId, long dpId, Business.ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_RULE_BIND_REMOVE, "1.0");
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("dpId", dpId);
        asyncRequestBoolean(apiParams, listener);
    }

    /**
     * Version 1.0 of LINKAGE_RES_COVER_LIST yields a list of strings; getSceneAppearance calls the
     * same API at version 2.0 and parses a single SceneAppearance.
     */
    public void listCoverResources(Business.ResultListener<ArrayList<String>> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_RES_COVER_LIST, "1.0");
        apiParams.setSessionRequire(true);
        asyncArrayList(apiParams, String.class, listener);
    }


    public void getSceneAppearance(Business.ResultListener<SceneAppearance> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_RES_COVER_LIST, "2.0");
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, SceneAppearance.class, listener);
    }

    public void listRecommendedRules(long gid, Business.ResultListener<ArrayList<SceneBean>> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_RECOM_RULE_LIST, "2.0");
        apiParams.setSessionRequire(true);
        apiParams.setGid(gid);
        asyncArrayList(apiParams, SceneBean.class, listener);
    }

    /**
     * ruleExpr is added only when rule is non-null, so a caller that needs no rule body can pass
     * null and send just recomRuleId and action.
     */
    public void handleRecommendedRule(long gid, long recomRuleId, String action, SceneBean rule, Business.ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_RECOM_RULE_HANDLE, "1.0");
        apiParams.setGid(gid);
        apiParams.setSessionRequire(true);
        apiParams.putPostData("recomRuleId", recomRuleId);
        apiParams.putPostData("action", action);
        if (rule != null) {
            apiParams.putPostData("ruleExpr", rule);
        }
        asyncRequestBoolean(apiParams, listener);
    }

    /**
     * Sends only the home id through setGid and parses the reply as a list of SceneBean.
     */
    public void listChildAuthRules(long gid, Business.ResultListener<ArrayList<SceneBean>> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_AUTH_CHILD_RULE, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.setGid(gid);
        asyncArrayList(apiParams, SceneBean.class, listener);
    }

    /**
     * Sends only the home id and reports the reply as a Boolean.
     */
    public void matchRecommendLibrary(long gid, Business.ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_RECOM_LIBRARY_MATCH, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.setGid(gid);
        asyncRequestBoolean(apiParams, listener);
    }


    /**
     * size caps one page, and lastId together with lastRecordTime forms the cursor for the next
     * page.
     */
    public void querySceneLogs(long gid, long startTime, long endTime, int size, String lastId, long lastRecordTime, Business.ResultListener<SceneLogResBean> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_LOG_INFO_QUERY, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.setGid(gid);
        apiParams.putPostData("startTime", startTime);
        apiParams.putPostData("endTime", endTime);
        apiParams.putPostData("size", size);
        // The cursor is sent only when both parts are set. TextUtils.isEmpty treats null and "" as
        // empty, so a first page passes null or "" with 0. A lastId of "e9" with lastRecordTime 0
        // sends no cursor and fetches the first page again.
        if (!TextUtils.isEmpty(lastId) && lastRecordTime != 0) {
            apiParams.putPostData("lastId", lastId);
            apiParams.putPostData("lastRecordTime", lastRecordTime);
        }
        asyncRequest(apiParams, SceneLogResBean.class, listener);
    }

    /**
     * Same paging rule as querySceneLogs, narrowed by an extra devId field.
     */
    public void querySceneLogsByDevice(long gid, String devId, long startTime, long endTime, int size, String lastId, long lastRecordTime, Business.ResultListener<SceneLogResBean> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_LOG_INFO_DEV_QUERY, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.setGid(gid);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("startTime", startTime);
        apiParams.putPostData("endTime", endTime);
        apiParams.putPostData("size", size);
        if (!TextUtils.isEmpty(lastId) && lastRecordTime != 0) {
            apiParams.putPostData("lastId", lastId);
            apiParams.putPostData("lastRecordTime", lastRecordTime);
        }
        asyncRequest(apiParams, SceneLogResBean.class, listener);
    }

    /**
     * Posts eventId, the time range and returnType unchanged, and parses the reply as a list of
     * SceneLogDetailBean.
     */
    public void querySceneLogDetail(long gid, String eventId, long startTime, long endTime, long returnType, Business.ResultListener<ArrayList<SceneLogDetailBean>> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_LOG_DETAIL_QUERY, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.setGid(gid);
        apiParams.putPostData("eventId", eventId);
        apiParams.putPostData("startTime", startTime);
        apiParams.putPostData("endTime", endTime);
        apiParams.putPostData("returnType", returnType);
        asyncArrayList(apiParams, SceneLogDetailBean.class, listener);
    }


    /**
     * The ids list is posted under the key roomIds.
     */
    public void queryFunctionIntersection(long gid, ArrayList<String> ids, Business.ResultListener<ArrayList<FunctionListBean>> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_FUNCTION_INTERSECTION, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.setGid(gid);
        apiParams.putPostData("roomIds", ids);
        asyncArrayList(apiParams, FunctionListBean.class, listener);
    }

    /**
     * Pages condition-side devices. The home id is sent both through setGid and as a gid body
     * field, roomId goes out as areaId, and sourceType is fixed to condition.
     */
    public void queryConditionDevices(long homeId, long roomId, String offsetKey, int limit, String category, Business.ResultListener<JSONObject> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_DEVICE_LIST_DUP, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.setGid(homeId);
        apiParams.putPostData("sourceType", "condition");
        apiParams.putPostData("gid", homeId);
        apiParams.putPostData("offsetKey", offsetKey);
        // a limit of 0 falls back to the default page size
        if (limit == 0) {
            limit = 20;
        }
        // Only a limit of exactly 0 is replaced, so a negative limit is posted as given. For
        // example, limit 0 sends 20 and limit 50 sends 50.
        apiParams.putPostData("limit", limit);
        apiParams.putPostData("areaId", roomId);
        apiParams.putPostData("category", category);
        asyncRequest(apiParams, listener);
    }

    /**
     * Identical to queryConditionDevices except that sourceType is fixed to action; both hand the
     * raw JSONObject reply to the listener.
     */
    public void queryActionDevices(long homeId, long roomId, String offsetKey, int limit, String category, Business.ResultListener<JSONObject> listener) {
        ApiParams apiParams = new ApiParams(LINKAGE_DEVICE_LIST_DUP, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.setGid(homeId);
        apiParams.putPostData("sourceType", "action");
        apiParams.putPostData("gid", homeId);
        apiParams.putPostData("offsetKey", offsetKey);
        // a limit of 0 falls back to the default page size
        if (limit == 0) {
            limit = 20;
        }
        apiParams.putPostData("limit", limit);
        apiParams.putPostData("areaId", roomId);
        apiParams.putPostData("category", category);
        asyncRequest(apiParams, listener);
    }
}
