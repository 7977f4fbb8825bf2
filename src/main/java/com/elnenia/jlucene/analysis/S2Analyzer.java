package com.elnenia.jlucene.analysis;

import com.elnenia.jlucene.ColumnInfo;

import java.util.List;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.StopwordAnalyzerBase;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;

/**
 * The "standard" analyzer: StandardTokenizer, lower case, then stop words (none by default).
 */
public class S2Analyzer extends StopwordAnalyzerBase {
    private List<ColumnInfo> columnInfo;

    public S2Analyzer() {
        this(CharArraySet.EMPTY_SET);
    }

    public S2Analyzer(CharArraySet stopWords) {
        super(stopWords);
    }

    /**
     * Keeps the columns the analyzer was built for; may be null.
     */
    public void setColumnInfo(List<ColumnInfo> columnInfo) {
        this.columnInfo = columnInfo;
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        Tokenizer source = new StandardTokenizer();
        TokenStream result = new LowerCaseFilter(source);
        result = new StopFilter(result, stopwords);
        return new TokenStreamComponents(source, result);
    }

    // query terms that skip analysis (wildcard, prefix, fuzzy) are lower-cased too
    @Override
    protected TokenStream normalize(String fieldName, TokenStream in) {
        return new LowerCaseFilter(in);
    }
}
