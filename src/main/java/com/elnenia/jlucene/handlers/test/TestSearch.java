/*
 * Runs a regular-expression query over a Lucene index sent as the request body and returns the
 * matching values of the queried field. The response is a little-endian long hit count followed by
 * each hit's stored value of that field, written with a null indicator, in the order the searcher
 * ranks the hits.
 */
package com.elnenia.jlucene.handlers.test;

import com.google.common.io.LittleEndianDataOutputStream;
import com.elnenia.jlucene.RandomAccessFileDirectory;
import com.elnenia.mcs.Function;
import com.elnenia.mcs.HttpExchangeImpl;
import com.elnenia.mcs.Rowdat;
import com.elnenia.mcs.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RegexpQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;

@Function(name = "testSearch", test = true)
public class TestSearch implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String queryParam = Util.getParam(exchange.getRequestURI(), "q");
        if (queryParam == null) {
            throw new IOException("query parameter is required");
        }
        // Splits at the first '=', so q=title=a=b.* gives field title and expression a=b.*; an
        // empty name or expression is not rejected here.
        int pos = queryParam.indexOf("=");
        if (pos < 0) {
            throw new IOException("query parameter is invalid");
        }
        String name = queryParam.substring(0, pos);
        String expression = queryParam.substring(pos + 1);

        // At most 10 hits unless top is given; a non-numeric top throws NumberFormatException.
        int top = 10;
        String topParam = Util.getParam(exchange.getRequestURI(), "top");
        if (topParam != null) {
            top = Integer.parseInt(topParam);
        }

        FileChannel requestChannel = HttpExchangeImpl.getRequestChannel(exchange);
        Directory dir = new RandomAccessFileDirectory(requestChannel);

        IndexReader reader = DirectoryReader.open(dir);
        try {
            IndexSearcher searcher = new IndexSearcher(reader);
            StoredFields storedFields = reader.storedFields();

            Term term = new Term(name, expression);
            Query query = new RegexpQuery(term);

            TopDocs found = searcher.search(query, top);
            LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
            out.writeLong(found.scoreDocs.length);
            for (ScoreDoc hit : found.scoreDocs) {
                Document foundDoc = storedFields.document(hit.doc);
                // A hit whose document has no stored value for this field yields null here, which
                // goes out as a null-indicated string.
                Rowdat.writeStringWithNullIndicator(out, foundDoc.get(name));
            }
        } finally {
            // The reader is closed before the directory it reads from.
            reader.close();
            dir.close();
        }
    }
}
