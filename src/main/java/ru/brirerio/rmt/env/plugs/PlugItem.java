/*
 * Immutable description of one sync plug-in, built by the plug-in scan and rebuilt from stored
 * JSON by StoragePlugs.
 */
package ru.brirerio.rmt.env.plugs;

// An installed sync plug-in; state 10 means ready
public class PlugItem {

    private final String _name;
    private final String _desc;
    private final String _vers;
    /**
     * The scan sets 10 for an enabled service and 0 otherwise; 0 is also the value for stored JSON
     * that lacks the field.
     */
    private final int _state;
    private final String _tag;
    private final String _pckgName;

    public PlugItem(String name, String desc, String vers, int state, String tag, String pckgName) {
        _name = name;
        _desc = desc;
        _vers = vers;
        _state = state;
        _tag = tag;
        _pckgName = pckgName;
    }

    public String getName() {
        return _name;
    }

    public String getDesc() {
        return _desc;
    }

    public String getVers() {
        return _vers;
    }

    public int getState() {
        return _state;
    }

    public String getTag() {
        return _tag;
    }

    public String getPckgName() {
        return _pckgName;
    }
}
