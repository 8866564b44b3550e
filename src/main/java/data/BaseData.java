package data;

import install.util.StringArrayStream;

/**
 * A data entry with an id, read from one tab-separated line.
 */
public abstract class BaseData {

    public int id;

    public abstract void load(StringArrayStream sas);
}
