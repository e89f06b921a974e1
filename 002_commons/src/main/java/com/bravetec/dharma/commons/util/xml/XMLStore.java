package com.bravetec.dharma.commons.util.xml;

import com.bravetec.dharma.commons.util.Dharma;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * An XML document kept behind a pair of streams. Both read and write close the stream they use.
 */
public abstract class XMLStore {

    protected abstract InputStream getInputStream() throws IOException;

    protected abstract OutputStream getOutputStream() throws IOException;

    public abstract String getXMLSourceName() throws IOException;

    /**
     * Parses the document. Bad XML throws ImportError; a failing stream throws its IOException.
     */
    public Document read(boolean validate) throws IOException {
        InputStream is = getInputStream();
        try {
            return new SAXReader(validate).read(is);
        } catch (DocumentException e) {
            if (e.getNestedException() instanceof IOException)
                throw (IOException) e.getNestedException();
            throw new ImportError(Dharma.msg("Dharma.util.xml.XMLStore.ReadError", getXMLSourceName()), e);
        } finally {
            Dharma.close(is);
        }
    }

    /**
     * Writes the document as UTF-8, indented when pretty; text is written unchanged.
     */
    public void write(Document doc, boolean pretty) throws IOException {
        OutputFormat format = pretty ? new OutputFormat("  ", true) : new OutputFormat();
        format.setEncoding("UTF-8");
        OutputStream os = getOutputStream();
        try {
            XMLWriter writer = new XMLWriter(os, format);
            writer.write(doc);
            writer.flush();
            os.close();
        } finally {
            Dharma.close(os);
        }
    }
}
