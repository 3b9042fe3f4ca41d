/*
 * Starts group-call operations and routes each completion back to the listener that started it.
 * Each start method passes the request to the group delegate or to a GroupCallInterface, gets an
 * operation id back, and registers the listener under that id. onOperationEnd later looks the id
 * up, reports the result and drops the entry. One registered blocking activity is shared by all
 * operations and is told to finish on the first operation end after it is set. Without a delegate,
 * makeGroup and joinGroup return -1 and register nothing.
 */
package com.daltedex.telecom.actionmanager.groupcall;

import android.text.TextUtils;
import android.util.SparseArray;

import com.daltedex.telecom.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.telecom.actionmanager.miscellany.blockingoperation.BlockingOperationType;
import com.daltedex.telecom.actionmanager.miscellany.blockingoperation.IBlockingOperationActivity;
import com.daltedex.telecom.actionmanager.miscellany.blockingoperation.IBlockingOperationListener;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.voip.engine.groupcall.GroupCallInterface;
import com.daltedex.telecom.voip.engine.groupcall.GroupMemberInfo;
import com.daltedex.telecom.voip.engine.groupcall.IGroupOperationDelegate;

import java.util.HashSet;

public class GroupCallActionManager {
    private static final String TAG = "GroupCallActionManager";

    private static GroupCallActionManager sInstance;

    private GroupCallActionManager() {
    }

    public static synchronized GroupCallActionManager getInst() {
        if (sInstance == null) {
            sInstance = new GroupCallActionManager();
        }
        return sInstance;
    }

    private IGroupOperationDelegate mGroupOperationDelegate;
    private IBlockingOperationActivity mBlockingActivity;

    /**
     * Pending listeners keyed by operation id. An entry lives from onOperationStart until
     * onOperationEnd for the same id, and a repeated id replaces the earlier listener.
     */
    private SparseArray<IBlockingOperationListener> mOperationListeners = new SparseArray<>();

    public void setGroupOperationDelegate(IGroupOperationDelegate groupOperationDelegate) {
        this.mGroupOperationDelegate = groupOperationDelegate;
    }

    /**
     * Held until the next onOperationEnd of any operation, which notifies it once and then clears
     * it.
     */
    public void setBlockingActivity(IBlockingOperationActivity activity) {
        TLog.d(TAG, "setBlockingActivity");
        mBlockingActivity = activity;
    }

    /**
     * Removes a blank invitee id from the caller's own set, in place, before sending it. Returns
     * the delegate's operation id, or -1 when no delegate is set.
     */
    public int makeGroup(HashSet<String> inviteeIdSet, int callType, IBlockingOperationListener listener) {
        int operationId;
        if (mGroupOperationDelegate != null) {
            // Only the first null or empty id found is removed: the loop stops right after remove,
            // so the set is never iterated again after it changes.
            for (String id : inviteeIdSet) {
                if (TextUtils.isEmpty(id)) {
                    inviteeIdSet.remove(id);
                    break;
                }
            }
            operationId = mGroupOperationDelegate.makeGroup(inviteeIdSet, callType);
            onOperationStart(listener, operationId, BlockingOperationType.MAKE_GROUP);
        } else {
            TLog.w(TAG, "makeGroup: operationDelegate is null, return!!!");
            operationId = -1;
        }
        return operationId;
    }

    public int joinGroup(String groupId, IBlockingOperationListener listener) {
        int operationId;
        if (mGroupOperationDelegate != null) {
            operationId = mGroupOperationDelegate.joinGroup(groupId);
            onOperationStart(listener, operationId, BlockingOperationType.JOIN_GROUP);
        } else {
            TLog.w(TAG, String.format("joinGroup: groupId=[%s], operationDelegate is null, return!!!", groupId));
            operationId = -1;
        }
        return operationId;
    }

    /**
     * Finds the member whose userId equals the stored account user id and returns that member's
     * hasJoinedGroup flag. Returns false when the group is unknown or the account is not among its
     * members.
     */
    public boolean checkAlreadyInGroupOrNot(String groupId) {
        GroupCallInterface groupCallInterface = MicroCallActionManager.getInst().getGroupCallInterface(groupId);
        if (groupCallInterface != null) {
            HashSet<GroupMemberInfo> groupMembers = groupCallInterface.getAllMembers();
            for (GroupMemberInfo gmi : groupMembers) {
                if (com.daltedex.telecom.utils.TextUtils.equals(
                        PrefEssentialUtil.getKeyString("account_user_id", ""), gmi.userId)) {
                    return gmi.hasJoinedGroup;
                }
            }
        }
        return false;
    }

    /**
     * groupCallInterface is dereferenced directly, so it must not be null. The returned id is what
     * onOperationEnd must later receive for the listener to be called.
     */
    public int addGroupMembers(GroupCallInterface groupCallInterface, HashSet<String> userIdSet,
                               IBlockingOperationListener listener) {
        int operationId = groupCallInterface.addMembers(userIdSet);
        onOperationStart(listener, operationId, BlockingOperationType.ADD_GROUP_MEMBER);
        return operationId;
    }

    public int removeGroupMembers(GroupCallInterface groupCallInterface, HashSet<String> userIdSet,
                                  IBlockingOperationListener listener) {
        int operationId = groupCallInterface.removeMembers(userIdSet);
        onOperationStart(listener, operationId, BlockingOperationType.REMOVE_GROUP_MEMBER);
        return operationId;
    }

    public int setGroupName(GroupCallInterface groupCallInterface, String groupName,
                            IBlockingOperationListener listener) {
        int operationId = groupCallInterface.setGroupName(groupName);
        onOperationStart(listener, operationId, BlockingOperationType.SET_GROUP_NAME);
        return operationId;
    }

    /**
     * With a null listener nothing is stored and no start event is sent, but the operation has
     * already been issued.
     */
    private void onOperationStart(IBlockingOperationListener listener, int operationId, BlockingOperationType type) {
        if (listener != null) {
            mOperationListeners.put(operationId, listener);
            listener.onBlockingOperationStart(operationId, type);
        }
    }

    /**
     * Accepts any id; an id with no stored listener only dismisses the blocking activity.
     */
    public void onOperationEnd(String groupId, BlockingOperationType type, int operationId, int retCode) {
        TLog.d(TAG, String.format("onOperationEnd: type=[%s], operationId=[%d], retCode=[%d]", type, operationId, retCode));
        // The blocking activity is dismissed before the listener runs, whether or not this id had
        // a listener.
        stopBlockingOperationActivity();
        IBlockingOperationListener listener = mOperationListeners.get(operationId);
        if (listener != null) {
            listener.onBlockingOperationEnd(groupId, operationId, retCode);
            // Removing the entry after notifying means a second end for the same id finds no
            // listener and only logs.
            mOperationListeners.remove(operationId);
        }
    }

    private void stopBlockingOperationActivity() {
        TLog.d(TAG, String.format("stopBlockingOperationActivity: mBlockingActivity=[%s]", mBlockingActivity));
        if (mBlockingActivity != null) {
            mBlockingActivity.onBlockingOperationCompleted();
            // Cleared so that a later operation end does not notify the same activity again.
            mBlockingActivity = null;
        }
    }
}
