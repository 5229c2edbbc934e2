/*
 * Loads task output straight into a database table over JDBC instead of writing data files.
 * getRecordWriter opens one connection per task attempt and passes it to the inner record writer.
 * The writer prepares a single INSERT statement, which can target a partition or subpartition,
 * binds each record's typed values column by column, and runs them in batches. commitTask or
 * abortTask later commits or rolls back that same connection and then closes it, so rows written
 * by the writer become durable only after commitTask. A batch the database rejects is logged to a
 * bad file instead of failing the task.
 */
package oracle.hadoop.loader.lib.output;

import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.OraLoaderKey;
import oracle.hadoop.loader.OraLoaderRecord;
import oracle.hadoop.loader.Utils;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.Table;
import oracle.hadoop.utils.MiscUtils;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.CHAR;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.RAW;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;

/**
 * JDBCOutputFormat is the specialized implementation for
 * JDBC-It will insert data directly to DB via JDBC
 */
public final class JDBCOutputFormat extends DBOutputFormat 
{
    /**
     * Connection shared by the writer made in getRecordWriter and by commitTask/abortTask; it is
     * null before a writer exists and again after logoff.
     */
    private Connection  m_conn=null;

    private static final Log LOG = LogFactory.getLog(JDBCOutputFormat.class);

    /**
     * Get the format name to be used to generate output file names
     * @return The format name.
     */
    @Override
    protected String getFormat()
    {
        return "jdbc";
    }

    /**
     * Get the RecordWriter for the OutputFormat and initialize it for writing.
     * @param  context The TaskAttemptContext object.
     * @return A new RecordWriter.
     */
    @Override
    public RecordWriter<OraLoaderKey, OraLoaderRecord.OraRecordWritable>
    getRecordWriter(TaskAttemptContext context)
            throws IOException, InterruptedException 
    {
        try
        {
            // Rows go to the database, but the DBRecordWriter base still receives a file-system
            // work directory from the file committer.
            Path workPath =
                    ((FileOutputCommitter) getOutputCommitter(context)).
                        getWorkPath();
            // open a JDBC connection
            m_conn = Utils.getClusterConnection(context);
            // The writer and m_conn hold the same connection, so the writer's executed batches are
            // committed or rolled back by commitTask or abortTask.
            m_recordWriter = new JDBCRecordWriter(context, workPath, m_conn);
            return m_recordWriter;
        }
        catch(Exception e)
        {
            // Any failure, including SQL errors from opening the connection, is wrapped so the
            // method keeps its IOException contract.
            throw new IOException(e);
        }
    }
 
    /** 
     * Commit the work done by a task. 
     * @param  context The TaskAttemptContext object.
     */
    @Override
    void commitTask(TaskAttemptContext context)
            throws OraLoaderException
    {
        try
        {
            // With no connection there is nothing to commit, but the success message is still
            // logged.
            if ( m_conn != null )
                m_conn.commit();
            if (LOG.isInfoEnabled())
            {
                LOG.info("Committed work for task attempt " +
                         context.getTaskAttemptID());
            }
        }
        catch(SQLException e)
        {
            LOG.error("Commit exception: ", e);
            // The SQL error is logged and rethrown as a loader JDBC error; the finally block still
            // closes the connection.
            throw new OraLoaderException(OraLoaderException.CODE.JDBC_ERROR, e);
        }
        finally
        {
          try
          {
            // The connection is closed whether or not commit succeeded, and close errors are
            // swallowed so they cannot replace the commit exception.
            logoff();
          }
          catch(SQLException e)
          {
            // do not log error
          }
        }
    }

    /** 
     * Discard the work done by a task. 
     * @param  context The TaskAttemptContext object.
     */
    @Override
    void abortTask(TaskAttemptContext context)
    {
        try
        {
            if ( m_conn != null )
            {
                if (LOG.isInfoEnabled())
                {
                    LOG.info("Aborting work for task attempt " + 
                             context.getTaskAttemptID());
                }
                // Rollback discards every executed batch since the last commit; a rollback failure
                // is ignored, so abortTask always returns normally.
                m_conn.rollback();
            }
        }
        catch(SQLException e)
        {
            // continue
        } 
        finally 
        {
          try 
          {
            logoff();
          } 
          catch (SQLException e) 
          {
            // do not log error
          }
        }
    }

    /** 
     * Log off database connections.
     */
    private void logoff() throws SQLException
    {
        // m_conn is cleared in finally even if close throws, so a later commitTask or abortTask
        // sees null and skips the database.
        try
        {
            if ( m_conn != null )
                m_conn.close();
        }
        finally
        {
            m_conn = null;
        }
    }

    /* ------------------------------------------------------------------- */
    /**
     * The RecordWriter writes the output <key, value> to the database.
     */
    final class JDBCRecordWriter extends DBRecordWriter 
    {
        /**
         * Set by openBindContext and cleared by closeBindContext; addRecordToBatch and
         * executeBatch assume it is set in between.
         */
        private OraclePreparedStatement m_pstmt=null;
        /**
         * Shadows the outer m_conn but refers to the same connection; logoff clears only the outer
         * field.
         */
        private Connection m_conn=null;

        public JDBCRecordWriter(TaskAttemptContext context, Path workPath, Connection conn) 
                throws IOException, SQLException, OraLoaderException 
        {
            super(context, workPath);
            m_conn = conn;
        }

        /**
         * The statement text depends only on table metadata and the inherited partition settings,
         * not on the key or record passed in.
         */
        void openBindContext(OraLoaderKey key, OraLoaderRecord rec)
                throws OraLoaderException
        {
            try
            {
                String stmt = getInsertStmt();
                m_pstmt = (OraclePreparedStatement)m_conn.prepareStatement(stmt);
            }
            catch(SQLException e)
            {
                throw new OraLoaderException(OraLoaderException.CODE.JDBC_ERROR, e);
            }
        }

        void closeBindContext()
                throws OraLoaderException 
        {
            try
            {
                // Close errors only produce a warning, and the reference is cleared in finally so
                // the next bind context starts fresh.
                if ( m_pstmt != null )
                    m_pstmt.close();
            }
            catch ( SQLException e )
            {
                // log a warning
                LOG.warn("close(): error: ", e);
                // continue
            }
            finally
            {
                m_pstmt = null;
            }
        }

        void addRecordToBatch(OraLoaderRecord rec)
                throws OraLoaderException
        {
            // Column i binds to parameter i + 1, matching the placeholder order built by
            // getStmtBody from the table's columns to load, so both lists must be in the same
            // order.
            Column[]  columns = rec.getColumns();
            Datum     datum;
            String    tn;

            try
            {
                for( int i = 0; i < columns.length; i++ )
                {
                    int idx = i + 1;
                    // Null values are bound as SQL NULL without reading a datum.
                    if ( rec.isNull(i) )
                        m_pstmt.setNull(idx, 0);
                    else
                    {
                        datum = rec.getDatum(i);
                        // bind the datum with the setter matching the column type
                        switch( columns[i].getColumnType() )
                        {
                            case VARCHAR2 :
                            // For NCHAR columns the form of use must be set before the string is
                            // bound; VARCHAR2 and CHAR both carry a CHAR datum whose string value
                            // is bound.
                            case CHAR     : if ( columns[i].isNChar() )
                                                m_pstmt.setFormOfUse(
                                                        idx, 
                                                        OraclePreparedStatement.
                                                            FORM_NCHAR);
                                            m_pstmt.setString(idx, 
                                                        ((CHAR)datum).
                                                                getString());
                                        break;
                            // Each case casts the datum to the oracle.sql class of its column
                            // type, so a datum of another class throws ClassCastException, which
                            // this method does not catch.
                            case NUMBER :
                                            m_pstmt.setNUMBER(idx, (NUMBER)datum);
                                        break;
                            case DATE :
                                            m_pstmt.setDATE(idx, (DATE)datum);
                                        break;
                            case RAW :
                                            m_pstmt.setRAW(idx, (RAW)datum);
                                        break;
                            case BINARY_FLOAT :
                                            m_pstmt.setBinaryFloat(
                                                idx, 
                                                (BINARY_FLOAT)datum);
                                        break;
                            case BINARY_DOUBLE :
                                            m_pstmt.setBinaryDouble(
                                                idx, 
                                                (BINARY_DOUBLE)datum);
                                        break;
                            case TIMESTAMP : 
                                            m_pstmt.setTIMESTAMP(
                                                idx, 
                                                (TIMESTAMP)datum);
                                        break;
                            case TIMESTAMPTZ : 
                                            m_pstmt.setTIMESTAMPTZ(
                                                idx, 
                                                (TIMESTAMPTZ)datum);
                                        break;
                            case INTERVALYM : 
                                            m_pstmt.setINTERVALYM(
                                                idx, 
                                                (INTERVALYM)datum);
                                        break;
                            case INTERVALDS : 
                                            m_pstmt.setINTERVALDS(
                                                idx, 
                                                (INTERVALDS)datum);
                                        break;
                            case TIMESTAMPLTZ :
                                            m_pstmt.setTIMESTAMPLTZ(
                                                idx, 
                                                (TIMESTAMPLTZ)datum);
                                        break;
                            // A type with no matching setter fails the record: a warning is
                            // logged, an exception is thrown, and addBatch is never reached, so
                            // the row joins no batch.
                            default :
                                        tn = columns[i].getColumnType().toString();
                                            LOG.warn(
                                                OraLoaderMessage.getString(
                                                    OraLoaderMessage.MSG.JDBC_BIND_ERROR, tn));

                                        throw(
                                            new OraLoaderException(
                                                OraLoaderException.CODE.JDBC_ERROR,
                                                OraLoaderMessage.MSG.JDBC_BIND_ERROR, tn));
                        }
                    }
                }

                // add the row to the batch
                m_pstmt.addBatch();
            }
            catch( SQLException e )
            {
                // Other SQL errors from binding or addBatch become loader JDBC errors.
                throw(
                    new OraLoaderException(
                        OraLoaderException.CODE.JDBC_ERROR, e));
            }
        }

        @Override
        int executeBatch(int batchSize)
                throws OraLoaderException
        {
            try
            {
                // On success the whole batchSize is reported as loaded; the driver's per-row
                // update counts are not inspected.
                m_pstmt.executeBatch();
                return batchSize;
            }
            catch( BatchUpdateException e )
            {
                // consider all rows to be rejected; log to bad file.
                if (LOG.isErrorEnabled())
                {
                    LOG.error("JDBC BatchUpdateException in " +
                              "batch of size " + batchSize);
                    LOG.error(e.toString());
                }
                logBadBatch(e.toString());
                // Returning 0 tells the caller that no rows of this batch loaded, and the task
                // goes on. For example, a failed batch of 100 counts 0 rows, and the error text
                // goes to logBadBatch.
                return 0;
            }
            catch( SQLException e )
            {
                // Any SQL error other than a batch update failure fails the task.
                throw(new OraLoaderException(
                    OraLoaderException.CODE.JDBC_ERROR, e));
            }
        }

        /**
         * Return the insert statement.
         * @return The insert statement.
         */
        private String getInsertStmt()
                throws OraLoaderException
        {
            // The result is head + tail + body, for example INSERT INTO <table> PARTITION (<quoted
            // name>) ("A", "B") VALUES (?, ?), where the tail is empty unless loading by
            // partition.
            Table tab = getMetadata().getDBMetadata().getTable();
            StringBuilder stmtHead = getStmtHead(tab);
            StringBuilder stmtBody = getStmtBody(tab);
            StringBuilder stmtTail = new StringBuilder(64);
            // Holds the partition clause as it is shown in the log, kept apart from the clause
            // that is executed.
            StringBuilder log = new StringBuilder();
            StringBuilder out;

            // add partition or subpartition name
            if ( m_loadByPartition && tab.isPartitioned() )
            {
                // Composite-partitioned tables are targeted at subpartition level, and other
                // partitioned tables at partition level.
                if ( tab.isCompositePartition() )
                    stmtTail.append(" SUBPARTITION ");
                else
                    stmtTail.append(" PARTITION ");
                if (tab.isIntervalPartition()) 
                {
                  // Interval partitions are addressed by key values with FOR (...). The log copy
                  // takes the clause up to "FOR (" and then "******)", so the values added by
                  // addIntervalPartValues never reach the info log.
                  stmtTail.append("FOR (");
                  if (LOG.isInfoEnabled())
                    log.append(stmtTail).append("******)");
                  addIntervalPartValues(stmtTail);
                  stmtTail.append(')');
                } 
                else 
                {
                  stmtTail.append('(').append(MiscUtils.enquoteDouble(m_partName)).
                      append(')');
                  // For a named partition the log refers to the same builder, so the logged clause
                  // matches the executed one.
                  log = stmtTail;
                }
            }

            if (LOG.isInfoEnabled())
            {
                // mask partition name
                out = new StringBuilder(stmtHead.length() + log.length() + 
                                        stmtBody.length());
                out.append(stmtHead).append(log).append(stmtBody);
                LOG.info("Insert statement: " + out.toString());
            }
    
            // The executed text uses the real tail, and for an unpartitioned load it equals the
            // logged text.
            out = new StringBuilder(stmtHead.length() + stmtTail.length() + 
                                    stmtBody.length());
            out.append(stmtHead).append(stmtTail).append(stmtBody);

            return out.toString();
        }

        private StringBuilder getStmtHead(Table tab)
        {
            String tn = tab.getSchemaQualifiedName();

            // The capacity 12 is the length of "INSERT INTO ".
            return(new StringBuilder(12 + tn.length()).
                                       append("INSERT INTO ").
                                       append(tn));
        }

        private StringBuilder getStmtBody(Table tab)
        {
            // columns[0] is read without a check, so at least one column to load is required; an
            // empty list throws ArrayIndexOutOfBoundsException.
            Column[] columns = tab.getColumnsToLoad().toArray(new Column[0]);
            String cn;
            StringBuilder cnList = new StringBuilder(4 + 32 * columns.length);
            StringBuilder binds = new StringBuilder(10 + 5 * columns.length);

            cnList.append(" (");
            binds.append(" VALUES (");

            // The first column is written before the loop so separators go only between items. For
            // columns A and B the result is ("A", "B") VALUES (?, ?), with one placeholder per
            // column.
            cn = columns[0].getName();
            cnList.append(MiscUtils.enquoteDouble(cn));
            binds.append('?');
            for( int i = 1; i < columns.length; i++ )
            {
                cnList.append(", ");
                binds.append(", ");

                cn = columns[i].getName();
                cnList.append(MiscUtils.enquoteDouble(cn));

                binds.append('?');
            }
            cnList.append(")");
            binds.append(")");

            // The placeholder list is appended after the column list, and the result begins with a
            // space so it follows the head or partition clause directly.
            return(cnList.append(binds));
        }
    }
    /* --------------------------- JDBCRecordWriter -------------------------- */
}
