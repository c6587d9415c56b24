package ru.brirerio.rmt.env.rec.record;

/*
    Класс хранения информации о файле записи: все данные о расположении файла
    занесены в класс AboutFutureRecord.
 */
public class AboutFutureRecord {

    private String FileName;
    /** Если нет доступа к файлу, заполняем null, дает указание работать через FileFullPath,
     * то есть выясняем: файл для работы или uri */
    private android.support.v4.provider.DocumentFile DocumentFile;
    /**
     * A filesystem directory, or the day folder's URI string when DocumentFile is set.
     */
    private String DirectoryPath;
    /**
     * Directory plus file name; stays null when the record goes through DocumentFile.
     */
    private String FileFullPath;

    public void setFileName(String fileName) {
        this.FileName = fileName;
    }
    public String getFileName(){
        return FileName;
    }

    public void setDirectoryPath(String path){
        DirectoryPath = path;
    }
    public void setDocumentFile(android.support.v4.provider.DocumentFile doc){
        DocumentFile = doc;
    }
    public void setFileFullPath(String path){
        FileFullPath = path;
    }
    // ---- Getters -----
    public String getDirectoryPath(){
        return DirectoryPath;
    }
    public android.support.v4.provider.DocumentFile getDocumentFile(){
        return DocumentFile;
    }
    public String getFileFullPath() {
        return FileFullPath;
    }

    @Override
    public String toString() {
        // Document mode prints only the URI, because FileFullPath is null then; file mode prints
        // "[dir] fullPath".
        return DocumentFile == null ? "[" + DirectoryPath+ "] " +
                FileFullPath : DocumentFile.getUri().toString();
    }
}
