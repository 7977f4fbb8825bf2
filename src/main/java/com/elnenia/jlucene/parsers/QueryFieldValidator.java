package com.elnenia.jlucene.parsers;

import com.elnenia.jlucene.ColumnInfo;

import java.util.List;
import java.util.function.Supplier;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PointRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.util.automaton.ByteRunAutomaton;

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
            if (ci.fieldName == null) {
                continue;
            }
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

    @Override
    public void consumeTerms(Query query, Term... terms) {
        for (Term term : terms) {
            check(term.field());
        }
    }

    @Override
    public void consumeTermsMatching(Query query, String field, Supplier<ByteRunAutomaton> automaton) {
        check(field);
    }

    @Override
    public void visitLeaf(Query query) {
        // range and point queries carry a field too
        if (query instanceof PointRangeQuery q) {
            check(q.getField());
        } else if (query instanceof MultiTermQuery q) {
            check(q.getField());
        }
    }

    // clauses of boolean queries, of any occur, are checked by this same visitor
    @Override
    public QueryVisitor getSubVisitor(BooleanClause.Occur occur, Query parent) {
        return this;
    }
}
