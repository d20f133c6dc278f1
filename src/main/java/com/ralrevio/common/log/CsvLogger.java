/*
 * Writes rows of a fixed-column CSV table to a file, optionally gzip-compressed. The nested
 * Builder collects column headers, opens the output stream, writes the header row and hands the
 * writer and headers to a new CsvLogger. Callers then fill cells by header with setCell, emit each
 * row with newLine, which writes the row and blanks it, and finally call close.
 */
package com.ralrevio.common.log;

import androidx.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class CsvLogger {
    
    /**
     * Every value, the last one included, is followed by a comma, so headers a and b give the line
     * "a,b,\n"; values are written with toString and are not quoted.
     */
    private static void writeCsvLine(@NonNull Writer writer, @NonNull List<Object> values) throws IOException {
        for (Object o : values) {
            writer.write(o.toString());
            writer.write(",");
        }
        writer.write("\n");
    }
    
    @NonNull
    private final Writer writer;
    
    @NonNull
    private final List<Object> columnHeaders;
    
    /**
     * One cell per header, in header order, each starting as the empty string; setCell replaces
     * entries and newLine blanks them again.
     */
    @NonNull
    private final List<Object> cellValues = new ArrayList<>();
    
    private CsvLogger(@NonNull Writer writer,
                      @NonNull List<Object> columnHeaders) {
        this.writer = writer;
        this.columnHeaders = columnHeaders;
        
        final int n = columnHeaders.size();
        for (int i = 0; i < n; i++) {
            cellValues.add("");
        }
    }
    
    public void close() {
        try {
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public void newLine() {
        try {
            // If the write fails the error is only printed and the row is still cleared.
            writeCsvLine(writer, cellValues);
        } catch (IOException e) {
            e.printStackTrace();
        }
        resetValues();
    }
    
    public void setCell(Object columnHeader, Object value) {
        // Lookup uses equals through indexOf, so with a repeated header only the first matching
        // column can be set; a null value is stored as an empty cell.
        final int columnIndex = columnHeaders.indexOf(columnHeader);
        if (columnIndex == -1) {
            throw new IllegalArgumentException("Column not found " +columnHeader);
        }
        final String valueStr = value != null ? value.toString() : "";
        cellValues.set(columnIndex, valueStr);
    }
    
    private void resetValues() {
        final int n = cellValues.size();
        for (int i = 0; i < n; i++) {
            cellValues.set(i, "");
        }
    }
    
    //
    // Builder
    //
    
    public static class Builder {
        
        @NonNull
        private final File file;

        private final boolean zip;
        
        @NonNull
        private final List<Object> columnHeaders = new ArrayList<>();
        
        public Builder(@NonNull File file, boolean zip) {
            this.file = file;
            this.zip = zip;
        }
        
        public Builder addColumn(Object columnHeader) {
            columnHeaders.add(columnHeader);
            return this;
        }
        
        @NonNull
        public CsvLogger build() throws IOException {
            OutputStream outputStream;


            if (zip) {
                // In zip mode the stream is gzip-compressed and written to the given path with
                // ".zip" appended, not to the path itself.
                File zipFile = new File(file.getAbsolutePath() + ".zip");
                outputStream = new FileOutputStream(zipFile);
                outputStream = new GZIPOutputStream(new BufferedOutputStream(outputStream));
            } else {
                outputStream = new FileOutputStream(file);
            }

            OutputStreamWriter writer = new OutputStreamWriter(outputStream);
            // The header row is written before the logger is constructed, so it is the first line
            // of the file.
            writeCsvLine(writer, columnHeaders);
            return new CsvLogger(writer, columnHeaders);
        }
        
    }
    
}
