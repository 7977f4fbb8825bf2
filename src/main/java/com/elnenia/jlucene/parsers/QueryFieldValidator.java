package com.elnenia.jlucene.parsers;

import com.elnenia.jlucene.ColumnInfo;

import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;

/**
 * Checks that every field a query names belongs to a column: the column's name, or "<name>$..."
 * for a JSON or BSON column. Anything else, including the parser's default field "$", is invalid.
 * The first invalid field is reported.
 */
public class QueryFieldValidator extends QueryVisitor {
    private final List<ColumnInfo> columnInfoList;
    private String invalidField = null;

    public QueryFieldValidator(List<ColumnInfo> columnInfoList) {
        this.columnInfoList = columnInfoList;
    }

    public boolean isValid() {
        return invalidField == null;
    }

    public String getErrorReason() {
        return isValid() ? null : "Invalid field '%s' in query".formatted(invalidField);
    }

    private boolean isValidField(String field) {
        for (ColumnInfo ci : columnInfoList) {
            if (field.equals(ci.fieldName)) {
                return true;
            }
            if ((ci.type == ColumnInfo.FieldType.JSON || ci.type == ColumnInfo.FieldType.BSON)
                    && field.startsWith(ci.fieldName + "$")) {
                return true;
            }
        }
        return false;
    }

    private void check(String field) {
        if (invalidField == null && field != null && !isValidField(field)) {
            invalidField = field;
        }
    }

    // Leaf queries with a field ask here first; keep visiting so every leaf is seen.
    @Override
    public boolean acceptField(String field) {
        check(field);
        return true;
    }

    // clauses of boolean queries, of any occur, are checked by this same visitor
    @Override
    public QueryVisitor getSubVisitor(BooleanClause.Occur occur, Query parent) {
        return this;
    }
}
