/*
 * Delays reporting a successful group creation until the group is also known to
 * MicroCallActionManager. eventCreateGroupOperationResult either reports at once or parks the
 * operation id under the group id. eventGroupRecordDataReady later releases a parked entry through
 * the same callback with result 0. Failed results skip the wait.
 */
package com.daltedex.telecom.actionmanager.engine;

import com.daltedex.telecom.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.voip.engine.groupcall.GroupCallInterface;

import java.util.HashMap;

class CreateGroupCoordinator {
    private static final String TAG = "CreateGroupCoordinator";

    private final ICreateGroupActionCallback mCreateGroupActionCallback;
    /**
     * Keyed by group id. A second pending result for the same id overwrites the first, so only the
     * latest operation id is reported.
     */
    private final HashMap<String, OperationResultData> mPendingOperationDataMap;

    interface ICreateGroupActionCallback {
        void onGroupCreated(int operationId, int result, GroupCallInterface groupInterface);
    }

    private class OperationResultData {
        int operationId;
        GroupCallInterface groupCallInterface;
    }

    CreateGroupCoordinator(final ICreateGroupActionCallback createGroupActionCallback) {
        mCreateGroupActionCallback = createGroupActionCallback;
        //key：群Id,value: 对应的操作结果
        mPendingOperationDataMap = new HashMap<>();
    }

    void eventCreateGroupOperationResult(int operationId, int result, GroupCallInterface groupCallInterface) {
        // Any non-zero result counts as a failure and goes straight to the callback.
        // groupCallInterface is not dereferenced on this path, so it may be null here.
        if(result != 0) {
            mCreateGroupActionCallback.onGroupCreated(operationId, result, groupCallInterface);
            return;
        }

        String groupId = groupCallInterface.getGroupId();
        //先根据群Id，到MicroCallActionManager查询对应的群
        GroupCallInterface cacheGroup = MicroCallActionManager.getInst().getGroupCallInterface(groupId);

        //如果这个群没有存储到MicroCallActionManager中，说明群的数据还没同步过来
        if(cacheGroup == null) {
            OperationResultData operationResultData = new OperationResultData();
            operationResultData.operationId = operationId;
            operationResultData.groupCallInterface = groupCallInterface;
            //将以每个群Id为key,操作结果为value的数据给缓存起来
            mPendingOperationDataMap.put(groupId, operationResultData);
        } else if(groupCallInterface == cacheGroup) {
            mCreateGroupActionCallback.onGroupCreated(operationId, result, groupCallInterface);
        } else {
            TLog.w(TAG, "eventCreateGroupOperationResult: unexpected groupCallInterface, return!!!");
        }
    }

    void eventGroupRecordDataReady(final GroupCallInterface groupCallInterface) {
        String groupId = groupCallInterface.getGroupId();
        //等待群列表数据就绪之后，直接回调
        OperationResultData operationResultData = mPendingOperationDataMap.get(groupId);
        if(operationResultData != null) {
            // Reports the interface passed to this call, not the one stored earlier. The entry is
            // then removed, so a later ready event for the same group does not report twice.
            mCreateGroupActionCallback.onGroupCreated(operationResultData.operationId, 0, groupCallInterface);
            mPendingOperationDataMap.remove(groupId);
        }

    }

}
