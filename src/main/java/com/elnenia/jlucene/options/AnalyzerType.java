/*
 * Catalogs the analyzers a full-text index can use: each constant pairs a lookup name with a
 * Lucene Analyzer class and the options class that configures it. AnalyzerOptions indexes the
 * constants by name and picks the options wrapper from the third field. BuiltInAnalyzerOptions
 * instantiates the analyzer class reflectively, so each analyzer class listed with
 * BuiltInAnalyzerOptions needs a public no-argument constructor, and also one taking a
 * CharArraySet whenever stop words are given.
 */
package com.elnenia.jlucene.options;

import com.elnenia.jlucene.analysis.S2Analyzer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.ar.ArabicAnalyzer;
import org.apache.lucene.analysis.bg.BulgarianAnalyzer;
import org.apache.lucene.analysis.bn.BengaliAnalyzer;
import org.apache.lucene.analysis.br.BrazilianAnalyzer;
import org.apache.lucene.analysis.ca.CatalanAnalyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.ckb.SoraniAnalyzer;
import org.apache.lucene.analysis.cz.CzechAnalyzer;
import org.apache.lucene.analysis.da.DanishAnalyzer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.el.GreekAnalyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.es.SpanishAnalyzer;
import org.apache.lucene.analysis.et.EstonianAnalyzer;
import org.apache.lucene.analysis.eu.BasqueAnalyzer;
import org.apache.lucene.analysis.fa.PersianAnalyzer;
import org.apache.lucene.analysis.fi.FinnishAnalyzer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.ga.IrishAnalyzer;
import org.apache.lucene.analysis.gl.GalicianAnalyzer;
import org.apache.lucene.analysis.hi.HindiAnalyzer;
import org.apache.lucene.analysis.hu.HungarianAnalyzer;
import org.apache.lucene.analysis.hy.ArmenianAnalyzer;
import org.apache.lucene.analysis.id.IndonesianAnalyzer;
import org.apache.lucene.analysis.it.ItalianAnalyzer;
import org.apache.lucene.analysis.ko.KoreanAnalyzer;
import org.apache.lucene.analysis.lt.LithuanianAnalyzer;
import org.apache.lucene.analysis.lv.LatvianAnalyzer;
import org.apache.lucene.analysis.ne.NepaliAnalyzer;
import org.apache.lucene.analysis.nl.DutchAnalyzer;
import org.apache.lucene.analysis.no.NorwegianAnalyzer;
import org.apache.lucene.analysis.pt.PortugueseAnalyzer;
import org.apache.lucene.analysis.ro.RomanianAnalyzer;
import org.apache.lucene.analysis.ru.RussianAnalyzer;
import org.apache.lucene.analysis.sr.SerbianAnalyzer;
import org.apache.lucene.analysis.sv.SwedishAnalyzer;
import org.apache.lucene.analysis.ta.TamilAnalyzer;
import org.apache.lucene.analysis.te.TeluguAnalyzer;
import org.apache.lucene.analysis.th.ThaiAnalyzer;
import org.apache.lucene.analysis.tr.TurkishAnalyzer;

enum AnalyzerType {
    /**
     * The default entry: its analyzer is the project's own S2Analyzer, and it is configured
     * through S2AnalyzerOptions instead of BuiltInAnalyzerOptions.
     */
    Standard("standard", S2Analyzer.class, S2AnalyzerOptions.class),
    /**
     * Entries from here down to Korean all use BuiltInAnalyzerOptions, so each can be named as a
     * bare string or take a stopset list; the name string is the key users write, e.g. "arabic".
     */
    Arabic("arabic", ArabicAnalyzer.class, BuiltInAnalyzerOptions.class),
    Bulgarian("bulgarian", BulgarianAnalyzer.class, BuiltInAnalyzerOptions.class),
    Bengali("bengali", BengaliAnalyzer.class, BuiltInAnalyzerOptions.class),
    BrazilianPortuguese("brazilian_portuguese", BrazilianAnalyzer.class, BuiltInAnalyzerOptions.class),
    Catalan("catalan", CatalanAnalyzer.class, BuiltInAnalyzerOptions.class),
    /**
     * Lookup uses the lowercase name, not the constant, so "cjk" selects this entry and "CJK" is
     * not found.
     */
    CJK("cjk", CJKAnalyzer.class, BuiltInAnalyzerOptions.class),
    /**
     * Lookup names need not match the Lucene class: "sorani_kurdish" maps to SoraniAnalyzer.
     */
    SoraniKurdish("sorani_kurdish", SoraniAnalyzer.class, BuiltInAnalyzerOptions.class),
    Czech("czech", CzechAnalyzer.class, BuiltInAnalyzerOptions.class),
    Danish("danish", DanishAnalyzer.class, BuiltInAnalyzerOptions.class),
    German("german", GermanAnalyzer.class, BuiltInAnalyzerOptions.class),
    Greek("greek", GreekAnalyzer.class, BuiltInAnalyzerOptions.class),
    English("english", EnglishAnalyzer.class, BuiltInAnalyzerOptions.class),
    Spanish("spanish", SpanishAnalyzer.class, BuiltInAnalyzerOptions.class),
    Estonian("estonian", EstonianAnalyzer.class, BuiltInAnalyzerOptions.class),
    Basque("basque", BasqueAnalyzer.class, BuiltInAnalyzerOptions.class),
    Persian("persian", PersianAnalyzer.class, BuiltInAnalyzerOptions.class),
    Finnish("finnish", FinnishAnalyzer.class, BuiltInAnalyzerOptions.class),
    French("french", FrenchAnalyzer.class, BuiltInAnalyzerOptions.class),
    Irish("irish", IrishAnalyzer.class, BuiltInAnalyzerOptions.class),
    Galician("galician", GalicianAnalyzer.class, BuiltInAnalyzerOptions.class),
    Hindi("hindi", HindiAnalyzer.class, BuiltInAnalyzerOptions.class),
    Hungarian("hungarian", HungarianAnalyzer.class, BuiltInAnalyzerOptions.class),
    Armenian("armenian", ArmenianAnalyzer.class, BuiltInAnalyzerOptions.class),
    Indonesian("indonesian", IndonesianAnalyzer.class, BuiltInAnalyzerOptions.class),
    Italian("italian", ItalianAnalyzer.class, BuiltInAnalyzerOptions.class),
    Lithuanian("lithuanian", LithuanianAnalyzer.class, BuiltInAnalyzerOptions.class),
    Latvian("latvian", LatvianAnalyzer.class, BuiltInAnalyzerOptions.class),
    Nepali("nepali", NepaliAnalyzer.class, BuiltInAnalyzerOptions.class),
    Dutch("dutch", DutchAnalyzer.class, BuiltInAnalyzerOptions.class),
    Norwegian("norwegian", NorwegianAnalyzer.class, BuiltInAnalyzerOptions.class),
    Portuguese("portuguese", PortugueseAnalyzer.class, BuiltInAnalyzerOptions.class),
    Romanian("romanian", RomanianAnalyzer.class, BuiltInAnalyzerOptions.class),
    Russian("russian", RussianAnalyzer.class, BuiltInAnalyzerOptions.class),
    Serbian("serbian", SerbianAnalyzer.class, BuiltInAnalyzerOptions.class),
    Swedish("swedish", SwedishAnalyzer.class, BuiltInAnalyzerOptions.class),
    Tamil("tamil", TamilAnalyzer.class, BuiltInAnalyzerOptions.class),
    Telugu("telugu", TeluguAnalyzer.class, BuiltInAnalyzerOptions.class),
    Thai("thai", ThaiAnalyzer.class, BuiltInAnalyzerOptions.class),
    Turkish("turkish", TurkishAnalyzer.class, BuiltInAnalyzerOptions.class),
    /**
     * A stopset given for this entry is rejected by BuiltInAnalyzerOptions before any reflective
     * call.
     */
    Korean("korean", KoreanAnalyzer.class, BuiltInAnalyzerOptions.class),
    /**
     * No analyzer class: custom analyzers are assembled by CustomAnalyzerOptions from a tokenizer,
     * token filters and char filters. This is the only entry AnalyzerOptions will not accept as a
     * bare string.
     */
    Custom("custom", null, CustomAnalyzerOptions.class);

    /**
     * Key in the name map of AnalyzerOptions; two constants sharing a name would leave only the
     * later one reachable.
     */
    String name;
    /**
     * Instantiated by reflection in BuiltInAnalyzerOptions.build; null only for Custom.
     */
    Class<? extends Analyzer> analyzer;
    /**
     * Compared by identity in AnalyzerOptions to choose which options object to create, so a new
     * options class must also be handled there.
     */
    Class<? extends AnalyzerOptions> analyzerOptions;

    AnalyzerType(String name, Class<? extends Analyzer > analyzer, Class<? extends AnalyzerOptions>  analyzerOptions) {
        this.name = name;
        this.analyzer = analyzer;
        this.analyzerOptions = analyzerOptions;
    }
}
