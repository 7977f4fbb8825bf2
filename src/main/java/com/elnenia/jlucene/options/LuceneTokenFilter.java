/*
 * Lists every token filter that analyzer options can name, and pairs each lowercase,
 * underscore-separated key with the TokenFilterFactory class that produces the filter. TokenFilter
 * copies all constants into a static map keyed by the name field. A key from the configuration
 * therefore resolves to its constant, and getTokenFilterFactory then returns that constant's
 * factory class. getName exposes the key through AnalysisComponentEnum, and isBlockedParam lets
 * callers refuse particular parameter names for particular filters.
 */
package com.elnenia.jlucene.options;

import com.elnenia.jlucene.analysis.S2StopFilterFactory;

import org.apache.lucene.analysis.TokenFilterFactory;
import org.apache.lucene.analysis.ar.ArabicNormalizationFilterFactory;
import org.apache.lucene.analysis.ar.ArabicStemFilterFactory;
import org.apache.lucene.analysis.bg.BulgarianStemFilterFactory;
import org.apache.lucene.analysis.bn.BengaliNormalizationFilterFactory;
import org.apache.lucene.analysis.bn.BengaliStemFilterFactory;
import org.apache.lucene.analysis.boost.DelimitedBoostTokenFilterFactory;
import org.apache.lucene.analysis.br.BrazilianStemFilterFactory;
import org.apache.lucene.analysis.cjk.CJKBigramFilterFactory;
import org.apache.lucene.analysis.cjk.CJKWidthFilterFactory;
import org.apache.lucene.analysis.ckb.SoraniNormalizationFilterFactory;
import org.apache.lucene.analysis.ckb.SoraniStemFilterFactory;
import org.apache.lucene.analysis.classic.ClassicFilterFactory;
import org.apache.lucene.analysis.commongrams.CommonGramsFilterFactory;
import org.apache.lucene.analysis.commongrams.CommonGramsQueryFilterFactory;
import org.apache.lucene.analysis.core.DecimalDigitFilterFactory;
import org.apache.lucene.analysis.core.LowerCaseFilterFactory;
import org.apache.lucene.analysis.core.UpperCaseFilterFactory;
import org.apache.lucene.analysis.cz.CzechStemFilterFactory;
import org.apache.lucene.analysis.de.GermanLightStemFilterFactory;
import org.apache.lucene.analysis.de.GermanMinimalStemFilterFactory;
import org.apache.lucene.analysis.de.GermanNormalizationFilterFactory;
import org.apache.lucene.analysis.de.GermanStemFilterFactory;
import org.apache.lucene.analysis.el.GreekLowerCaseFilterFactory;
import org.apache.lucene.analysis.el.GreekStemFilterFactory;
import org.apache.lucene.analysis.en.EnglishMinimalStemFilterFactory;
import org.apache.lucene.analysis.en.EnglishPossessiveFilterFactory;
import org.apache.lucene.analysis.en.KStemFilterFactory;
import org.apache.lucene.analysis.en.PorterStemFilterFactory;
import org.apache.lucene.analysis.es.SpanishLightStemFilterFactory;
import org.apache.lucene.analysis.es.SpanishPluralStemFilterFactory;
import org.apache.lucene.analysis.fa.PersianNormalizationFilterFactory;
import org.apache.lucene.analysis.fa.PersianStemFilterFactory;
import org.apache.lucene.analysis.fi.FinnishLightStemFilterFactory;
import org.apache.lucene.analysis.fr.FrenchLightStemFilterFactory;
import org.apache.lucene.analysis.fr.FrenchMinimalStemFilterFactory;
import org.apache.lucene.analysis.ga.IrishLowerCaseFilterFactory;
import org.apache.lucene.analysis.gl.GalicianMinimalStemFilterFactory;
import org.apache.lucene.analysis.gl.GalicianStemFilterFactory;
import org.apache.lucene.analysis.hi.HindiNormalizationFilterFactory;
import org.apache.lucene.analysis.hi.HindiStemFilterFactory;
import org.apache.lucene.analysis.hu.HungarianLightStemFilterFactory;
import org.apache.lucene.analysis.id.IndonesianStemFilterFactory;
import org.apache.lucene.analysis.in.IndicNormalizationFilterFactory;
import org.apache.lucene.analysis.it.ItalianLightStemFilterFactory;
import org.apache.lucene.analysis.ko.KoreanNumberFilterFactory;
import org.apache.lucene.analysis.ko.KoreanPartOfSpeechStopFilterFactory;
import org.apache.lucene.analysis.ko.KoreanReadingFormFilterFactory;
import org.apache.lucene.analysis.lv.LatvianStemFilterFactory;
import org.apache.lucene.analysis.minhash.MinHashFilterFactory;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilterFactory;
import org.apache.lucene.analysis.miscellaneous.CapitalizationFilterFactory;
import org.apache.lucene.analysis.miscellaneous.CodepointCountFilterFactory;
import org.apache.lucene.analysis.miscellaneous.DateRecognizerFilterFactory;
import org.apache.lucene.analysis.miscellaneous.DelimitedTermFrequencyTokenFilterFactory;
import org.apache.lucene.analysis.miscellaneous.DropIfFlaggedFilterFactory;
import org.apache.lucene.analysis.miscellaneous.FingerprintFilterFactory;
import org.apache.lucene.analysis.miscellaneous.HyphenatedWordsFilterFactory;
import org.apache.lucene.analysis.miscellaneous.KeepWordFilterFactory;
import org.apache.lucene.analysis.miscellaneous.KeywordRepeatFilterFactory;
import org.apache.lucene.analysis.miscellaneous.LengthFilterFactory;
import org.apache.lucene.analysis.miscellaneous.LimitTokenCountFilterFactory;
import org.apache.lucene.analysis.miscellaneous.LimitTokenOffsetFilterFactory;
import org.apache.lucene.analysis.miscellaneous.LimitTokenPositionFilterFactory;
import org.apache.lucene.analysis.miscellaneous.RemoveDuplicatesTokenFilterFactory;
import org.apache.lucene.analysis.miscellaneous.ScandinavianFoldingFilterFactory;
import org.apache.lucene.analysis.miscellaneous.ScandinavianNormalizationFilterFactory;
import org.apache.lucene.analysis.miscellaneous.TrimFilterFactory;
import org.apache.lucene.analysis.miscellaneous.TruncateTokenFilterFactory;
import org.apache.lucene.analysis.ngram.EdgeNGramFilterFactory;
import org.apache.lucene.analysis.ngram.NGramFilterFactory;
import org.apache.lucene.analysis.no.NorwegianLightStemFilterFactory;
import org.apache.lucene.analysis.no.NorwegianMinimalStemFilterFactory;
import org.apache.lucene.analysis.no.NorwegianNormalizationFilterFactory;
import org.apache.lucene.analysis.pattern.PatternCaptureGroupFilterFactory;
import org.apache.lucene.analysis.pattern.PatternReplaceFilterFactory;
import org.apache.lucene.analysis.pt.PortugueseLightStemFilterFactory;
import org.apache.lucene.analysis.pt.PortugueseMinimalStemFilterFactory;
import org.apache.lucene.analysis.pt.PortugueseStemFilterFactory;
import org.apache.lucene.analysis.reverse.ReverseStringFilterFactory;
import org.apache.lucene.analysis.ru.RussianLightStemFilterFactory;
import org.apache.lucene.analysis.shingle.FixedShingleFilterFactory;
import org.apache.lucene.analysis.shingle.ShingleFilterFactory;
import org.apache.lucene.analysis.snowball.SnowballPorterFilterFactory;
import org.apache.lucene.analysis.sv.SwedishLightStemFilterFactory;
import org.apache.lucene.analysis.sv.SwedishMinimalStemFilterFactory;
import org.apache.lucene.analysis.te.TeluguNormalizationFilterFactory;
import org.apache.lucene.analysis.te.TeluguStemFilterFactory;
import org.apache.lucene.analysis.tr.ApostropheFilterFactory;
import org.apache.lucene.analysis.tr.TurkishLowerCaseFilterFactory;
import org.apache.lucene.analysis.util.ElisionFilterFactory;

/**
 * Implementing AnalysisComponentEnum lets TokenFilter store these constants in a map typed by that
 * interface and read their keys and blocked parameters without knowing the concrete enum.
 */
enum LuceneTokenFilter implements AnalysisComponentEnum {
    /**
     * Most keys are the constant name split at each capital and lowercased, so RussianLightStem
     * becomes russian_light_stem. Configuration must match the key, not the constant name. Each
     * key must stay unique in this enum, because TokenFilter's HashMap keeps only the last
     * constant put under a repeated key.
     */
    RussianLightStem("russian_light_stem", RussianLightStemFilterFactory.class),
    ScandinavianNormalization("scandinavian_normalization", ScandinavianNormalizationFilterFactory.class),
    DecimalDigit("decimal_digit", DecimalDigitFilterFactory.class),
    ASCIIFolding("ascii_folding", ASCIIFoldingFilterFactory.class),
    GermanStem("german_stem", GermanStemFilterFactory.class),
    BulgarianStem("bulgarian_stem", BulgarianStemFilterFactory.class),
    CodepointCount("codepoint_count", CodepointCountFilterFactory.class),
    PatternReplace("pattern_replace", PatternReplaceFilterFactory.class),
    PersianNormalization("persian_normalization", PersianNormalizationFilterFactory.class),
    LimitTokenPosition("limit_token_position", LimitTokenPositionFilterFactory.class),
    PorterStem("porter_stem", PorterStemFilterFactory.class),
    GreekStem("greek_stem", GreekStemFilterFactory.class),
    FinnishLightStem("finnish_light_stem", FinnishLightStemFilterFactory.class),
    Fingerprint("fingerprint", FingerprintFilterFactory.class),
    CJKWidth("cjk_width", CJKWidthFilterFactory.class),
    ReverseString("reverse_string", ReverseStringFilterFactory.class),
    CommonGrams("common_grams", CommonGramsFilterFactory.class),
    DelimitedBoostToken("delimited_boost_token", DelimitedBoostTokenFilterFactory.class),
    ScandinavianFolding("scandinavian_folding", ScandinavianFoldingFilterFactory.class),
    HindiStem("hindi_stem", HindiStemFilterFactory.class),
    SpanishPluralStem("spanish_plural_stem", SpanishPluralStemFilterFactory.class),
    IndonesianStem("indonesian_stem", IndonesianStemFilterFactory.class),
    Trim("trim", TrimFilterFactory.class),
    FrenchLightStem("french_light_stem", FrenchLightStemFilterFactory.class),
    /**
     * The keys classic, edge_n_gram and n_gram also appear in LuceneTokenizer. They do not
     * collide, because TokenFilter builds its map from this enum alone.
     */
    Classic("classic", ClassicFilterFactory.class),
    FixedShingle("fixed_shingle", FixedShingleFilterFactory.class),
    EnglishPossessive("english_possessive", EnglishPossessiveFilterFactory.class),
    GermanNormalization("german_normalization", GermanNormalizationFilterFactory.class),
    KeywordRepeat("keyword_repeat", KeywordRepeatFilterFactory.class),
    MinHash("min_hash", MinHashFilterFactory.class),
    RemoveDuplicatesToken("remove_duplicates_token", RemoveDuplicatesTokenFilterFactory.class),
    /**
     * isBlockedParam refuses only the protected parameter here, and that check is case-sensitive.
     * Other parameters such as language pass.
     */
    SnowballPorter("snowball_porter", SnowballPorterFilterFactory.class),
    GermanMinimalStem("german_minimal_stem", GermanMinimalStemFilterFactory.class),
    NorwegianLightStem("norwegian_light_stem", NorwegianLightStemFilterFactory.class),
    EnglishMinimalStem("english_minimal_stem", EnglishMinimalStemFilterFactory.class),
    NorwegianMinimalStem("norwegian_minimal_stem", NorwegianMinimalStemFilterFactory.class),
    CzechStem("czech_stem", CzechStemFilterFactory.class),
    SoraniStem("sorani_stem", SoraniStemFilterFactory.class),
    LimitTokenOffset("limit_token_offset", LimitTokenOffsetFilterFactory.class),
    PersianStem("persian_stem", PersianStemFilterFactory.class),
    CommonGramsQuery("common_grams_query", CommonGramsQueryFilterFactory.class),
    SoraniNormalization("sorani_normalization", SoraniNormalizationFilterFactory.class),
    SwedishLightStem("swedish_light_stem", SwedishLightStemFilterFactory.class),
    /**
     * Under the split-at-capitals rule, the single letter K becomes its own word, which gives
     * k_stem.
     */
    KStem("k_stem", KStemFilterFactory.class),
    FrenchMinimalStem("french_minimal_stem", FrenchMinimalStemFilterFactory.class),
    HyphenatedWords("hyphenated_words", HyphenatedWordsFilterFactory.class),
    Capitalization("capitalization", CapitalizationFilterFactory.class),
    LowerCase("lower_case", LowerCaseFilterFactory.class),
    HungarianLightStem("hungarian_light_stem", HungarianLightStemFilterFactory.class),
    TeluguStem("telugu_stem", TeluguStemFilterFactory.class),
    ItalianLightStem("italian_light_stem", ItalianLightStemFilterFactory.class),
    LimitTokenCount("limit_token_count", LimitTokenCountFilterFactory.class),
    /**
     * This is the only filter here backed by a project factory, S2StopFilterFactory, rather than a
     * Lucene class. Its key is still the plain word stop.
     */
    Stop("stop", S2StopFilterFactory.class),
    SwedishMinimalStem("swedish_minimal_stem", SwedishMinimalStemFilterFactory.class),
    GalicianMinimalStem("galician_minimal_stem", GalicianMinimalStemFilterFactory.class),
    PortugueseMinimalStem("portuguese_minimal_stem", PortugueseMinimalStemFilterFactory.class),
    BengaliNormalization("bengali_normalization", BengaliNormalizationFilterFactory.class),
    GalicianStem("galician_stem", GalicianStemFilterFactory.class),
    TurkishLowerCase("turkish_lower_case", TurkishLowerCaseFilterFactory.class),
    BengaliStem("bengali_stem", BengaliStemFilterFactory.class),
    IndicNormalization("indic_normalization", IndicNormalizationFilterFactory.class),
    KeepWord("keep_word", KeepWordFilterFactory.class),
    DropIfFlagged("drop_if_flagged", DropIfFlaggedFilterFactory.class),
    LatvianStem("latvian_stem", LatvianStemFilterFactory.class),
    PortugueseLightStem("portuguese_light_stem", PortugueseLightStemFilterFactory.class),
    Apostrophe("apostrophe", ApostropheFilterFactory.class),
    ArabicStem("arabic_stem", ArabicStemFilterFactory.class),
    /**
     * Like delimited_boost_token, remove_duplicates_token and truncate_token, this key keeps the
     * Token part of the constant name. Most other keys only drop the FilterFactory suffix of the
     * class.
     */
    DelimitedTermFrequencyToken("delimited_term_frequency_token",
                                DelimitedTermFrequencyTokenFilterFactory.class),
    IrishLowerCase("irish_lower_case", IrishLowerCaseFilterFactory.class),
    EdgeNGram("edge_n_gram", EdgeNGramFilterFactory.class),
    GermanLightStem("german_light_stem", GermanLightStemFilterFactory.class),
    PatternCaptureGroup("pattern_capture_group", PatternCaptureGroupFilterFactory.class),
    SpanishLightStem("spanish_light_stem", SpanishLightStemFilterFactory.class),
    HindiNormalization("hindi_normalization", HindiNormalizationFilterFactory.class),
    NorwegianNormalization("norwegian_normalization", NorwegianNormalizationFilterFactory.class),
    Shingle("shingle", ShingleFilterFactory.class),
    TeluguNormalization("telugu_normalization", TeluguNormalizationFilterFactory.class),
    DateRecognizer("date_recognizer", DateRecognizerFilterFactory.class),
    NGram("n_gram", NGramFilterFactory.class),
    UpperCase("upper_case", UpperCaseFilterFactory.class),
    BrazilianStem("brazilian_stem", BrazilianStemFilterFactory.class),
    CJKBigram("cjk_bigram", CJKBigramFilterFactory.class),
    TruncateToken("truncate_token", TruncateTokenFilterFactory.class),
    GreekLowerCase("greek_lower_case", GreekLowerCaseFilterFactory.class),
    Length("length", LengthFilterFactory.class),
    ArabicNormalization("arabic_normalization", ArabicNormalizationFilterFactory.class),
    PortugueseStem("portuguese_stem", PortugueseStemFilterFactory.class),
    /**
     * isBlockedParam answers true for every parameter name given for this filter, null included.
     */
    Elision("elision", ElisionFilterFactory.class),
    KoreanReadingForm("korean_reading_form", KoreanReadingFormFilterFactory.class),
    /**
     * Both the key and the constant leave out the word Stop, yet the class bound here is
     * KoreanPartOfSpeechStopFilterFactory.
     */
    KoreanPartOfSpeech("korean_part_of_speech", KoreanPartOfSpeechStopFilterFactory.class),
    /**
     * This constant shares its simple name with the imported factory.
     * KoreanNumberFilterFactory.class still names the imported type, because a class literal takes
     * a type name. A bare KoreanNumberFilterFactory used as an expression inside this enum refers
     * to the constant instead.
     */
    KoreanNumberFilterFactory("korean_number", KoreanNumberFilterFactory.class);

    /**
     * This is the configuration key, which differs from Enum.name(). For RussianLightStem this
     * field holds russian_light_stem, while name() returns RussianLightStem. TokenFilter keys its
     * map on this field.
     */
    final String name;
    /**
     * Holds the factory class, never an instance. getTokenFilterFactory in TokenFilter returns it
     * unchanged, and the bound keeps every entry a TokenFilterFactory subtype at compile time.
     */
    final Class<? extends TokenFilterFactory> tokenFilter;

    /**
     * Each constant supplies both values exactly once, and both fields are final, so a constant's
     * key and factory cannot change after class initialisation.
     */
    LuceneTokenFilter(String name, Class<? extends TokenFilterFactory> tokenFilter) {
        this.name = name;
        this.tokenFilter = tokenFilter;
    }

    @Override
    public String getName() {
        // Returns the key, for example lower_case for LowerCase, which is the string users write
        // rather than the constant name.
        return name;
    }

    @Override
    public boolean isBlockedParam(String param) {
        // SnowballPorter's 'protected' parameter is blocked; Elision blocks every parameter
        if (name.equals(LuceneTokenFilter.SnowballPorter.name) && param.equals("protected")) {
            return true;
        }
        // This test cannot overlap the SnowballPorter test, since each constant has one key. For
        // Elision, any param yields true.
        if (name.equals(LuceneTokenFilter.Elision.name)) {
            return true;
        }
        // All other filters accept every parameter name. For example, LowerCase returns false for
        // any param.
        return false;
    }
}
