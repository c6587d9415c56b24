package ru.brirerio.rmt.env.rec;

/**
 * Outcome of saving a record: failure flag plus its description.
 */
public class StateRecEvent {
    /// Признак, что сохранить запись не удалось
    public boolean mError = false;
    /// Описание ошибки
    public String mDescError;
}
