/*
 * Plain holder for one record's identifiers, texts, field values and updates, coordinates and
 * existence flag, with a callback interface for passing a record to a listener.
 */
package si.calvovan;

class DataRecord {
    public ServerCategory layer;
    public String recordId;
    public String recordWindow;
    public String recordTitle;
    public String recordDescription;
    public String recordAutoId;
    public String recordOffset;
    public String recordFieldValues[];
    public Object[] recordFieldUpdates;
    public String recordTopology;
    public String recordX;
    public String recordY;
    public boolean exists;

    public interface OnDataRecordListener {
        void onDataRecord(DataRecord dataRecord);
    }
}
