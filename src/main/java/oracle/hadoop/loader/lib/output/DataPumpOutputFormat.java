/*
 * Writes loader records as Data Pump format files and, after the job, a SQL script declaring an
 * external table over them. Each task gets a DataPumpRecordWriter; when the base writer starts a
 * file for a key, a Data Pump writer is built on that stream from the database NLS properties,
 * stream metadata for the columns to load, and a granule maker sized from the configuration. Each
 * record's column bytes go to that writer until the file is closed. generateJobOutput then
 * collects the produced file names and, when there are any, writes the DDL through
 * writeExternalTable_SQL into the logs directory.
 */
package oracle.hadoop.loader.lib.output;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;

import oracle.hadoop.loader.LoaderMetadata;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.OraLoaderKey;
import oracle.hadoop.loader.OraLoaderRecord;
import oracle.hadoop.loader.Utils;
import oracle.hadoop.loader.lib.FS102DataPumpWriter;
import oracle.hadoop.loader.lib.FSDataPumpWriter;
import oracle.hadoop.loader.lib.MaxSizeGranuleMaker;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.hadoop.loader.metadata.Table;
import oracle.hadoop.loader.utils.OraLoaderConf;
import oracle.hadoop.loader.utils.Product;
import oracle.sql.CharacterSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * An OutputFormat that generates Oracle Data Pump format files for loading
 * data into Oracle Database through external tables.
 */
public final class DataPumpOutputFormat extends MultiOutputFormat
                                        implements JobOutput {

    /**
     * These two constants name the task files (through getExtension and getFormat) and are also
     * passed to getOutputFileNames when the job output is built, so both uses stay in step.
     */
    public static final String FILE_EXTENSION = "dat";
    public static final String FILE_FORMAT = "dp";

    public static final String BASE =
                                "oracle.hadoop.loader.output";

    /**
     * The size to split the dump file.
     */
    public static final String GRANULE_SIZE =
                   BASE + ".granuleSize";

    /**
     * Sole public entry point that creates an instance of DataPumpRecordWriter
     *
     * @param context the job configuration information
     * @return A writable instance of type DataPumpRecordWriter
     * @throws IOException a problem occurred with the context
     */
    @Override
    public RecordWriter<OraLoaderKey, OraLoaderRecord.OraRecordWritable> getRecordWriter(
                                                         TaskAttemptContext
                                                                           context
                                                         )
               throws IOException {
        // A fresh writer per call, bound to the given task's context; nothing is cached here.
        return new DataPumpRecordWriter(context);
    }

    /**
     * Writes records into Data Pump format files, starting a new file for
     * each key based file name.
     */
    private class DataPumpRecordWriter extends KeyBasedFileNameRecordWriter {
        /**
         * Replaced each time startNewFile runs; write and closeCurrentFile act on the writer of
         * the file currently open.
         */
        private FSDataPumpWriter fsDPWriter;

        /**
         * One slot per loaded column, sized once and refilled for every record, so each wrapped
         * record must have this many columns.
         */
        private byte[][] rowDatumBytes = new byte[loaderRecord.getColumnCnt()][];

        /**
         * A private instance of a RecordWriter, closely linked to the
         * TaskAttemptContext (i.e. the map or reduce task).
         *
         * @param context the job configuration information
         */
        private DataPumpRecordWriter(TaskAttemptContext context)
                               throws IOException {
            super(context);
        }

        @Override
        protected void startNewFile(String baseName, OraLoaderKey key)
            throws IOException, InterruptedException {
            // The base class step runs before the Data Pump writer is built, and that writer is
            // then given lastOutStream as its output.
            super.startNewFile(baseName, key);

            String fname;

            Path workFileFullName;

            long granuleSize;

            Configuration conf = context.getConfiguration();

            // The file gets a "tmp" name inside the directory from getTmpFiledir, which here is
            // the work directory.
            fname = getFileName(baseName, "tmp");
            workFileFullName = getPathForOutputFile(context, getTmpFiledir(conf), fname);

            // Falls back to 10240000 when oracle.hadoop.loader.output.granuleSize is unset; the
            // value goes unchanged to MaxSizeGranuleMaker.
            granuleSize = conf.getLong(GRANULE_SIZE, 10240000);

            MaxSizeGranuleMaker gMaker;

            gMaker = new MaxSizeGranuleMaker(granuleSize);

            String portString;

            String databaseCharacterSet;

            String dpStreamMetadata;

            Calendar dbCal;

            NLSContext nlsCtx = dbMetadata.getNLSContext();
            // The database character set id is held as text, so it is parsed to an int; a
            // non-numeric value throws NumberFormatException here.
            CharacterSet characterSet = NLSContext.getCharacterSet(Integer.parseInt(nlsCtx.getDatabaseProperty(Enums.DB_PROPERTY.NLS_CHARACTERSET_ID)));

            dpStreamMetadata = dbMetadata.getDPStreamMetadata(dbMetadata.getTable().getColumnsToLoad());

            dbCal = NLSContext.getSessionCalendar();

            // The session calendar is set to the current time before the writer receives it, so
            // each file's writer gets the moment that file was started.
            dbCal.setTimeInMillis(System.currentTimeMillis());

            databaseCharacterSet = nlsCtx.getDatabaseProperty(Enums.DB_PROPERTY.NLS_CHARACTERSET);
            portString = nlsCtx.getDatabaseProperty(Enums.DB_PROPERTY.PORT_STRING);
            String dbVersionStr = nlsCtx.getDatabaseProperty(Enums.DB_PROPERTY.NLS_RDBMS_VERSION);

            String olh_header = Product.getBannerHeader();

            fsDPWriter = new FS102DataPumpWriter(true,
                                                 lastOutStream,
                                                 conf,
                                                 workFileFullName,
                                                 gMaker,
                                                 dbVersionStr,
                                                 characterSet,
                                                 dpStreamMetadata,
                                                 dbCal,
                                                 databaseCharacterSet,
                                                 portString,
                                                 olh_header
                                                 );
        }

        /**
         * Returns the directory for temporary output files.
         *
         * @param conf job configuration
         * @return the work directory
         */
        protected Path getTmpFiledir(Configuration conf) throws IOException {
            // Temporary files go to the inherited workDir; the configuration is not consulted.
            return workDir;
        }

        /**
         * Writes the column bytes of a record to the Data Pump writer.
         *
         * @param out the current output stream
         * @param key the record key
         * @param value the record to write
         * @throws IOException the record could not be written
         */
        @Override
        public void write(DataOutputStream out,
                          OraLoaderKey key,
                          OraLoaderRecord.OraRecordWritable value)
               throws IOException {

            try {
                loaderRecord.wrap(value);

                for (int i = 0; i < rowDatumBytes.length; ++i) {
                    // A null column becomes a null entry; otherwise the datum's bytes fill the
                    // slot, replacing the previous record's value.
                    rowDatumBytes[i] = (loaderRecord.isNull(i)) ?
                                       null : loaderRecord.getDatum(i).shareBytes();
                }

                // One call per record with the whole row; an OraLoaderException from here or from
                // the loop is rethrown as IOException to fit this method's throws clause.
                fsDPWriter.write(rowDatumBytes);
            }
            catch (OraLoaderException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void closeCurrentFile() throws IOException {
            try {
                // The Data Pump writer closes first, and the finally block still closes the base
                // stream, when one is open, even if this close throws.
                fsDPWriter.close(false);
            }
            finally {
                if (lastOutStream != null) {
                    super.closeCurrentFile();
                }
            }
        }

        @Override
        public String getExtension() {
            return "." + FILE_EXTENSION;
        }

        @Override
        public String getFormat() {
            return FILE_FORMAT;
        }
    }

    /**
     * Generates the job output file (external table DDL) for a Data Pump job.
     *
     * @param job the job configuration information
     * @param loaderMap the loader map
     */
    public void generateJobOutput(Job job, LoaderMetadata loaderMap)
         throws IOException {

        // Left null so writeExternalTable_SQL falls back to the "EXT_" prefix.
        String extTabPrefix = null;

        // Lists the job's Data Pump files by format and extension; these names become the external
        // table's LOCATION entries.
        CharSequence[] outputFileNames = getOutputFileNames(job,
                                                            FILE_FORMAT,
                                                            FILE_EXTENSION,
                                                            true);

        // With no files no script is written, which also keeps writeExternalTable_SQL from
        // emitting an empty LOCATION list.
        if (outputFileNames.length > 0) {
            DBMetadata tabMetadata = loaderMap.getDBMetadata();
            Configuration conf = job.getConfiguration();
            Path olhLogsDir = Utils.getOlhLogsDir(conf);
            FileSystem fs = olhLogsDir.getFileSystem(conf);

            // Name generated from the format and a "sql" extension, with no base name.
            String fname = Utils.generateFileName((String) null,
                                                  FILE_FORMAT,
                                                  null,
                                                  "sql");

            Path ddlFile = new Path(olhLogsDir, fname);
            // create with overwrite false fails if the file already exists instead of replacing
            // it; try-with-resources closes the stream even if writing fails.
            try (PrintStream ddlFileStream =
                                    new PrintStream(fs.create(ddlFile, false))) {
                writeExternalTable_SQL(ddlFileStream,
                                       tabMetadata,
                                       extTabPrefix,
                                       OraLoaderConf.getExtTabOraDir(conf),
                                       outputFileNames);
            }
        }
    }

    /**
     * Writes the statement with no prefix; writeExternalTable_SQL prints "--" before calling it so
     * it appears commented out.
     */
    public static void writeEnableParallelDMLStmnt(PrintStream ddlStream) {
        ddlStream.println("ALTER SESSION ENABLE PARALLEL DML;");
    }

    public static void writeExtTabInsertStmnt(PrintStream ddlStream,
                                              String toDBSchema,
                                              String toDBTable,
                                              String fromDBTable) {
        ddlStream.append("INSERT /*+ APPEND */ INTO \"");
        ddlStream.append(toDBSchema).append("\".\"").append(toDBTable);
        ddlStream.append("\" SELECT * FROM \"");
        ddlStream.append(toDBSchema).append("\".\"").append(fromDBTable);
        ddlStream.println("\";");
    }

    public static void writeExternalTable_SQL(PrintStream ddlStream,
                                              DBMetadata tabMetadata,
                                              String extTabPrefix,
                                              String extTabOraDir,
                                              CharSequence... outputFileNames) {
        Table t = tabMetadata.getTable();
        // A null, empty or all-blank prefix becomes "EXT_", so table ORDERS gets external table
        // EXT_ORDERS.
        if (extTabPrefix == null || extTabPrefix.trim().length() == 0) {
            extTabPrefix = "EXT_";
        }
        String dbTableName = t.getName();
        String externalTabName = extTabPrefix + dbTableName;
        ddlStream.print(Product.getBanner("--"));
        ddlStream.println("--Generated by DataPumpOutputFormat");
        ddlStream.println("--");
        // The directory, grant, parallel DML and insert lines are all written behind "--" as
        // commented guidance; only the createLoadDDL text and its external clause are live SQL.
        ddlStream.append("--CREATE OR REPLACE DIRECTORY ").append(extTabOraDir).println(" AS '...';");
        ddlStream.append("--GRANT READ, WRITE ON DIRECTORY ").append(extTabOraDir).append(" TO \"").append(t.getOwner()).println("\";");
        ddlStream.println("--");
        ddlStream.print("--");
        writeEnableParallelDMLStmnt(ddlStream);
        ddlStream.print("--");
        writeExtTabInsertStmnt(ddlStream,t.getOwner(),dbTableName,externalTabName);
        ddlStream.println("--");
        // The external clause printed next continues the DDL from createLoadDDL up to the closing
        // ");".
        ddlStream.println(t.createLoadDDL(null, externalTabName));
        ddlStream.println("ORGANIZATION EXTERNAL");
        ddlStream.println("  (TYPE ORACLE_DATAPUMP");
        ddlStream.append("   DEFAULT DIRECTORY ").println(extTabOraDir);
        // One file gives a single-line LOCATION ('f'); otherwise each quoted name goes on its own
        // line inside parentheses.
        if(outputFileNames.length == 1) {
            ddlStream.append("   LOCATION ('").append(outputFileNames[0]).println("')");
        } else {
            ddlStream.println("   LOCATION");
            ddlStream.println("   (");
            boolean first = true;
            for(CharSequence fname : outputFileNames) {
                if(first) {
                    first = false;
                } else {
                    // The comma and newline come before each name after the first, so the list has
                    // no trailing comma; files a and b print 'a', then 'b' on the next line.
                    ddlStream.println(',');
                }
                ddlStream.append("    '").append(fname).append('\'');
            }
            // Ends the last name's line, which the loop left open.
            ddlStream.println();
            ddlStream.println("   )");
        }
        ddlStream.println("  );");
    }

    /**
     * Prepares and/or checks the pre-requisites/conditions for a Data Pump
     * job, if applicable. There are no checks to be performed for Data Pump
     * job.
     *
     * @param job the Hadoop job
     * @param loaderMap the loader map
     */
    @Override
    public void checkJobInput(Job job, LoaderMetadata loaderMap)
         throws IOException {
    }
}
