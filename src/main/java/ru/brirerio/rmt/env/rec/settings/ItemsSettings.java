package ru.brirerio.rmt.env.rec.settings;

import ru.brirerio.rmt.env.R;

/**
 * Record file types: extension and list colour by type index.
 */
public class ItemsSettings {

    public static final String[] OUTS_EXT = new String[]{"m4a", "mp3", "ogg"};

    public static final int[] OUTS_EXT_COLOR = new int[]{R.color.format_mr, R.color.format_mp3, R.color.format_ogg};
}
