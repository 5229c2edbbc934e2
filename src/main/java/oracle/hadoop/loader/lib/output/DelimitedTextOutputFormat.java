package oracle.hadoop.loader.lib.output;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import oracle.hadoop.loader.DBPartition;
import oracle.hadoop.loader.LoaderMetadata;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.OraLoaderKey;
import oracle.hadoop.loader.OraLoaderRecord;
import oracle.hadoop.loader.Utils;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.hadoop.loader.metadata.Table;
import oracle.hadoop.loader.utils.OraLoaderConf;
import oracle.hadoop.loader.utils.Product;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * {@link org.apache.hadoop.mapreduce.OutputFormat OutputFormat} for writing to
 * delimited text files, and generating SQL*Loader control files and
 * external table SQL scripts.
 */
@SuppressWarnings("unchecked")
public final class DelimitedTextOutputFormat
  extends MultiOutputFormat implements JobOutput {

  /* logger */
  private static final Log LOG =
    LogFactory.getLog(
      DelimitedTextOutputFormat.class.getName());

  /* ------------------------------------------------------------- */
  /* PROPERTY NAMES                                                */
  /* ------------------------------------------------------------- */

  /* property names */
  public static final String BASE =
    "oracle.hadoop.loader.output";

  /** Delimited text output format options */

  /** Specifies the field terminator. */
  public static final String FIELD_TERMINATOR =
    BASE + ".fieldTerminator";

  /** Specifies the initial field encloser. */
  public static final String INITIAL_FIELD_ENCLOSER =
    BASE + ".initialFieldEncloser";

  /** Specifies the trailing field encloser. */
  public static final String TRAILING_FIELD_ENCLOSER =
    BASE + ".trailingFieldEncloser";

  /** Either enable or disable escaping of occurrences of TRAILING_FIELD_ENCLOSER in fields. */
  public static final String ESCAPE_ENCLOSER =
    BASE + ".escapeEnclosers";

  /** Character set of all text files we create. */
  public static final Charset UTF8_CHARSET =
    StandardCharsets.UTF_8;

  /* ------------------------------------------------------------- */
  /* TRANSIENT FIELDS                                              */
  /* ------------------------------------------------------------- */

  /* output terminators and enclosers */

  /* Field terminator */
  private char fieldTerminator = ',';

  /* Initial field encloser */
  private Character initialFieldEncloser = null;

  /* Trailing field encloser, by default same as initial */
  private Character trailingFieldEncloser = null;

  /* Escape intances of the trailing field encloser inside of field strings */
  private boolean escapeEnclosers = false;

  /* ------------------------------------------------------------- */
  /* METHODS                                                       */
  /* ------------------------------------------------------------- */

  /**
   * Initialize this instance.
   * @param conf Current {@link Configuration}
   * @throws IOException
   */
  public void init(Configuration conf)
    throws IOException {

    try {

      /* field terminator */
      fieldTerminator =
        Utils.getCharacter(conf, FIELD_TERMINATOR, fieldTerminator);

      /* initial encloser */
      initialFieldEncloser =
        Utils.getCharacter(conf, INITIAL_FIELD_ENCLOSER, null);

      /* trailing enlcoser, same as initial by default */
      trailingFieldEncloser =
        Utils.getCharacter(conf, TRAILING_FIELD_ENCLOSER,
                          initialFieldEncloser);

      /* initial encloser and field terminator must differ */
      if(initialFieldEncloser != null &&
         initialFieldEncloser == fieldTerminator) {
        throw(
          new OraLoaderException(
            OraLoaderException.CODE.OLH_CONFIG,
            OraLoaderMessage.MSG.OLH_PROPERTIES_INCONSISTENT_VALUES,
            INITIAL_FIELD_ENCLOSER, FIELD_TERMINATOR
          )
        );
      }

      /* trailing encloser and field terminator must differ */
      if(trailingFieldEncloser != null &&
         trailingFieldEncloser == fieldTerminator) {
        throw(
          new OraLoaderException(
            OraLoaderException.CODE.OLH_CONFIG,
            OraLoaderMessage.MSG.OLH_PROPERTIES_INCONSISTENT_VALUES,
            TRAILING_FIELD_ENCLOSER, FIELD_TERMINATOR
          )
        );
      }

      /* internal enclosers must both be null or both non-null */
      if(initialFieldEncloser == null ^ trailingFieldEncloser == null) {
        throw(
          new OraLoaderException(
            OraLoaderException.CODE.OLH_CONFIG,
            OraLoaderMessage.MSG.OLH_PROPERTIES_INCONSISTENT_VALUE_LENGTHS,
            INITIAL_FIELD_ENCLOSER, TRAILING_FIELD_ENCLOSER
          )
        );
      }
    }

    catch(OraLoaderException e) {
      LOG.error(
        "Bad value(s) for output terminator and/or enclosers", e
      );
      // OraLoaderException is wrapped in an IOException because callers, such as the record writer
      // constructor and checkOutputSpecs, may only throw IOException.
      throw(new IOException(e));
    }

    // Escaping matters only when fields are enclosed, so the property is read only when an initial
    // encloser is configured. Otherwise escapeEnclosers keeps its false default.
    if(initialFieldEncloser != null) {
      escapeEnclosers = OraLoaderConf.getBoolean(conf,
              ESCAPE_ENCLOSER, escapeEnclosers);
    }
  }

  /* ------------------------------------------------------------- */
  /*  RECORD WRITER                                                */
  /* ------------------------------------------------------------- */

  /**
   * Partitioned text output record writer.
   */
  class DelimitedTextRecordWriter extends KeyBasedFileNameRecordWriter {

    final DBPartition dbPartition;

    /**
     * Sole constructor.
     * @param taskAttemptContext Current {@link TaskAttemptContext}
     * @throws IOException
     */
    public DelimitedTextRecordWriter(
      TaskAttemptContext taskAttemptContext)
        throws IOException {

      super(taskAttemptContext);

      // The outer instance's settings are reloaded from the task's own Configuration, so the
      // record writer uses the same terminator and enclosers that the job side checked.
      DelimitedTextOutputFormat.this.init(taskAttemptContext.getConfiguration());

      try {
        // Maps a key's partition id to a database partition name when a per-file control file is
        // written.
        dbPartition = new DBPartition(dbMetadata);
      }

      catch(OraLoaderException e) {
        throw(new IOException(e));
      }
    }

    /** {@inheritDoc} */
    @Override
    public void write(
      DataOutputStream dos, OraLoaderKey key, OraLoaderRecord.OraRecordWritable value)
      throws IOException {
      try {
        loaderRecord.wrap(value);
        dos.write(
          DelimitedTextOutputFormat.toString(
            loaderRecord, fieldTerminator, initialFieldEncloser,
            trailingFieldEncloser, escapeEnclosers, '\n'
          ).getBytes(UTF8_CHARSET)
        );
      }

      catch(OraLoaderException e) {
        throw(new IOException(e));
      }
    }

    /** {@inheritDoc} */
    @Override
    public String getFormat() {
      return "csv";
    }

    /** {@inheritDoc} */
    @Override
    protected void startNewFile(String name, OraLoaderKey key)
      throws IOException, InterruptedException {

      super.startNewFile(name, key);

      /* Unpartitioned loads don't need a ctl file */
      if(!loadByPartition) {
        // Without load-by-partition, generateJobOutput writes a single control file for the whole
        // job instead of one per output file.
        return;
      }

      /*
       * Only SQL*Loader CTL files are generated here.
       * */
      try(PrintStream ps = new PrintStream(openLogFileInWorkDir(getFileName(name, "ctl")));) {
        String partitionName = null;
        boolean isSubPartition = false;
        Table table = dbMetadata.getTable();
        if(table.isPartitioned()) {
          try {
            // If the name cannot be resolved, the exception is ignored and partitionName stays
            // null. The control file then targets the whole table rather than a partition.
            partitionName = dbPartition.getPartitionName(key.getDBPartitionId());
            if (table.isCompositePartition()) {
              // For composite-partitioned tables, the resolved name is a sub-partition, so the
              // control file must say SUBPARTITION.
              isSubPartition = true;
            }
          } catch (OraLoaderException ex) {
            // Ignore exception and pass 'null' in partitionName
          }

        }
        DelimitedTextOutputFormat.writeCTL(ps, dbMetadata,
                partitionName, isSubPartition,
                fieldTerminator, initialFieldEncloser, trailingFieldEncloser,
                getFileName(name, getExtension()));
      }
    }
  }

  /* ------------------------------------------------------------- */
  /* OUTPUT FORMAT OVERRIDES                                       */
  /* ------------------------------------------------------------- */

  /** {@inheritDoc} */
  @Override
  public RecordWriter
    <OraLoaderKey, OraLoaderRecord.OraRecordWritable> getRecordWriter(
    TaskAttemptContext taskAttemptContext)
      throws IOException, InterruptedException {

    return(new DelimitedTextRecordWriter(taskAttemptContext));
  }

  @Override
  public void checkJobInput(Job job, LoaderMetadata loaderMetadata) throws IOException {
  }
  
  @Override
  public void generateJobOutput(Job job, LoaderMetadata loaderMetadata) throws IOException {
    Configuration configuration = job.getConfiguration();
    // The encloser and terminator fields must be loaded before the generated scripts below read
    // them.
    init(configuration);
    boolean loadByPartition = OraLoaderConf.getLoadByPartition(configuration);
    DBMetadata dbMetadata = loaderMetadata.getDBMetadata();
    Path olhLogsDir = Utils.getOlhLogsDir(configuration);
    FileSystem fs = olhLogsDir.getFileSystem(configuration);
    
    /* Suffix for generated file names */
    String suffix = null;
  
    if (!loadByPartition) {
      String ctlFileName = Utils.generateFileName(suffix, "csv", null, "ctl");
      Path ctlPath = new Path(olhLogsDir, ctlFileName);
      String [] inputFiles = null;
      // fs.create with overwrite set to false makes this throw if a control file of the same name
      // already exists, rather than replacing it.
      try (PrintStream ps = new PrintStream(fs.create(ctlPath, false))) {
        writeCTL(ps, dbMetadata,  null, false, 
                fieldTerminator, initialFieldEncloser, trailingFieldEncloser, 
                inputFiles);
      };
    }
    
    boolean disableExtensions = true;
    CharSequence[] outputFileNames = getOutputFileNames(job, "csv", "dat", disableExtensions);
    // The external table script is written only when at least one output data file exists.
    if (outputFileNames.length > 0) {
      // Generate SQL that creates and populates the external table
      String sqlFileName = Utils.generateFileName(suffix, "csv", null, "sql");
      Path sqlPath = new Path(olhLogsDir, sqlFileName);
      
      try (PrintStream ps = new PrintStream(fs.create(sqlPath, false))) {
        String tableNamePrefix = null; //   use default prefix
        writeExternalTable_SQL(ps, dbMetadata, 
                tableNamePrefix, OraLoaderConf.getExtTabOraDir(configuration), 
                fieldTerminator, initialFieldEncloser, trailingFieldEncloser, 
                outputFileNames);
      };
    }
    
  }

  /* ------------------------------------------------------------- */
  /* STATIC METHODS                                                */
  /* ------------------------------------------------------------- */

  /**
    * Doubles all occurrences of <i>taggedChar</i> in <i>str</i>.
    * @param str Input string.
    * @param taggedChar Field encloser.
    * @return Input string in which <i>taggedChar</i> (if any)
    * has been doubled.
    */
  public static CharSequence
    doubleUpAllCharOccurences(final String str, char taggedChar) {
    // Fast path: a string with no tagged character is returned as-is and no builder is allocated.
    int splitInd = str.indexOf(taggedChar);
    if(splitInd == -1) {
      return str;
    }
    else {
      StringBuilder buff = new StringBuilder();
      // Everything before the first occurrence is copied unchanged. The loop then resumes at that
      // occurrence.
      buff.append(str, 0, splitInd);
      char ch;
      int limit = str.length();
      while(splitInd < limit) {
        ch = str.charAt(splitInd);
        if(ch == taggedChar) {
          /* double up the trailer char on output */
          buff.append(ch);
        }
        // Each tagged character is appended twice. For example, with taggedChar '"', the input a"b
        // becomes a""b.
        buff.append(ch);
        ++splitInd;
      }
      return(buff);
    }
  }

  /**
   * Generate CSV representation of this record.
   * @param loaderRecord
   * @return Delimited text representation of loaderRecord.
   */
  public static String
    toString(
      OraLoaderRecord loaderRecord, char fieldTerminator, Character initialEncloser,
        Character trailingEncloser, boolean escapeEnclosers, char rowTerminator) {


    StringBuilder output = new StringBuilder(100);

    int lastCol = loaderRecord.getColumnCnt();

    /* No enclosing characters means to just concatenate with terminators */
    boolean encloseNever = initialEncloser == null || trailingEncloser == null;

    String field = null;

    for(int i = 0; i < lastCol; ++i) {
      // A null column writes nothing, leaving just its terminator. For example, the values a,
      // null, c produce a,,c, followed by the row terminator.
      if(!loaderRecord.isNull(i)) {
        field = loaderRecord.getStringValue(i);
        if(encloseNever) {
          output.append(field);
        }
        else {
          /* optionally escape instances of the trailer encloser */
          CharSequence quotedField = field;
          // Every non-null field is enclosed, even if it contains no terminator, because
          // SQL*Loader is told OPTIONALLY ENCLOSED and accepts either form.
          output.append(initialEncloser);
          if(escapeEnclosers) {
            quotedField =
              doubleUpAllCharOccurences(field, trailingEncloser);
          }
          output.append(quotedField);
          output.append(trailingEncloser);
        }
      }
      // A terminator follows every field, including the last one. Two fields a and b without
      // enclosers give a,b, then the row terminator.
      output.append(fieldTerminator);
    }
    output.append(rowTerminator);
    return(output.toString());
  }

  /**
   * Generates an SQL*Loader control file for the specified table.
   * @param ps {@link PrintStream} in which to write the control file.
   * @param dbMetadata {@link DBMetadata} of the target table
   * @param partitionName Target partition or sub-partition name, may
   *     be {@code null}.
   * @param isSubPartition Flag indicating that partitionName specifies a sub-partition
   * @param fieldTerminator The field terminater (delimiter) character.
   * @param initialEncloser The beginning encloser character. May be {@code null}.
   * @param trailingEncloser The trailing encloser character. May
   *  be {@code null}.
   * @param files List of SQL*Loader input files. May be {@code null}.
   */
  public static void
    writeCTL(
        PrintStream ps,
        DBMetadata dbMetadata,
        String partitionName,
        boolean isSubPartition,
        char fieldTerminator,
        Character initialEncloser,
        Character trailingEncloser,
        String... files) {
    
    Table table = dbMetadata.getTable();
    ps.print(Product.getBanner("--"));
    ps.println("--Generated by CSVOutputFormat");
    
    // The character set and BYTE length semantics match the UTF-8 bytes written by the record
    // writer and the 4-byte-per-character CHAR lengths in the field list.
    ps.print("LOAD DATA CHARACTERSET AL32UTF8");
    ps.println(" LENGTH SEMANTICS BYTE");
    
    // A null files array, as passed by generateJobOutput, produces no INFILE clauses. Null entries
    // inside the array are skipped.
    if(files != null) {
      for(String file : files) {
        if(file != null) {
          ps.append("INFILE ").append('\'').append(file).println('\'');
          ps.append("BADFILE '").append(file).println(".bad'");
          ps.append("DISCARDFILE '").append(file).println(".dsc'");
        }
      }
    }
    
    // Without enclosers, a field's leading and trailing spaces would otherwise be trimmed by the
    // loader. PRESERVE BLANKS keeps them as written.
    if(initialEncloser == null || trailingEncloser == null) {
      ps.println("PRESERVE BLANKS");
    }
    
    ps.append("INTO TABLE \"").append(table.getOwner()).append("\".\"");
    ps.append(table.getName()).append("\" ");
    
    if (partitionName != null) {
      if (isSubPartition) {
        ps.append("SUB");
      }
      // Partition names are double-quoted so the database does not fold their case.
      ps.append("PARTITION (\"").append(partitionName).append("\") ");
    }
    ps.println("APPEND");
    
    writeTerminatedEnclosed(ps, fieldTerminator, initialEncloser, trailingEncloser);
    
    ps.println();
    
    writeCTLDataTypeSpec(ps, dbMetadata, LOADER_TYPE.SQL_LOADER, " ");
  }
  
  // Write just the fields TERMINATED and fields ENCLOSED parts of the CTL 
  private static void writeTerminatedEnclosed(PrintStream ps, char fieldTerminator, 
          Character initialEncloser, Character trailingEncloser) {
    ps.print("FIELDS TERMINATED BY ");
    printSqlString(ps, fieldTerminator);
    if (initialEncloser != null) {
      ps.print(" OPTIONALLY ENCLOSED BY ");
      printSqlString(ps, initialEncloser);
      if (trailingEncloser != null && 
                (! initialEncloser.equals(trailingEncloser))) {
        ps.print(" AND ");
        printSqlString(ps, trailingEncloser);
      }
    }
  }
  
  private static enum LOADER_TYPE {
      SQL_LOADER, ORACLE_LOADER};
              
  /**
   * Write out the data type specification for the CTL
   * Generated code is slightly different for SQL*Loader and Oracle loader.
   */
  public static void writeCTLDataTypeSpec(PrintStream ps,
          DBMetadata dbMetadata, LOADER_TYPE ltype, String indent) {
    
    Table table = dbMetadata.getTable();
    Collection<Column> cols = table.getColumnsToLoad();
    
    ps.append(indent).println("(");
    boolean needComma = false;
    for (Column col : cols) {
      // A comma and newline go before every column except the first, so the list has no trailing
      // comma.
      if(needComma)
        ps.println(',');
      else
        needComma = !needComma;
      ps.append(indent).append(" \"").append(col.getName()).append("\" ");
      Enums.COL_TYPE colType = col.getColumnType();
      switch(colType) {
        
        case TIMESTAMP: 
          // The mask must match the format in which the record writer renders timestamp values as
          // text.
          String tsMask = MiscUtils.enquoteDouble(NLSContext.getDatabaseTimestampFormat());
          switch(ltype) {
            case ORACLE_LOADER:
              ps.append("CHAR DATE_FORMAT TIMESTAMP MASK ").append(tsMask);
              break;
            case SQL_LOADER:
              ps.append("TIMESTAMP ").append(tsMask);
              break;
          }
          break;
          
        case TIMESTAMPTZ:
          String tstzMask = MiscUtils.enquoteDouble(NLSContext.getDatabaseTimestampTZFormat());
          switch(ltype) {
            case ORACLE_LOADER:
              ps.append("CHAR DATE_FORMAT TIMESTAMP WITH TIMEZONE MASK ");
              ps.append(tstzMask);
              break;
              
            case SQL_LOADER:
              ps.append("TIMESTAMP WITH TIME ZONE ").append(tstzMask);
              break;
              
            default:
              break;
          }
          break;

         case TIMESTAMPLTZ:
          // Local time zone columns use the same TZ format mask as TIMESTAMPTZ.
          String tstzMask_Local = MiscUtils.enquoteDouble(NLSContext.getDatabaseTimestampTZFormat());
          switch(ltype) {
            case ORACLE_LOADER:
              ps.append("CHAR DATE_FORMAT TIMESTAMP WITH TIMEZONE MASK ");
              ps.append(tstzMask_Local);
              break;
              
            case SQL_LOADER:
              ps.append("TIMESTAMP WITH LOCAL TIME ZONE ").append(tstzMask_Local);
              break;
          }
          break;
          
        case DATE:
            ps.append("DATE \"").append(dbMetadata.getNLSContext().getDatabaseDateTimeFormatPattern()).append('"');
          break;

        case INTERVALDS:
          switch(ltype) {
            case ORACLE_LOADER:
              ps.append("CHAR DATE_FORMAT INTERVAL DAY TO SECOND");
              break;
              
            case SQL_LOADER:
              ps.append("INTERVAL DAY TO SECOND");
              break;
          }
          break;

        case INTERVALYM:
          switch(ltype) {
            case ORACLE_LOADER:
              ps.append("CHAR DATE_FORMAT INTERVAL YEAR TO MONTH");
              break;
              
            case SQL_LOADER:
              ps.append("INTERVAL YEAR TO MONTH");
              break;
          }
          break;

        // Numeric and binary floating types are all loaded from their decimal text form.
        case NUMBER:    // fall thru
        case BINARY_FLOAT:  // fall thru
        case BINARY_DOUBLE: // fall thru
          ps.print("DECIMAL EXTERNAL");
          break;
          
        case CHAR:      // fall thru
        case VARCHAR2:
          /* byte lengths must reflect CHARSET */
          int charCnt = 4 * col.getCharLength();
          ps.print("CHAR("+charCnt+")");
          break;
          
        case RAW:
          /* use hex format in text delimited files */
          int rawCnt = 2 * col.getLength();
          ps.print("CHAR("+rawCnt+")");
          break;
      }

    }
    ps.println();
    ps.append(indent).println(")");
  }
  
  private static void printSqlString(PrintStream ps, char c) {
    // A single quote cannot be written inside single quotes, so it is emitted as "'" instead. Any
    // other character c is emitted as 'c'.
    if(c == '\'')
      ps.print("\"'\"");
    else
      ps.print("'"+c+"'");
  }


  /**
   * Generates an Oracle Loader external table SQL script.
   * @param ps {@link PrintStream} in which to write the script.
   * @param dbMetadata Information about the target table
   * @param tablePrefix External table name prefix.
   * @param directoryName Directory object name.
   * @param fieldTerminator The field terminator (delimiter) character.
   * @param initialEncloser The initial field encloser.   May be {@code null}.
   * @param trailingEncloser The final field encloser.   May be {@code null}.
   * @param fileNames List of CSV input file names.
   */
  public static void
    writeExternalTable_SQL(
      PrintStream ps,
      DBMetadata dbMetadata,
      String tablePrefix,
      String directoryName,
      char fieldTerminator,
      Character initialEncloser,
      Character trailingEncloser,
      CharSequence... fileNames) {

    Table table = dbMetadata.getTable();
    // A null or blank prefix falls back to EXT_. For example, a target table SALES gives the
    // external table name EXT_SALES.
    if(tablePrefix == null || tablePrefix.trim().length() == 0) {
      tablePrefix = "EXT_";
    }
    String targetName = table.getName();

    /* create new name for the external table */
    String extTabName = tablePrefix + targetName;

    ps.print(Product.getBanner("--"));
    ps.println("--Generated by CSVOutputFormat");
    ps.println("--");

    // These setup statements are commented out and must be run by hand. The directory path is left
    // as '...' to be filled in.
    ps.append("--CREATE OR REPLACE DIRECTORY ").append(directoryName).println(" AS '...';");
    ps.append("--GRANT READ, WRITE ON DIRECTORY ").append(directoryName);
    ps.append(" TO \"").append(table.getOwner()).println("\";");
    ps.println("--");
    ps.print("--");
    DataPumpOutputFormat.writeEnableParallelDMLStmnt(ps);

    ps.print("--");
    DataPumpOutputFormat.writeExtTabInsertStmnt(ps, table.getOwner(), targetName, extTabName);

    ps.println("--");
    ps.println(table.createLoadDDL(null, extTabName));
    ps.println("ORGANIZATION EXTERNAL");
    ps.println("  (TYPE ORACLE_LOADER");
    ps.append("   DEFAULT DIRECTORY ").println(directoryName);
    ps.println("   ACCESS PARAMETERS");
    // The record delimiter is NEWLINE because toString is called with '\n' as the row terminator.
    ps.println("     (RECORDS DELIMITED BY NEWLINE");

    ps.println("      CHARACTERSET AL32UTF8");
    ps.println("      STRING SIZES ARE IN BYTES");
    
    ps.append("      ");
    writeTerminatedEnclosed(ps, fieldTerminator, initialEncloser, trailingEncloser);
    ps.println();
    
    writeCTLDataTypeSpec(ps, dbMetadata, LOADER_TYPE.ORACLE_LOADER, "          ");

    ps.println("     )");

    // A single file is written inline as LOCATION ('f'). Several files go one per line, separated
    // by commas.
    if(fileNames.length == 1) {
      ps.append("   LOCATION ('").append(fileNames[0]).println("')");
    }
    else {
      ps.println("   LOCATION");
      ps.println("   (");
      boolean first = true;
      for(CharSequence s : fileNames) {
        if(first) {
          first = false;
        }
        else {
          ps.println(',');
        }
        ps.append("    '").append(s).append('\'');
      }
      ps.println();
      ps.println("   )");
    }
    ps.println("  );");
  }

  @Override
  public void checkOutputSpecs(JobContext job
  ) throws IOException {
    
    Configuration conf = job.getConfiguration();
    super.checkOutputSpecs(job);
    // Runs init at submission time so that inconsistent terminator or encloser settings fail
    // before any task starts.
    init(conf);

  }
}
