package com.elnenia.jlucene.options;

import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.mcs.Option;

import java.util.List;

/**
 * Index options plus the columns of the rows, one "f" value per column in row order.
 */
public class ColumnInfoOptions extends IndexOptions {
    @Option(aliases = "f")
    public List<ColumnInfo> fields;

    public List<ColumnInfo> getFields() {
        return fields == null ? List.of() : fields;
    }
}
