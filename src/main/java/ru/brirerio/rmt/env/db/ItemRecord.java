/*
 * Holds one player recording's metadata as plain getters and setters, and turns it into and back
 * from a flat JSON object with short keys. ToJsonString and RecoveryFromJsonLine must use the same
 * key for each field. ModeSaveStorage stores the storage mode as 1 for Internal and 0 for External
 * so it fits in a JSON int. Only the fields written by ToJsonString survive a round trip; orderNum
 * and IsSelect keep their field defaults after recovery.
 */
package ru.brirerio.rmt.env.db;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс представляет строку таблицы TblRecords
 * Класс одной записи плеера.
 */
public class ItemRecord {

    public enum ModeSaveStorage {
        Internal,
        External;

        /**
         * Internal maps to 1 and External to 0. A null mode throws NullPointerException at the
         * switch, so a record whose SaveStorage was never set fails in ToJsonString.
         */
        public static int getInt(ModeSaveStorage s) {
            switch (s) {
                case Internal: return 1;
                case External: return 0;
            }
            return 0;
        }

        /**
         * Reverse of getInt: 1 gives Internal, and 0 or any other value gives External, so a
         * missing ssg key, read as 0, also yields External.
         */
        public static ModeSaveStorage getMode(int val) {
            switch (val) {
                case 1: return Internal;
                case 0: return External;
            }
            return External;
        }

    }

    //region Members
    private String IdRecord;//id записи
    private String Path;//Путь до файла
    private String DocumentFile;//uri
    private String filePath;
    private String commentRecord;//комментарий
    private String settingsRecord;//здесь сериализуем настройки, которые применимы для записи.
    private String TagSync;
    private long TimeRecord;//дата записи
    private int DurationRecord;//длительность записи
    private int NumRecord = 0;
    private int orderNum = 1;
    private boolean IsFavorite = false;//избранное
    private boolean IsNew = true;//признак, что запись новая
    private boolean IsSelect = false;//выбор записи
    private ModeSaveStorage SaveStorage;
    private long TimeSync = 0;
    /**
     * Starts at -1, but RecoveryFromJsonLine sets 0 rather than -1 when the format key is missing.
     */
    private int typeFormat = -1;//здесь храним формат записи, либо ошибочный формат
    //endregion

    //region Propeties

    public int getTypeFormat() {
        return typeFormat;
    }

    public void setTypeFormat(int typeFormat) {
        this.typeFormat = typeFormat;
    }

    public void setTagSync(String tagSync) {
        TagSync = tagSync;
    }

    public void setTimeSync(long timeSync) {
        TimeSync = timeSync;
    }

    public String getTagSync() {
        return TagSync;
    }

    public long getTimeSync() {
        return TimeSync;
    }

    public String getDocumentFile() {
        return DocumentFile;
    }

    public void setDocumentFile(String documentFile) {
        DocumentFile = documentFile;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean IsSelect() {
        return IsSelect;
    }

    public void setIsSelect(boolean isSelect) {
        this.IsSelect = isSelect;
    }

    public String getSettingsRecord() {
        return settingsRecord;
    }

    public void setSettingsRecord(String settingsRecord) {
        this.settingsRecord = settingsRecord;
    }

    public String getCommentRecord() {
        return commentRecord;
    }

    public void setCommentRecord(String commentRecord) {
        this.commentRecord = commentRecord;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public void setIsFavorite(boolean isFavorite) {
        IsFavorite = isFavorite;
    }

    public void setIsNew(boolean isNew) {
        IsNew = isNew;
    }

    public boolean isIsFavorite() {
        return IsFavorite;
    }

    public boolean isIsNew() {
        return IsNew;
    }

    public void setNumRecord(int numRecord) {
        NumRecord = numRecord;
    }

    public void setDurationRecord(int durationRecord) {
        DurationRecord = durationRecord;
    }

    public void setIdRecord(String idRecord) {
        IdRecord = idRecord;
    }

    public void setPath(String path) {
        Path = path;
    }

    public void setSaveStorage(ModeSaveStorage saveStorage) {
        SaveStorage = saveStorage;
    }

    public void setTimeRecord(long timeRecord) {
        TimeRecord = timeRecord;
    }

    public int getDurationRecord() {
        return DurationRecord;
    }

    public String getIdRecord() {
        return IdRecord;
    }

    public int getNumRecord() {
        return NumRecord;
    }

    public String getPath() {
        return Path;
    }

    public ModeSaveStorage getSaveStorage() {
        return SaveStorage;
    }

    public long getTimeRecord() {
        return TimeRecord;
    }

//endregion

    /**
     * Представление класса в виде JSON-строки
     * @return Строка в формате JSON
     */
    public String ToJsonString() {
        // Null string fields are left out, because org.json's put with a null value removes the
        // key instead of storing it; after recovery they come back as empty strings.
        JSONObject obj = new JSONObject();
        try {
            obj.put("dur", getDurationRecord());
            obj.put("time", getTimeRecord());
            obj.put("numrec", getNumRecord());
            obj.put("idrecord", getIdRecord());
            obj.put("comment", getCommentRecord());
            obj.put("df", getDocumentFile());
            obj.put("pfo", getFilePath());
            obj.put("sets", getSettingsRecord());
            obj.put("ssg", ModeSaveStorage.getInt(getSaveStorage()));
            obj.put("fav", isIsFavorite());
            obj.put("invi", isIsNew());
            obj.put("ppo", getPath());
            obj.put("synctag", getTagSync());
            obj.put("timesync", getTimeSync());
            obj.put("format", getTypeFormat());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Преобразовать данные из Json строки
     */
    public static ItemRecord RecoveryFromJsonLine(String line) {
        // Stays null when line is not valid JSON, so callers get null rather than an exception.
        ItemRecord recoveryR = null;
        JSONObject obj;
        try {
            obj = new JSONObject(line);
            recoveryR = new ItemRecord();
            // Missing keys take the opt defaults (empty string, 0 or false), not the field
            // defaults, so a line without invi yields IsNew false and one without format yields
            // typeFormat 0.
            recoveryR.setCommentRecord(obj.optString("comment"));
            recoveryR.setDocumentFile(obj.optString("df"));
            recoveryR.setDurationRecord(obj.optInt("dur"));
            recoveryR.setIdRecord(obj.optString("idrecord"));
            recoveryR.setIsFavorite(obj.optBoolean("fav"));
            recoveryR.setIsNew(obj.optBoolean("invi"));
            recoveryR.setNumRecord(obj.optInt("numrec"));
            recoveryR.setFilePath(obj.optString("pfo"));
            recoveryR.setPath(obj.optString("ppo"));
            recoveryR.setSettingsRecord(obj.optString("sets"));
            recoveryR.setSaveStorage(ModeSaveStorage.getMode(obj.optInt("ssg")));
            recoveryR.setTimeRecord(obj.optLong("time"));
            recoveryR.setTimeSync(obj.optLong("timesync"));
            recoveryR.setTagSync(obj.optString("synctag"));
            recoveryR.setTypeFormat(obj.optInt("format"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return recoveryR;
    }
}
