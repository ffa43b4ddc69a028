/*
 * Saves the devices recorded in each FilterGroup's remove-success map to the target area, then
 * hands the same list to the next step. transferGroups copies the list, and processGroups consumes
 * the copy head first. It calls itself again only after every save request for the head group has
 * answered, so groups are handled one at a time while the entries of one group run together.
 * Failed saves mark devices with error type 30 and are reported to the transfer listener.
 * Successful saves are recorded on the group and announced to area observers with the area's
 * current name.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import com.tuya.smart.interior.api.ILightingPlugin;
import com.tuya.smart.lighting.sdk.api.ILightingAreaPlugin;
import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AreaDeviceMover extends TransferStep<List<FilterGroup>> {


    public AreaDeviceMover(long homeId, long areaId, List<String> devIds,
                           DefaultDeviceTransferListener transferListener) {
        super(homeId, areaId, devIds,transferListener);
    }

    @Override
    public void onCleanup() {
    }

    @Override
    public int execute(List<FilterGroup> filterGroups) {
        return transferGroups(filterGroups);
    }

    public int transferGroups(final List<FilterGroup> filterGroups) {
        // Kept in the shared field because processGroups later passes this original list, not the
        // drained copy, to the next step.
        this.filterGroups = filterGroups;
        // With nothing to move, the next step is run directly and STATE_PASS_ON is returned; a
        // next step must already be set, since the result of getNextStep is dereferenced.
        if (filterGroups == null || filterGroups.size() <= 0) {
            TransferStep nextStep = getNextStep();
            nextStep.execute(filterGroups);
            return TransferStep.STATE_PASS_ON;
        } else {
            try {
                // The copy is drained by processGroups, which leaves the caller's list intact.
                // Exceptions thrown before the first asynchronous call are printed, and STATE_DONE
                // is still returned.
                processGroups(new ArrayList<>(filterGroups));
            } catch (Exception e){
                e.printStackTrace();
            }
            return TransferStep.STATE_DONE;
        }
    }

    private void processGroups(final ArrayList<FilterGroup> groups){
        if(groups.size() <= 0){
            TransferStep nextStep = getNextStep();
            nextStep.execute(filterGroups);
            return;
        }

        final FilterGroup filterGroup = groups.get(0);
        // Groups with no remove-success entries have nothing to save and are dropped at once.
        if(filterGroup == null || filterGroup.getRemoveSuccessDeviceBeans() == null
                || filterGroup.getRemoveSuccessDeviceBeans().size() <= 0){
            groups.remove(filterGroup);
            processGroups(groups);

            return;
        }

        Iterator<Map.Entry<Long, List<ComplexDeviceBean>>> iterator = filterGroup.getRemoveSuccessDeviceBeans().entrySet().iterator();
        // A one-element array lets the callbacks decrement a shared counter. For a map with three
        // entries it starts at 3, and the group advances only after the third answer, whether
        // success or failure.
        final int[] count = {filterGroup.getRemoveSuccessDeviceBeans().size()};

        while (iterator.hasNext()) {
            Map.Entry<Long, List<ComplexDeviceBean>> subEntry = iterator.next();
            final List<ComplexDeviceBean> devices = subEntry.getValue();
            final List<String> deviceIds = collectDevIds(devices);

            AreaBusiness areaBusiness = new AreaBusiness();

            areaBusiness.saveDeviceRooms(homeId, areaId, deviceIds, new Business.ResultListener<Boolean>() {
                @Override
                public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                    if(devices != null) {
                        for(ComplexDeviceBean deviceBean : devices) {
                            if(deviceBean == null) {
                                continue;
                            }
                            deviceBean.setErrorType(30);
                        }
                    }

                    transferListener.saveDevicesToNewAreaError(areaId,
                            deviceIds, businessResponse.getErrorMsg(), businessResponse.getErrorMsg());
                    // Failures count toward completion too, so a failed save does not stall the
                    // remaining groups.
                    count[0]--;
                    if(count[0] <= 0) {
                        groups.remove(filterGroup);
                        processGroups(groups);

                    }
                }

                @Override
                public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                    filterGroup.addTransfer2NewAreaDevIds(deviceIds);

                    ILightingAreaPlugin areaPlugin = PluginManager.service(ILightingAreaPlugin.class);
                    ILightingPlugin lightingPlugin = PluginManager.service(ILightingPlugin.class);
                    if(areaPlugin != null) {
                        String name = "";
                        if(lightingPlugin != null) {
                            // The area name stays empty when the lighting plugin or the area info
                            // is missing. Observers are skipped entirely only when the area plugin
                            // is absent.
                            SimpleAreaBean areaBean = lightingPlugin.getAreaDisposeInstance().getCurrentAreaInfo(areaId);
                            if(areaBean != null) {
                                name = areaBean.getName();
                            }
                        }
                        areaPlugin.getAreaObserverManager().getDeviceAreaTrigger()
                                .onDeviceAreaChanged(deviceIds, name, areaId);
                    }

                    count[0]--;
                    if(count[0] <= 0) {
                        groups.remove(filterGroup);
                        processGroups(groups);
                    }
                }

            });
        }
    }


}
