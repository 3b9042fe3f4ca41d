// Stands in for the native library baker behind com.daltedex.baker.BakerInstance (a Robolectric shadow of its
// native methods): the record store's bookkeeping. doInitializeNative keeps the callback and the record accessor
// (the app's SQLite store); applyPatch takes the patch text the baker server stand-in writes,
// {"created":[{"path","content"}],"updated":[...],"deleted":[{"path"}]}, writes it in one transaction through the
// accessor and reports the records created, updated and deleted; initiateRecordRemedy replaces all records
// with the patch's "created" ones and reports them remedied; the current revision is the last one applied;
// listRecordPaths and getRecordContent answer from the accessor.
package standin;

import com.daltedex.baker.BakerInstance;
import com.daltedex.baker.IBakerCallback;
import com.daltedex.baker.IRecordAccessor;
import com.daltedex.baker.RecordItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = BakerInstance.class, isInAndroidSdk = false)
public class ShadowBakerInstance {
    private static final Map<String, Long> REVISIONS = new ConcurrentHashMap<>();   // user -> revision applied
    @RealObject
    private BakerInstance real;
    private IBakerCallback callback;
    private IRecordAccessor accessor;
    private long revision;

    @Implementation
    protected boolean doInitializeNative(IBakerCallback bakerCallback, IRecordAccessor recordAccessor) {
        callback = bakerCallback;
        accessor = recordAccessor;
        return bakerCallback != null && recordAccessor != null;
    }

    @Implementation
    protected boolean doDeinitializeNative() {
        callback = null;
        accessor = null;
        return true;
    }

    @Implementation
    protected long getCurrentRecordVersion() { return revision; }

    /** The record revision a user's phone has applied last, or -1. */
    public static long revision(String userId) { return REVISIONS.getOrDefault(userId, -1L); }

    private void applied(long toVersion) {
        revision = toVersion;
        REVISIONS.put(real.getUserId(), toVersion);
    }

    @Implementation
    protected boolean applyPatch(long toVersion, String patchContent) {
        JsonObject patch = parse(patchContent);
        if (accessor == null || patch == null) return false;
        ArrayList<RecordItem> created = items(patch, "created"), updated = items(patch, "updated"), deleted = items(patch, "deleted");
        if (!accessor.executeTransaction(created, updated, deleted)) return false;
        applied(toVersion);
        if (!created.isEmpty()) callback.onRecordsCreated(created);
        if (!updated.isEmpty()) callback.onRecordsUpdated(updated);
        if (!deleted.isEmpty()) callback.onRecordsDeleted(deleted);
        return true;
    }

    @Implementation
    protected boolean initiateRecordRemedy(long toVersion, String patchContent) {
        JsonObject patch = parse(patchContent);
        if (accessor == null || patch == null || !accessor.deleteAllRecords()) return false;
        ArrayList<RecordItem> all = items(patch, "created");
        if (!accessor.executeTransaction(all, new ArrayList<>(), new ArrayList<>())) return false;
        applied(toVersion);
        callback.onRecordsRemedied(all);
        return true;
    }

    @Implementation
    protected String[] listRecordPaths(String requestPath) {
        ArrayList<RecordItem> found = new ArrayList<>();
        if (accessor == null || !accessor.listRecords(requestPath == null ? "" : requestPath, found)) return new String[0];
        return found.stream().map(r -> r.path).toArray(String[]::new);
    }

    @Implementation
    protected String getRecordContent(String requestPath) {
        StringBuilder content = new StringBuilder();
        return accessor != null && accessor.readRecord(requestPath, content) ? content.toString() : null;
    }

    private static JsonObject parse(String text) {
        try {
            JsonElement e = JsonParser.parseString(text == null ? "" : text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static ArrayList<RecordItem> items(JsonObject patch, String key) {
        ArrayList<RecordItem> out = new ArrayList<>();
        JsonArray a = patch.has(key) && patch.get(key).isJsonArray() ? patch.getAsJsonArray(key) : new JsonArray();
        for (JsonElement e : a) {
            JsonObject o = e.getAsJsonObject();
            out.add(new RecordItem(o.get("path").getAsString(), o.has("content") ? o.get("content").getAsString() : ""));
        }
        return out;
    }
}
