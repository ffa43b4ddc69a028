/*
 * Fans area create, remove and info-change events out to the registered OnAreaChangeObserver
 * instances, in the order they were added. The copy-on-write list lets observers register or
 * unregister while an event is being delivered, because each loop walks a snapshot. onDestroy
 * drops all observers.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import com.tuya.smart.lighting.sdk.api.IAreaChangedTrigger;
import com.tuya.smart.lighting.sdk.api.OnAreaChangeObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AreaChangeTrigger implements IAreaChangedTrigger,Disposable{

    public final List<OnAreaChangeObserver> observers=new CopyOnWriteArrayList<>();

    /**
     * The contains check keeps an observer from being added twice, so it receives each event once.
     */
    public void addObserver(OnAreaChangeObserver observer){
        if (!observers.contains(observer)){
            observers.add(observer);
        }
    }

    public void removeObserver(OnAreaChangeObserver observer){
        if (observers.contains(observer)){
            observers.remove(observer);
        }
    }

    @Override
    public void onCreateArea(long gid, long parentId, SimpleAreaBean createdArea) {
        // With no observers the event is simply dropped.
        if (observers.size()<=0)return;
        for (OnAreaChangeObserver observer : observers) {
            observer.onCreateArea(gid, parentId,createdArea);
        }
    }

    @Override
    public void onRemoveArea(long gid, long parentId, long removedArea) {
        if (observers.size()<=0)return;
        for (OnAreaChangeObserver observer : observers) {
            observer.onRemoveArea(gid,parentId,removedArea);
        }
    }

    @Override
    public void onAreaInfoChanged(long gid,long areaId,SimpleAreaBean changedArea){
        if (observers.size()<=0)return;
        for (OnAreaChangeObserver observer : observers) {
            observer.onAreaInfoChanged(gid,areaId,changedArea);
        }
    }

    @Override
    public void onDestroy() {
        observers.clear();
    }
}
