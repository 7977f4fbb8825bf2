/*
 * Lists the tokenizers that analyzer options can name, and pairs each lowercase key with the
 * TokenizerFactory class that builds the tokenizer. It follows the same pattern as
 * LuceneTokenFilter, except that no parameter is ever blocked.
 */
package com.elnenia.jlucene.options;

import com.elnenia.jlucene.analysis.S2KoreanTokenizerFactory;

import org.apache.lucene.analysis.TokenizerFactory;
import org.apache.lucene.analysis.classic.ClassicTokenizerFactory;
import org.apache.lucene.analysis.core.KeywordTokenizerFactory;
import org.apache.lucene.analysis.core.LetterTokenizerFactory;
import org.apache.lucene.analysis.core.WhitespaceTokenizerFactory;
import org.apache.lucene.analysis.email.UAX29URLEmailTokenizerFactory;
import org.apache.lucene.analysis.ngram.EdgeNGramTokenizerFactory;
import org.apache.lucene.analysis.ngram.NGramTokenizerFactory;
import org.apache.lucene.analysis.path.PathHierarchyTokenizerFactory;
import org.apache.lucene.analysis.pattern.PatternTokenizerFactory;
import org.apache.lucene.analysis.pattern.SimplePatternSplitTokenizerFactory;
import org.apache.lucene.analysis.pattern.SimplePatternTokenizerFactory;
import org.apache.lucene.analysis.standard.StandardTokenizerFactory;
import org.apache.lucene.analysis.th.ThaiTokenizerFactory;
import org.apache.lucene.analysis.wikipedia.WikipediaTokenizerFactory;

enum LuceneTokenizer implements AnalysisComponentEnum {
    /**
     * The key uax_url_email leaves out the 29 from the constant name, so configuration must use
     * that exact string.
     */
    UAX29URLEmail("uax_url_email", UAX29URLEmailTokenizerFactory.class),
    Whitespace("whitespace", WhitespaceTokenizerFactory.class),
    Classic("classic", ClassicTokenizerFactory.class),
    SimplePattern("simple_pattern", SimplePatternTokenizerFactory.class),
    Standard("standard", StandardTokenizerFactory.class),
    Keyword("keyword", KeywordTokenizerFactory.class),
    Letter("letter", LetterTokenizerFactory.class),
    SimplePatternSplit("simple_pattern_split", SimplePatternSplitTokenizerFactory.class),
    Pattern("pattern", PatternTokenizerFactory.class),
    Thai("thai", ThaiTokenizerFactory.class),
    EdgeNGram("edge_n_gram", EdgeNGramTokenizerFactory.class),
    NGram("n_gram", NGramTokenizerFactory.class),
    Wikipedia("wikipedia", WikipediaTokenizerFactory.class),
    PathHierarchy("path_hierarchy", PathHierarchyTokenizerFactory.class),
    /**
     * This is the only entry backed by a project factory, S2KoreanTokenizerFactory, rather than a
     * Lucene class.
     */
    Korean("korean", S2KoreanTokenizerFactory.class);

    /**
     * This is the configuration key, separate from Enum.name(). For Korean, this field is korean
     * while name() is Korean.
     */
    final String name;
    /**
     * Holds a factory class rather than an instance, bounded to TokenizerFactory subtypes.
     */
    final Class<? extends TokenizerFactory> tokenizer;

    LuceneTokenizer(String name, Class<? extends TokenizerFactory> tokenizer) {
        this.name = name;
        this.tokenizer = tokenizer;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isBlockedParam(String param) {
        return false;
    }
}
