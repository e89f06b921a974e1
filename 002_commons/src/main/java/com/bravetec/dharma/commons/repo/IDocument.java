/*
 * Describes an index entry backed by a Lucene Document, identified by a document ID and name, and
 * enumerates the index fields, each flagged for whether its text is tokenized.
 */
package com.bravetec.dharma.commons.repo;

import org.apache.lucene.document.Document;

/**
 * This represents an entry in the Dharma index.
 * 
 */
public interface IDocument extends IEntry {
    
    public enum Field {

        CATEGORY(true), DESCRIPTION(true),

        ID(false), UUID(false),

        INPUTS(true), DEFAULT(true), NAME(true), TYPE(true), DOMAIN(true), STEPNAME(true),

        STEPDESCRIPTION(true), RAS(true),

        UUIDREFS(true), PATHREFS(true),

        FILE(false), PATH(false), COMMENT(true),

        PARENTUUID(false), FOLDER(false), LOWERNAME(false), EMBEDDED(false);

        /**
         * False for ID, UUID, FILE, PATH, PARENTUUID, FOLDER, LOWERNAME and EMBEDDED; true for
         * every other field.
         */
        private final boolean tokenized;

        private Field(boolean isTokenized) {
            this.tokenized = isTokenized;
        }

        public boolean isTokenized() {
            return tokenized;
        }
    }

    public String getDocumentID();
    
    public String getDocumentName();
    
    public Document getDocument(); 
}
