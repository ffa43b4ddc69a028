/*
 * A serializable pair of a gwId string and an int sceneId, each a public field with a plain getter
 * and setter.
 */
package com.tuya.smart.home.sdk.bean.scene;

import java.io.Serializable;

/**
 * The scene group id allocated for a gateway.
 */
public class SceneIdBean implements Serializable {

    public String gwId;
    /**
     * A primitive int, so it reads 0 when never set.
     */
    public int sceneId;

    public String getGwId() {
        return gwId;
    }

    public void setGwId(String gwId) {
        this.gwId = gwId;
    }

    public int getSceneId() {
        return sceneId;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }
}
