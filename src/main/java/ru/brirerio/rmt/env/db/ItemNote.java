package ru.brirerio.rmt.env.db;

/**
 * Класс для хранения записи 
 */
public class ItemNote {
    /**
     * Момент времени
     */
	public int TimeLine = 0;
    /**
     * Сам текст
     */
	public String Comment;
}
