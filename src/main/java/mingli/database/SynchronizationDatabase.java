package mingli.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import velsatro.app.Application;

import mingli.datetime.DateTime;
import mingli.sync.record.Record;
import mingli.sync.shared.Const;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for interacting with Records database table.
 * Singleton class.
 *
 */
public class SynchronizationDatabase {


    /**
     * Database name.
     */
    private final static String DB_NAME = "records";


    /**
     * Database version.
     */
    private final static int DB_VERSION = 1;


    /**
     * Database table.
     */
    private final static String RECORDS_TABLE_NAME = "records";


    /**
     * Class instance.
     */
    private static SynchronizationDatabase mInstance = null;


    /**
     * Database helper for shared access to database.
     */
    private DatabaseHelper mHelper;


    /**
     * Returns singleton instance of class.
     * @return          instance
     */
    public synchronized static SynchronizationDatabase getInstance(){
        // Created lazily under the class lock. If the helper cannot be built, mInstance stays
        // null, this call returns null, and the next call tries again.
        if (mInstance == null){
            DatabaseHelper dbHelper = null;
            
            try{
                // Looks up a raw resource named like the table; getIdentifier returns 0 when no
                // such resource exists.
                int resId = Application.context().getResources().getIdentifier(RECORDS_TABLE_NAME, "raw", Application.context().getPackageName());
                
                dbHelper = DatabaseHelper.factory(Application.context(), DB_NAME, resId, DB_VERSION);
            }
            catch (Exception e){
                
            }
            
            if (dbHelper != null){
                mInstance = new SynchronizationDatabase(dbHelper);
            }
        }
        
        return mInstance;
    }

    
    /**
     * Class constructor.
     * @param helper		database helper
     */
    public SynchronizationDatabase(DatabaseHelper helper){

        mHelper = helper;
    }


    /**
     * Stored records list.
     */
    private ArrayList<Record> mRecords;
    
    
    /**
     * Batch insert enabled. Disables fetch query on insert.
     */
    private boolean mIsBatch;


    /**
     * Gets stored records. Pro-only records are skipped unless the app is Almanac Pro.
     * Note that records list must be insync with db!
     * @return                  list of records
     */
    public ArrayList<Record> getRecords(){

        // Loads the cache on first use. Each write method below refetches it to keep it in step
        // with the table.
        if (mRecords == null){
            fetchAllRecordsExceptDeleted();
        }
        
        ArrayList<Record> records = null;
        
        // The pro build receives the cached list itself. Other builds receive a filtered copy, so
        // changes to that copy never reach the cache.
        if (Application.instance().isAlmanacPro() == true){
            records = mRecords;
        }
        else{
            records = new ArrayList<Record>();
            
            for(Record r : mRecords){
                if (r.isProOnly() == false){
                    records.add(r);
                }
            }
        }
        
        return records;
    }
    
    
    /**
     * Inserts list of records into db.
     * @param records               list of records
     */
    public void insertRecords(ArrayList<Record> records){
        
        // Disable fetch query on each insert.
        mIsBatch = true;
        
        // With mIsBatch set, insertRecord skips its own refetch. The single fetch after the loop
        // refreshes the cache once for the whole list.
        for(Record r : records){
            insertRecord(r);
        }

        fetchAllRecordsExceptDeleted();
        
        mIsBatch = false;
    }


    /**
     * Inserts passed record into db.
     * @param record                record object
     */
    public void insertRecord(Record record){
        
        // Get fields and values for insertion.
        LinkedHashMap<String, String> argsDict = record.getInsertArguments();
        
        // Merge column names into comma separated string.
        String columnNames = joinArrayToString(argsDict.keySet().toArray());
        
        StringBuffer placeholder = new StringBuffer();
        
        // Create string holder for statement arguments.
        for(int i = 0; i < argsDict.size(); i++){
            // One "?" per column with no trailing comma, so three arguments give "?,?,?". The
            // values below come from the same LinkedHashMap and line up with the column names.
            String p = i != argsDict.size() - 1 ? "?," : "?";
            
            placeholder.append(p);
        }
        
        // Build query.
        String query = String.format("insert into %s (%s) values (%s)", RECORDS_TABLE_NAME, columnNames, placeholder);
        
        // Execute insertion. 
        executeUpdateQuery(query, argsDict.values().toArray(new String[0]));
        
        // Fetch data only if batch insert disabled.
        if (mIsBatch == false){
            fetchAllRecordsExceptDeleted();    
        }
    }


    /**
     * Mark record as deleted.
     * @param record                record
     */
    public void markRecordAsDeleted(Record record){
        
        // Build query.
        String query = String.format("update %s set %s=%s where %s=%s", RECORDS_TABLE_NAME, "is_deleted", Const.KEY_RECORD_IS_DELETED_YES, "local_id", record.getLocalId());
        
        // The flag and local id are formatted into the SQL text rather than bound.
        executeUpdateQuery(query, null);

        fetchAllRecordsExceptDeleted();
    }


    /**
     * Delete records for specified field and its value.
     * @param fieldName             field name
     * @param fieldValue            field value
     */
    public void deleteRecords(String fieldName, int fieldValue){
        
        // Delete records for specified field name.
        String query = String.format("delete from %s where %s = %s", RECORDS_TABLE_NAME, fieldName, fieldValue);
        
        // The field name is placed into the SQL text as given, followed by the int value.
        executeUpdateQuery(query, null);

        fetchAllRecordsExceptDeleted();
    }


    /**
     * Deletes records whose ids are listed in passed array.
     * @param records               objects holding record ids
     */
    public void deleteRecords(JSONArray records){

        
        // Null or empty input returns before any statement or refetch.
        if (records == null || records.length() == 0){
            
            return;
        }
        
        ArrayList<String> values = new ArrayList<String>();
        
        for(int i = 0; i < records.length(); i++){
            
            try {
                JSONObject object = records.getJSONObject(i);
                // An entry without "id" is logged and skipped, so the placeholder count below
                // follows the ids collected, not the array length.
                String id = object.getString("id");

                values.add(id);
            } catch (JSONException e) {
                
                e.printStackTrace();
            }
        }
        
        // Delete records with listed ids.
        String query = String.format("delete from %s where %s in (%s)", RECORDS_TABLE_NAME, "id", createPlaceholderString(values.size()));
        
        executeUpdateQuery(query, values.toArray(new String[0]));

        fetchAllRecordsExceptDeleted();
    }


    /**
     * Delete all records.
     */
    public void deleteAllRecords(){

        // Delete all records.
        String query = String.format("delete from %s", RECORDS_TABLE_NAME);

        executeUpdateQuery(query, null);

        fetchAllRecordsExceptDeleted();
    }


    /**
     * Updates passed records with their own data.
     * @param records               records data
     */
    public void updateRecords(ArrayList<Record> records){

        // Disable fetch query on each update.
        mIsBatch = true;
        
        // A null list skips the updates but still refreshes the cache.
        if (records != null){
            
            for(Record r : records){
                // Each record is matched on "id" when its remote id is nonzero, otherwise on
                // "local_id". For example, remote id 0 and local id 5 give where local_id=5.
                updateRecord(r);
            }
        }

        fetchAllRecordsExceptDeleted();
        
        mIsBatch = false;
    }


    /**
     * Updates passed record.
     * @param record               	record data
     */
    public void updateRecord(Record record){

        // Get values to update.
        LinkedHashMap<String, String> updateArgs = record.getUpdateArguments();
        
        // Create update statement query.
        String query = String.format("update %s set %s where %s=%s", RECORDS_TABLE_NAME, joinHashMapToPlaceholderString(updateArgs), record.getRemoteId() != 0 ? "id" : "local_id", record.getRemoteId() != 0 ? record.getRemoteId() : record.getLocalId());

        // Update data in database.
        executeUpdateQuery(query, updateArgs.values().toArray(new String[0]));

        // Fetch data only if batch disabled.
        if (mIsBatch == false){
            fetchAllRecordsExceptDeleted();
        }
    }
    
    
    /**
     * Sets local status field of all records with specified value.
     * @param status                new status
     */
    public void updateAllRecordsLocalStatusWithStatus(int status){
        
        String query = String.format("update %s set %s=%s", RECORDS_TABLE_NAME, "local_status", status);

        executeUpdateQuery(query, null);

        fetchAllRecordsExceptDeleted();
    }


    /**
     * Updates all records with own data and where clause.
     * @param whereField            field used in where clause
     * @param fieldsData            fields data
     */
    public void updateRecords(String whereField, JSONArray fieldsData){

        // Disable fetch query on each update.
        mIsBatch = true;
        
        // Iterate through all passed values.
        for(int i = 0; i < fieldsData.length(); i++){
            try {

                JSONObject object = fieldsData.getJSONObject(i);

                // Update row for every passed value.
                updateRecord(whereField, object);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        // One fetch after the batch refreshes the cache for the whole list.
        mIsBatch = false;
        fetchAllRecordsExceptDeleted();
    }


    /**
     * Update record values.
     * @param fieldToWhereValue     key whose value is matched against local id
     * @param fieldsToSet           data to set
     */
    public void updateRecord(String fieldToWhereValue, JSONObject fieldsToSet){

        try {
            ArrayList<String> args = new ArrayList<String>();

            // The set clause is built first and fills args with the values in key order. The where
            // value is appended afterwards so it matches the final "?". For example,
            // {"local_id":"7","name":"A"} keyed by "local_id" gives set "local_id"=?,"name"=?
            // where local_id=?, with args ["7","A","7"].
            String query = String.format("update %s set %s where %s=?", RECORDS_TABLE_NAME, joinJSONObjectToPlaceholderString(fieldsToSet, args), "local_id");

            // The where key must be present in fieldsToSet. If it is missing, getString throws and
            // the update is never executed.
            args.add(fieldsToSet.getString(fieldToWhereValue));

            executeUpdateQuery(query, args.toArray(new String[0]));
            
            // Fetch data only if batch disabled.
            if (mIsBatch == false){
                fetchAllRecordsExceptDeleted();    
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Updates event ids for passed records.
     * @param records               list of records
     */
    public void updateEventIds(ArrayList<Record> records){
        
        for(Record r : records){
            // Event id and local id are formatted into the SQL text rather than bound.
            String query = String.format("update %s set %s=%s where %s=%s", RECORDS_TABLE_NAME, "event_id", r.getEventId(), "local_id", r.getLocalId());

            executeUpdateQuery(query, null);
        }

        fetchAllRecordsExceptDeleted();
    }


    /**
     * Gets all records and fetches only listed fields of them.
     * @param fields              fields to fetch
     * @param exceptNewRecords      true index will exclude any unsaved record on server
     * @return                      fields and values pairs
     */
    public JSONArray fetchAllRecordsFields(String[] fields, boolean exceptNewRecords){

        String exceptNewCardsString = "";
        
        if (exceptNewRecords == true){
            // Rows with the created status are the ones fetchNewRecords returns.
            exceptNewCardsString = String.format("%s!=%s", "local_status", Const.KEY_RECORD_STATUS_CREATED);
        }
        else{
            // "where 1" matches every row, so one query format serves both cases.
            exceptNewCardsString = "1";
        }
        
        // Get fields as comma separated string.
        String query = String.format("select %s from %s where %s", joinArrayToString(fields), RECORDS_TABLE_NAME, exceptNewCardsString);
        
        // Execute read-only query.
        Cursor cursor = executeFetchQuery(query, null);
        
        JSONArray allRecords = new JSONArray();

        while (cursor.moveToNext()){
            
            JSONObject record = new JSONObject();

            for(String s : fields){
                
                try {
                    // Each requested field must be a column of the query result, since
                    // getColumnIndex returns -1 for an unknown name.
                    record.put(s, cursor.getString(cursor.getColumnIndex(s)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            allRecords.put(record);
        }

        cursor.close();

        return allRecords;
    }


    /**
     * Gets all records not marked as deleted from the database and sorts them.
     */
    public ArrayList<Record> fetchAllRecordsExceptDeleted(){
        
        // Get all records, excluding records that are marked for deletion.
        String query = String.format("select * from %s where %s = %s", RECORDS_TABLE_NAME, "is_deleted", Const.KEY_RECORD_IS_DELETED_NO);

        // The cache is replaced by a new list, so a list handed out earlier by getRecords keeps
        // its old contents.
        mRecords = new ArrayList<Record>();
        
        // Get all records as json array
        JSONArray results = fetchRecordsAsJSONArray(query);
        
        for(int i = 0; i < results.length(); i++){
            try {
                // Add every record in array as separate class object.
                mRecords.add(new Record(results.getJSONObject(i)));
            } catch (JSONException e) {
                // A row from which no Record can be built is logged and left out.
                e.printStackTrace();
            }
        }
        
        // Sort by birth date.
        Collections.sort(mRecords, new Comparator<Record>(){
            // Resulting order is month descending. Within a month, MONTH-flagged records come
            // ahead of DAY- or HOUR-flagged ones, then day descending, then buttons state
            // descending, then the earlier hour first. Years are never compared, so records from
            // different years interleave by month and day.
            @Override
            public int compare(Record lhs, Record rhs) {
                // -1 - less than, 1 - greater than, 0 - equal, all inversed for descending
                
                int value = -1;
                
                // The stored time is in seconds. 1000L keeps the product in long: 1,000,000,000 s
                // becomes 1,000,000,000,000 ms, beyond int range.
                DateTime lhsDate = new DateTime(lhs.getBaziHourDate() * 1000L, false);
                DateTime rhsDate = new DateTime(rhs.getBaziHourDate() * 1000L, false);
                
                // A month difference only sets the value. Every later check requires equal months,
                // so this result is the one returned.
                if (lhsDate.getMonth() > rhsDate.getMonth()){
                    value = -1;
                }
                else if (lhsDate.getMonth() < rhsDate.getMonth()){
                    value = 1;
                }
                
                if (lhsDate.getMonth() == rhsDate.getMonth()){
                    // When a record carries both bits, the first matching test here decides.
                    if ((lhs.getButtonsState() & Record.CalendarButtonsState.MONTH.value()) == Record.CalendarButtonsState.MONTH.value() &&
                        (rhs.getButtonsState() & Record.CalendarButtonsState.DAY.value()) == Record.CalendarButtonsState.DAY.value()){
                        
                        value = -1;
                        
                        return value;
                    }
                    else if ((lhs.getButtonsState() & Record.CalendarButtonsState.DAY.value()) == Record.CalendarButtonsState.DAY.value() &&
                             (rhs.getButtonsState() & Record.CalendarButtonsState.MONTH.value()) == Record.CalendarButtonsState.MONTH.value()){
                        
                        value = 1;
                        
                        return value;
                    }
                }
                
                if (lhsDate.getMonth() == rhsDate.getMonth()){
                    if ((lhs.getButtonsState() & Record.CalendarButtonsState.MONTH.value()) == Record.CalendarButtonsState.MONTH.value() &&
                        (rhs.getButtonsState() & Record.CalendarButtonsState.HOUR.value()) == Record.CalendarButtonsState.HOUR.value()){
                        
                        value = -1;
                        
                        return value;
                    }
                    else if ((lhs.getButtonsState() & Record.CalendarButtonsState.HOUR.value()) == Record.CalendarButtonsState.HOUR.value() &&
                             (rhs.getButtonsState() & Record.CalendarButtonsState.MONTH.value()) == Record.CalendarButtonsState.MONTH.value()){
                        
                        value = 1;
                        
                        return value;
                    }
                }
                
                if (lhsDate.getMonth() == rhsDate.getMonth()){
                    if (lhsDate.getDay() > rhsDate.getDay()){
                        value = -1;
                        
                        return value;
                    }
                    else if (lhsDate.getDay() < rhsDate.getDay()){
                        value = 1;
                        
                        return value;
                    }
                }
                
                // Reached only with equal month and day and no flag-based decision; the larger
                // buttons-state value comes first.
                if (lhsDate.getMonth() == rhsDate.getMonth() && lhsDate.getDay() == rhsDate.getDay()){
                    if (lhs.getButtonsState() > rhs.getButtonsState()){
                        value = -1;
                        
                        return value;
                    }
                    else if (lhs.getButtonsState() < rhs.getButtonsState()){
                        value = 1;
                        
                        return value;
                    }
                }

                // With month, day and state all equal, a later hour sorts after, an earlier one
                // before, and the same hour counts as equal.
                if (lhsDate.getMonth() == rhsDate.getMonth() && lhsDate.getDay() == rhsDate.getDay() && lhs.getButtonsState() == rhs.getButtonsState() && lhsDate.getHours() > rhsDate.getHours()){
                    value = 1;
                }
                else if (lhsDate.getMonth() == rhsDate.getMonth() && lhsDate.getDay() == rhsDate.getDay() && lhs.getButtonsState() == rhs.getButtonsState() && lhsDate.getHours() == rhsDate.getHours()){
                    value = 0;
                }

                return value;
            }
        });
        
        return mRecords;
    }


    /**
     * Fetches only records marked as new.
     * @return                  new records
     */
    public JSONArray fetchNewRecords(){
        
        String query = String.format("select * from %s where %s = %s and %s = %s", RECORDS_TABLE_NAME, "local_status", Const.KEY_RECORD_STATUS_CREATED, "is_deleted", Const.KEY_RECORD_IS_DELETED_NO);

        JSONArray newRecords = fetchRecordsAsJSONArray(query);

        return newRecords;
    }


    /**
     * Fetch records for filter fields and values.
     * @param fieldName             field name
     * @param fieldValues           field values
     */
    public JSONArray fetchRecords(String fieldName, ArrayList<String> fieldValues){

        // fieldName goes into the SQL text; the values are bound, one "?" each.
        String query = String.format("select * from %s where %s in (%s)", RECORDS_TABLE_NAME, fieldName, createPlaceholderString(fieldValues.size()));
        
        JSONArray records = fetchRecordsAsJSONArray(query, fieldValues.toArray(new String[0]));
        
        return records;
    }


    /**
     * Fetch all records as json array using passed query and arguments.
     * @param query         select query
     * @param selectionArgs string arguments
     * @return              records as json array
     */
    private JSONArray fetchRecordsAsJSONArray(String query, String[] selectionArgs){

        // Execute read-only query.
        Cursor c = executeFetchQuery(query, selectionArgs);
        
        JSONArray allRecords = new JSONArray();

        while (c.moveToNext()){
            JSONObject record = new JSONObject();

            for(int i = 0; i < c.getColumnCount(); i++){

                try {
                    // Every column is read as a string, so numbers come back as strings. A SQL
                    // NULL yields null, and JSONObject.put with a null value removes the key, so
                    // such columns are absent from the object.
                    record.put(c.getColumnName(i), c.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            allRecords.put(record);
        }

        c.close();

        return allRecords;        
    }


    /**
     * Fetch all records as json array using passed query.
     * @param query         select query
     * @return              records as json array
     */
    private JSONArray fetchRecordsAsJSONArray(String query){

        // Execute read-only query.
        Cursor c = executeFetchQuery(query, null);
        
        JSONArray allRecords = new JSONArray();

        while (c.moveToNext()){
            JSONObject record = new JSONObject();

            for(int i = 0; i < c.getColumnCount(); i++){

                try {
                    record.put(c.getColumnName(i), c.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            allRecords.put(record);
        }

        c.close();

        return allRecords;        
    }


    /**
     * Executes select statement against database and returns cursor.
     * @param query                 statement query
     * @param selectionArgs         string arguments
     */
    private Cursor executeFetchQuery(String query, String[] selectionArgs){
        
        Cursor cursor = null;
        
        // Get writable database.
        SQLiteDatabase db = mHelper.getWritableDatabase();

        // The returned cursor is open; callers close it once they have read it.
        cursor = db.rawQuery(query, selectionArgs);
        
        return cursor;
    }


    /**
     * Executes update commands and statements.
     * @param query                 update query.
     * @param selectionArgs         string arguments
     */
    private void executeUpdateQuery(String query, String[] selectionArgs){

        // Get writable database.
        SQLiteDatabase db = mHelper.getWritableDatabase();

        Cursor c = db.rawQuery(query, selectionArgs);
        
        // rawQuery does not step the statement until the cursor is read. Moving the cursor here is
        // what makes the insert, update or delete take effect; without it, every write method
        // would return having changed nothing.
        c.moveToFirst();

        c.close();
    }


    /**
     * Joins array of objects into comma separated list.
     * @param arr                   array of object
     * @return                      string of merged values
     */
    private String joinArrayToString(Object[] arr){
        
        StringBuffer buffer = new StringBuffer();
        
        for(int i = 0; i < arr.length; i++){
            // The last element is cast to String, and the keys passed in are Strings. [a, b, c]
            // gives "a,b,c"; an empty array gives "".
            String s = i != arr.length - 1 ? String.format("%s%s", arr[i], ",") : (String) arr[i];
            
            buffer.append(s);
        }

        return buffer.toString();
    }


    /**
     * Joins array of string into comma separated list.
     * @param arr                   array of strings
     * @return                      string of merged values
     */
    private String joinArrayToString(String[] arr){
        
        StringBuffer buffer = new StringBuffer();
        
        for(int i = 0; i < arr.length; i++){
            String s = i != arr.length - 1 ? String.format("%s%s", arr[i], ",") : arr[i];
            
            buffer.append(s);
        }
        
        return buffer.toString();
    }


    /**
     * Joins array of string into comma separated list.
     * @param arr                   array of strings
     * @return                      string of merged values
     */
    private String joinArrayToString(ArrayList<String> arr){
        
        StringBuffer buffer = new StringBuffer();
        
        for(int i = 0; i < arr.size(); i++){
            String s = i != arr.size() - 1 ? String.format("%s%s", arr.get(i), ",") : arr.get(i);
            
            buffer.append(s);
        }
        
        return buffer.toString();
    }


    /**
     * Joins JSON object keys and values into comma separated key=value list.
     * @param object                object
     * @return                      string of merged values
     */
    private String joinJSONObjectToString(JSONObject object){

        StringBuffer buffer = new StringBuffer();
        
        @SuppressWarnings("rawtypes")
        Iterator iter = object.keys();
        
        while (iter.hasNext()){
            String key = (String) iter.next();
            
            // Get value for passed key.
            try {
                buffer.append(String.format("%s=%s%s", key, object.getString(key), ","));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        return buffer.toString().substring(0, buffer.length() - 1);
    }


    /**
     * Joins JSON object keys into comma separated key=? list and collects values.
     * @param object                object
     * @param values                list receiving bound values
     * @return                      string of merged placeholders
     */
    private String joinJSONObjectToPlaceholderString(JSONObject object, ArrayList<String> values){

        StringBuffer buffer = new StringBuffer();
        
        @SuppressWarnings("rawtypes")
        Iterator iter = object.keys();
        
        while (iter.hasNext()){
            String key = (String) iter.next();
            // The key is quoted as an SQL identifier with embedded quotes doubled, so a"b becomes
            // "a""b".
            String column = "\"" + key.replace("\"", "\"\"") + "\"";
            
            // Get value for passed key.
            try {
                // A JSON null is written inline as SQL null, so no null lands in the argument
                // array, whose entries are bound as strings.
                if (object.isNull(key)){
                    buffer.append(String.format("%s=%s%s", column, "null", ","));
                }
                else{
                    String value = object.getString(key);

                    buffer.append(String.format("%s=%s%s", column, "?", ","));
                    values.add(value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        // Drops the trailing comma. At least one key must be written; with none, substring(0, -1)
        // throws.
        return buffer.toString().substring(0, buffer.length() - 1);
    }


    /**
     * Returns comma separated list of question marks.
     * @param count                 number of placeholders
     * @return                      string of question marks
     */
    private String createPlaceholderString(int count){

        StringBuffer buffer = new StringBuffer();

        for(int i = 0; i < count; i++){
            // A count of 3 gives "?,?,?"; a count of 0 gives an empty string.
            buffer.append(i != count - 1 ? "?," : "?");
        }

        return buffer.toString();
    }


    /**
     * Returns placeholder string with questions marks for hash map.
     * @param hashMap               hash map instance
     * @return                      string of question marks
     */
    private String joinHashMapToPlaceholderString(HashMap<String, String> hashMap){
        
        StringBuffer buffer = new StringBuffer();
        
        Set<Map.Entry<String, String>> entryMap = hashMap.entrySet();

        for (Iterator<Map.Entry<String, String>> iter = entryMap.iterator(); iter.hasNext();){
            Map.Entry<String, String> entry = iter.next();

            // Keys go in unquoted. Their order must match the values passed as arguments; the
            // caller reads both from the same LinkedHashMap, whose keys and values iterate alike.
            buffer.append(String.format("%s=%s%s", entry.getKey(), "?", ","));
        }
        
        // Same trailing-comma rule; an empty map makes substring(0, -1) throw.
        return buffer.toString().substring(0, buffer.length() - 1);
    }
}
