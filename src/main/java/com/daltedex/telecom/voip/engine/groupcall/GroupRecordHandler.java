/*
 * Keeps a cache of parsed group info, keyed by record path, and keeps it in step with the group
 * record changes it is told about. onInitialize fills the cache from the data provider and
 * onDeinitialize empties it. Each create, update or delete batch is turned into group ids, or into
 * lists of previous and current info, and handed to GroupRecordComparator, which also holds the
 * registered callbacks. The order against the cache matters: created groups reach the comparator
 * before they are cached, updates read the old info before overwriting it, and deleted groups are
 * told to the comparator before they leave the cache.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import com.daltedex.andesbaker.AndesBakerRecord;
import com.daltedex.andesbaker.BakerRecordType;
import com.daltedex.andesbaker.IBakerDataProvider;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.voip.baker.IBakerRecordHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GroupRecordHandler implements IBakerRecordHandler {

    private static final String TAG = "GroupRecordHandler";

    /**
     * Source of the stored group ids and raw record content, read at initialize and on every cache
     * miss.
     */
    private final IBakerDataProvider mBakerDataProvider;
    /**
     * A group absent from this map is treated as new by onRecordsRemedied.
     */
    private final HashMap<String, GroupBasicInfo> mGroupBasicInfoMap; // <GroupId, GroupBasicInfo>
    private final GroupRecordComparator mGroupRecordComparator;

    /**
     * Nothing is loaded here; the cache stays empty until onInitialize runs.
     */
    public GroupRecordHandler(IBakerDataProvider bakerInfoProvider) {
        mBakerDataProvider = bakerInfoProvider;
        mGroupBasicInfoMap = new HashMap<>();
        mGroupRecordComparator = new GroupRecordComparator();
    }

    ////////////////////// Public Interfaces ////////////////////////

    public void registerRecordChangeCallback(IGroupRecordCallbackForInternal recordCallback) {
        mGroupRecordComparator.registerRecordChangeCallback(recordCallback);
    }

    public void unregisterRecordChangeCallback(IGroupRecordCallbackForInternal recordCallback) {
        mGroupRecordComparator.unregisterRecordChangeCallback(recordCallback);
    }

    public void setGroupCoreLifeCycleCallback(ICoreWrapperLifeCycleCallback coreWrapperLifeCycleCallback) {
        mGroupRecordComparator.setGroupCoreLifeCycleCallback(coreWrapperLifeCycleCallback);
    }

    /**
     * Reads the provider directly, not the cache, so the result can hold ids that have not been
     * cached yet.
     */
    public ArrayList<String> getAllGroupIds() {
        return mBakerDataProvider.getAllGroupIds();
    }

    //////////////////// Override Methods of IBakerRecordHandler ////////////////////

    @Override
    public BakerRecordType getRecordType() {
        return BakerRecordType.GROUP;
    }

    @Override
    public void onInitialize() {
        // On a first run the cache is empty, so each lookup parses the provider's stored content;
        // an id that is already cached keeps its cached value.
        ArrayList<String> groupIds = mBakerDataProvider.getAllGroupIds();

        // Parse all records stored before into GroupBasicInfo Map
        for (String groupId : groupIds) {
            mGroupBasicInfoMap.put(groupId, getGroupBasicInfo(groupId));
        }
    }

    @Override
    public void onDeinitialize() {
        // Once cleared, lookups fall back to the provider, and a later remedy treats every record
        // as newly created.
        mGroupBasicInfoMap.clear();
    }


    /**
     * Corruption reports are ignored by this handler.
     */
    @Override
    public void onReportDataCorrupted(long fromVersion, long toVersion) {

    }

    @Override
    public void onRecordsCreated(ArrayList<AndesBakerRecord> createdRecords) {
        // Only null is rejected; an empty list still reaches the comparator as an empty id list.
        if (createdRecords == null) {
            TLog.w(TAG, "onRecordsCreated: createdRecords is null, return!!!");
            return;
        }

        TLog.d(TAG, String.format("onRecordsCreated: createdRecords=[%s]", createdRecords.toString()));

        // Handle all created group records
        ArrayList<String> createdGroupIds = new ArrayList<>();
        for (AndesBakerRecord recordItem : createdRecords) {
            // The record path serves as the group id, both here and as the cache key.
            createdGroupIds.add(recordItem.path);
        }

        // The comparator runs before the new entries are cached, so during this call the created
        // ids are not yet in mGroupBasicInfoMap.
        mGroupRecordComparator.onGroupsCreated(createdGroupIds);

        HashMap<String, GroupBasicInfo> groupBasicInfoHashMap = new HashMap<>();

        for (AndesBakerRecord recordItem : createdRecords) {
            // If a path appears twice in the batch, the later record's content wins.
            groupBasicInfoHashMap.put(recordItem.path, BakerInfoParser.parseFromJsonStr(recordItem.content));
        }

        mGroupBasicInfoMap.putAll(groupBasicInfoHashMap);
    }

    @Override
    public void onRecordsUpdated(ArrayList<AndesBakerRecord> updatedRecords) {
        if (updatedRecords == null) {
            TLog.w(TAG, "onRecordsUpdated: updatedRecords is null, return!!!");
            return;
        }

        TLog.d(TAG, String.format("onRecordsUpdated: updatedRecords=[%s]", updatedRecords.toString()));

        // Handle all updated group records
        ArrayList<GroupBasicInfo> currentInfos = new ArrayList<>();
        ArrayList<GroupBasicInfo> prevInfos = new ArrayList<>();

        for (AndesBakerRecord recordItem : updatedRecords) {
            // The previous info must be read before the put below, or it would equal the current
            // info; an uncached path falls back to the provider's content.
            prevInfos.add(getGroupBasicInfo(recordItem.path));

            GroupBasicInfo currentGroupInfo = BakerInfoParser.parseFromJsonStr(recordItem.content);
            // prevInfos and currentInfos stay index-aligned, one pair per record; a duplicated
            // path sees the first copy's new info as its previous one.
            currentInfos.add(currentGroupInfo);

            mGroupBasicInfoMap.put(recordItem.path, currentGroupInfo);
        }

        mGroupRecordComparator.onGroupsUpdated(prevInfos, currentInfos);
    }

    @Override
    public void onRecordsDeleted(ArrayList<AndesBakerRecord> deletedRecords) {
        if (deletedRecords == null) {
            TLog.w(TAG, "onRecordsDeleted: deletedRecords is null, return!!!");
            return;
        }

        TLog.d(TAG, String.format("onRecordsDeleted: deletedRecords=[%s]", deletedRecords.toString()));

        // Handle all deleted group records
        ArrayList<String> deletedGroupIds = new ArrayList<>();
        for (AndesBakerRecord recordItem : deletedRecords) {
            deletedGroupIds.add(recordItem.path);
        }

        // The comparator is told before removal, so the deleted groups' cached info can still be
        // looked up during this call.
        mGroupRecordComparator.onGroupsDeleted(deletedGroupIds);

        // clear group basic info map
        for (AndesBakerRecord recordItem : deletedRecords) {
            // Removing a path that was never cached has no effect.
            mGroupBasicInfoMap.remove(recordItem.path);
        }
    }

    @Override
    public void onRecordsRemedied(ArrayList<AndesBakerRecord> remediedRecords) {
        if (remediedRecords == null) {
            TLog.w(TAG, "onRecordsRemedied: remediedRecords is null, return!!!");
            return;
        }

        TLog.d(TAG, String.format("onRecordsRemedied: remediedRecords=[%s]", remediedRecords.toString()));

        // Divide records which created/updated before
        ArrayList<AndesBakerRecord> addedGroupRecords = new ArrayList<>();
        ArrayList<AndesBakerRecord> updatedGroupRecords = new ArrayList<>();
        for (AndesBakerRecord record : remediedRecords) {
            // A path that is not cached counts as created; a cached one counts as updated.
            if (!mGroupBasicInfoMap.containsKey(record.path)) {
                addedGroupRecords.add(record);
            } else {
                updatedGroupRecords.add(record);
            }
        }

        // Build records for known groups missing from the remedied list
        ArrayList<AndesBakerRecord> deletedGroupRecords = new ArrayList<>();
        // Each cached id is checked against the whole remedied list. For example, cache {A,B} with
        // remedied [B,C] makes C created, B updated and A deleted.
        for (Map.Entry<String, GroupBasicInfo> entry : mGroupBasicInfoMap.entrySet()) {
            boolean isDeleted = true;
            for (AndesBakerRecord record : remediedRecords) {
                if (TextUtils.equals(record.path, entry.getKey())) {
                    isDeleted = false;
                }
            }

            if (isDeleted) {
                // The synthetic record sets only path, which is the only field onRecordsDeleted
                // reads.
                AndesBakerRecord record = new AndesBakerRecord();
                record.path = entry.getKey();
                deletedGroupRecords.add(record);
            }
        }

        // Remedy added/updated/deleted call group records
        if (!addedGroupRecords.isEmpty()) {
            onRecordsCreated(addedGroupRecords);
        }
        if (!updatedGroupRecords.isEmpty()) {
            onRecordsUpdated(updatedGroupRecords);
        }
        if (!deletedGroupRecords.isEmpty()) {
            onRecordsDeleted(deletedGroupRecords);
        }
    }


    /**
     * On a hit, returns the cached value. On a miss, it parses the provider content without
     * storing the result, so repeated misses re-read the provider each time.
     */
    public GroupBasicInfo getGroupBasicInfo(String groupId) {
        GroupBasicInfo info;
        if (mGroupBasicInfoMap.containsKey(groupId)) {
            info = mGroupBasicInfoMap.get(groupId);
        } else {
            String groupFileContent = mBakerDataProvider.getGroupRecordContent(groupId);
            info = BakerInfoParser.parseFromJsonStr(groupFileContent);
        }
        return info;
    }
}
