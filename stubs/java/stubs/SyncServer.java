package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the notes' sync server (test2.cards-sync.example), which can't be had here: it
 * keeps the notes of each account (its sync_id) and answers both rounds of the protocol that
 * mingli.sync.manager.SynchronizationManager speaks, so that the devices of one account exchange
 * their notes. Each device keeps its own local_id and event_id of a note.
 */
final class SyncServer {

    private static final class Account {
        final Map<String, JSONObject> records = new HashMap<>();
        final Map<String, Long> changed = new HashMap<>();
        final Map<String, Map<String, String[]>> devices = new HashMap<>();
        int lastId;
    }

    private final Map<String, Account> mAccounts = new HashMap<>();

    /** @return the answer to the request, or null for an unknown account. */
    synchronized JSONObject answer(JSONObject request) throws JSONException {
        JSONObject header = request.getJSONObject("header");
        String syncId = header.optString("sync_id");
        if (syncId.isEmpty()) {
            return null;
        }
        Account account = mAccounts.computeIfAbsent(syncId, id -> new Account());
        Map<String, String[]> device = account.devices.computeIfAbsent(header.getString("device_id"), id -> new HashMap<>());
        long now = System.currentTimeMillis() / 1000;
        if (header.getString("current_state").equals("2")) {
            JSONArray rows = request.optJSONArray("get_updated_records");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                store(account, device, rows.getJSONObject(i), now);
            }
            return new JSONObject().put("header", new JSONObject().put("current_state", 3).put("sync_time", now));
        }
        long syncTime = Long.parseLong(header.getString("sync_time"));
        JSONArray update = new JSONArray(), created = new JSONArray(), getUpdated = new JSONArray(),
                updateNew = new JSONArray(), deleted = new JSONArray();
        JSONArray known = request.getJSONArray("records");
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int i = 0; i < known.length(); i++) {
            JSONObject row = known.getJSONObject(i);
            String id = row.getString("id");
            seen.add(id);
            JSONObject stored = account.records.get(id);
            device.put(id, new String[]{row.getString("local_id"), device.containsKey(id) ? device.get(id)[1] : ""});
            boolean clientDeleted = row.getString("is_deleted").equals("1");
            if (stored == null || stored.getString("is_deleted").equals("1")) {
                if (!clientDeleted) {
                    deleted.put(new JSONObject().put("id", id));
                }
            } else if (clientDeleted) {
                stored.put("is_deleted", "1");
                account.changed.put(id, now);
            } else if (Long.parseLong(row.getString("update_time")) > syncTime) {
                getUpdated.put(new JSONObject().put("id", id));
            } else if (account.changed.get(id) > syncTime) {
                update.put(forDevice(stored, device.get(id)));
            }
        }
        JSONArray fresh = request.getJSONArray("new_records");
        for (int i = 0; i < fresh.length(); i++) {
            JSONObject row = fresh.getJSONObject(i);
            String id = account.records.containsKey(row.optString("id")) ? row.getString("id") : String.valueOf(++account.lastId);
            row.put("id", id);
            store(account, device, row, now);
            seen.add(id);
            updateNew.put(new JSONObject().put("local_id", row.getString("local_id")).put("id", id).put("local_status", "0"));
        }
        for (Map.Entry<String, JSONObject> entry : account.records.entrySet()) {
            if (!seen.contains(entry.getKey()) && entry.getValue().getString("is_deleted").equals("0")) {
                created.put(forDevice(entry.getValue(), new String[]{"0", ""}));
            }
        }
        return new JSONObject().put("header", new JSONObject().put("current_state", 1))
                .put("update_records", update).put("new_records", created).put("get_updated_records", getUpdated)
                .put("update_new_records", updateNew).put("deleted_records", deleted);
    }

    private static void store(Account account, Map<String, String[]> device, JSONObject row, long now) throws JSONException {
        String id = row.getString("id");
        device.put(id, new String[]{row.getString("local_id"), row.optString("event_id")});
        account.records.put(id, new JSONObject(row.toString()));
        account.changed.put(id, now);
    }

    /** The stored note with this device's own local_id and event_id. */
    private static JSONObject forDevice(JSONObject stored, String[] local) throws JSONException {
        JSONObject row = new JSONObject(stored.toString());
        row.put("local_id", local[0]).put("event_id", local[1]).put("local_status", "0");
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            row.put(key, String.valueOf(row.get(key)));
        }
        return row;
    }
}
