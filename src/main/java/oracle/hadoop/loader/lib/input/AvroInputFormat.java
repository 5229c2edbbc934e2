package oracle.hadoop.loader.lib.input;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.SeekableInput;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.IndexedRecord;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/** 
 * Customized AvroInputFormat used to obtain correct SPLIT descriptions
 * 
 * SPLIT start and end are obtained calling DataFileReader.sync(offset) and DataFileReader.pastSync(offset).
 * The key of each record describes its split and its index within the split.
 */
public class AvroInputFormat extends FileInputFormat<Object, IndexedRecord> {
    protected final static Log LOG = LogFactory.getLog(AvroInputFormat.class);
    
    @Override
    protected List<FileStatus> listStatus(JobContext job) throws IOException {
        return super.listStatus(job);
      }
    
    @Override
    public RecordReader<Object, IndexedRecord> createRecordReader(
        InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
      return new AvroRecordReader();
    }
    
    /**
     * Adapts a Hadoop stream to the SeekableInput that DataFileReader needs. The length comes from
     * the file status taken when the file is opened.
     */
    public static class FsInput implements Closeable, SeekableInput {
    	   private final FSDataInputStream stream;
    	   private final long len;

    	   public FsInput(Path path, Configuration conf) throws IOException {
    		   this(path, path.getFileSystem(conf));
    	   }

    	   public FsInput(Path path, FileSystem fs) throws IOException {
    		   len = fs.getFileStatus(path).getLen();
    	       stream = fs.open(path);
    	   }

    	   public long length() { return len; }

    	   public int read(byte[] b, int off, int len) throws IOException {
    		   return stream.read(b, off, len);
    	   }

    	   public void seek(long p) throws IOException { stream.seek(p); }
    	   public long tell() throws IOException { return stream.getPos(); }
    	   public void close() throws IOException { stream.close(); }

    	  }

    	 public static class AvroRecordReader extends RecordReader<Object, IndexedRecord>{
    		 // snapshot of the OFSET obtained from the DataFileReader
    		 long offsetSplitStart;
    		 long offsetSplitEnd;
    		 DataFileReader<IndexedRecord> reader;
    		 // IndexedRecord is the common interface of generic and specific records
    		 IndexedRecord currentRecord=null;
    		 /**
    		  * One location object is reused for all records of the split.
    		  */
    		 AvroInputFormat.RecordLocationInfo currentRecordInfo=new AvroInputFormat.RecordLocationInfo();
    		 
    		 @Override
    		  public void initialize(InputSplit inputSplit, TaskAttemptContext taskAttemptContext) throws IOException {
    			 FileSplit fileSplit=(FileSplit) inputSplit;
    			 // record info (split reference + record index in the split)
    			 currentRecordInfo.split=fileSplit;
    			 currentRecordInfo.recordIndexInSplit=0;
    			 
    			 reader=new DataFileReader<IndexedRecord>(new FsInput(fileSplit.getPath(), taskAttemptContext.getConfiguration()),
    					 new GenericDatumReader());
    			 // align at the first start of block after fileSplit.getStart()
    			 reader.sync(fileSplit.getStart());
    			 // The split starts at the first sync marker after the nominal split start, so the
    			 // records before it belong to the previous split, which reads past its own end up
    			 // to that marker.
    			 offsetSplitStart=reader.tell();
    			 // The end stays the nominal split end, not a sync position. pastSync(end) lets
    			 // this reader finish the block that straddles the end, which is the same block
    			 // the next split skips over.
    			 offsetSplitEnd  =fileSplit.getStart()+fileSplit.getLength();
    			 if(LOG.isDebugEnabled()){
    			  LOG.debug(taskAttemptContext.getTaskAttemptID().getTaskID()+" SPLIT: "+fileSplit
    					  +" actual start "+offsetSplitStart);
    			 }
    		 }
    		 
    		 /* (non-Javadoc)
    		 	 * @see org.apache.hadoop.mapreduce.RecordReader#getProgress()
    		 	 */
    		 @Override
    		 public float getProgress() throws IOException {
    		  // approximated percentage of data processed. 1.0 when finish
    			long ofssetNow=reader.tell();
    			if(ofssetNow>=offsetSplitEnd){
    				return 1.0f;
    			}
    			// If the sync moved the start past the nominal end, this divisor is zero or
    			// negative. That case never reaches this line, because tell() is then already at
    			// or beyond the end and 1.0 is returned above.
    			return (float)(ofssetNow-offsetSplitStart)/(float)(offsetSplitEnd - offsetSplitStart);
    		 }
    		 
    		 /* (non-Javadoc)
    		 	 * @see org.apache.hadoop.mapreduce.RecordReader#close()
    		 	 */
    		 @Override
    		 public void close() throws IOException {
    			 reader.close();
    		 }
    		 
    		 /* (non-Javadoc)
    		 	 * @see org.apache.hadoop.mapreduce.RecordReader#nextKeyValue()
    		 	 */
    		 @Override
    		 public boolean nextKeyValue() throws IOException, InterruptedException {
    			 // hasNext() return true if there is another data available
    			 // if pastSync(end) return true we have finished
    			 if (!reader.hasNext() || reader.pastSync(offsetSplitEnd)) {
    			      currentRecord = null;
    			      return false;
    			    }
    			 // The first record is read without a reuse object. Later reads pass the previous
    			 // record so the reader can reuse it. Callers must therefore copy a value before
    			 // asking for the next record.
    			 if(currentRecord==null){
        			 currentRecord=reader.next(); 
    			 }else {
        			 currentRecord=reader.next(currentRecord);
    			 }
    			 // The index is 1-based for returned records. For example, the third record read
    			 // in a split has index 3.
    			 currentRecordInfo.recordIndexInSplit++;
    			 return true;
    		 }
    		 
    		 /* (non-Javadoc)
    		  * @see org.apache.hadoop.mapreduce.RecordReader#getCurrentKey()
    		  */
    		 @Override
    		 public Object getCurrentKey() throws IOException {
    			 // The key object is one shared instance that is mutated on every call, so it is
    			 // only meaningful until the next nextKeyValue().
    			 return (currentRecord==null)?null:currentRecordInfo;
    		 }
    		 
    		 /* (non-Javadoc)
    		  * @see org.apache.hadoop.mapreduce.RecordReader#getCurrentValue()
    		  */
    		 @Override
    		 public IndexedRecord getCurrentValue() {
    			 return currentRecord;
    		 }
    	  	     		 
    	 }
    	 
    	 /**
    	 * Information about a record
    	 */
    	 public static class RecordLocationInfo {
    	  /**
    	   * split where the record exists
    	   */
    	  FileSplit split;
    	  /**
    	   * The index in the split of the record
    	   */
    	  int recordIndexInSplit;
    	  
    	  /* (non-Javadoc)
    	   * @see java.lang.Object#toString()
    	   */
    	  @Override
    	  public String toString(){
    	   StringBuilder strb=new StringBuilder();
    	   strb.append("Record ").append(recordIndexInSplit);
    	   strb.append(" after offset ").append(split.getStart());
    	   strb.append(" in ").append(split.getPath().toUri().toString());
    	   return strb.toString();
    	  }
    	 }
    
}
